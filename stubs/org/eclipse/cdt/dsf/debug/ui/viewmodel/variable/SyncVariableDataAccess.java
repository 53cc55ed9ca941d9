/*
 * Stand-in for CDT's DSF synchronous variable access (CDT is not served here): it asks the
 * session's IExpressions service, found in the OSGi registry by session id, on the session's
 * executor and blocks until the answer comes. A failed request gives null.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.variable;

import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMData;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableVMNode.VariableExpressionVMC;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class SyncVariableDataAccess {
	private final DsfSession fSession;

	public SyncVariableDataAccess(DsfSession session) {
		fSession = session;
	}

	public IExpressionDMContext getExpressionDMC(Object element) {
		if (element instanceof VariableExpressionVMC) {
			element = ((VariableExpressionVMC) element).getDMContext();
		}
		return element instanceof IDMContext
				? DMContexts.getAncestorOfType((IDMContext) element, IExpressionDMContext.class) : null;
	}

	public IExpressionDMData readVariable(Object element) {
		IExpressionDMContext dmc = getExpressionDMC(element);
		return request((service, rm) -> service.getExpressionData(dmc, rm));
	}

	public String getFormattedValue(Object element, String formatId) {
		IExpressionDMContext dmc = getExpressionDMC(element);
		return request((service, rm) -> service.getFormattedExpressionValue(dmc, formatId, rm));
	}

	private <V> V request(BiConsumer<IExpressions, DataRequestMonitor<V>> request) {
		Query<V> query = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				IExpressions service = getService();
				if (service == null) {
					rm.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.ui", "No IExpressions service"));
					rm.done();
				} else {
					request.accept(service, rm);
				}
			}
		};
		fSession.getExecutor().execute(query);
		try {
			return query.get();
		} catch (InterruptedException | ExecutionException e) {
			return null;
		}
	}

	private IExpressions getService() {
		BundleContext context = DsfUIPlugin.getBundleContext();
		try {
			for (ServiceReference<IExpressions> reference : context.getServiceReferences(IExpressions.class,
					"(org.eclipse.cdt.dsf.service.IService.session_id=" + fSession.getId() + ")")) {
				return context.getService(reference);
			}
		} catch (InvalidSyntaxException e) {
			// the filter is fixed but for the session id
		}
		return null;
	}
}
