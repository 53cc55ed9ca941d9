/*
 * Stand-in for CDT's DSF data model context (CDT is not served here): a node of a session's context
 * tree, such as a thread, a stack frame or an expression.
 */
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

public interface IDMContext extends IAdaptable {
	String getSessionId();

	IDMContext[] getParents();
}
