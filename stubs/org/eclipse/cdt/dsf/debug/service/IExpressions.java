/*
 * Stand-in for CDT's DSF expressions service (CDT is not served here): a debugger's view of an
 * expression's members, type and value. It is registered as an OSGi service with the session id.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

public interface IExpressions {
	interface IExpressionDMContext extends IDMContext {
		String getExpression();
	}

	interface IExpressionDMData {
		String getTypeName();
	}

	void getSubExpressionCount(IExpressionDMContext exprCtx, DataRequestMonitor<Integer> rm);

	void getSubExpressions(IExpressionDMContext exprCtx, DataRequestMonitor<IExpressionDMContext[]> rm);

	void getExpressionData(IExpressionDMContext exprCtx, DataRequestMonitor<IExpressionDMData> rm);

	/** The value in a format such as DECIMAL.Format or HEX.Format. */
	void getFormattedExpressionValue(IExpressionDMContext exprCtx, String formatId, DataRequestMonitor<String> rm);
}
