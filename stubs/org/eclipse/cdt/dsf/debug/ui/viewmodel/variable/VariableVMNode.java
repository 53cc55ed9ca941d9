/*
 * Stand-in for CDT's DSF Variables view node (CDT is not served here): only the element that the
 * view shows for a variable, which wraps the variable's expression context.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.variable;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.IAdaptable;

public class VariableVMNode {
	public static class VariableExpressionVMC implements IAdaptable {
		private final IDMContext fDmc;

		public VariableExpressionVMC(IDMContext dmc) {
			fDmc = dmc;
		}

		public IDMContext getDMContext() {
			return fDmc;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return fDmc.getAdapter(adapter);
		}
	}
}
