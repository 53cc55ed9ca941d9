/*
 * Stand-in for CDT's GDB stack service (CDT is not served here): only its stack frame context.
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

public class MIStack {
	/** A stack frame, whose parent is the execution context of its thread. */
	public static class MIFrameDMC extends AbstractDMContext {
		public MIFrameDMC(String sessionId, IDMContext execDmc) {
			super(sessionId, execDmc);
		}
	}
}
