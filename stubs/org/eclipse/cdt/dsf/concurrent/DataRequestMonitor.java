/*
 * Stand-in for CDT's DSF request monitor (CDT is not served here). It carries a request's data and
 * status; done() runs the completion on the monitor's executor, where success calls handleSuccess
 * and a failure passes the status on to the parent monitor.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DataRequestMonitor<V> {
	private final Executor fExecutor;
	private final DataRequestMonitor<?> fParent;
	private V fData;
	private IStatus fStatus = Status.OK_STATUS;

	public DataRequestMonitor(Executor executor, DataRequestMonitor<?> parent) {
		fExecutor = executor;
		fParent = parent;
	}

	public void setData(V data) {
		fData = data;
	}

	public V getData() {
		return fData;
	}

	public void setStatus(IStatus status) {
		fStatus = status;
	}

	public IStatus getStatus() {
		return fStatus;
	}

	public void done() {
		fExecutor.execute(this::handleCompleted);
	}

	protected void handleCompleted() {
		if (fStatus.isOK()) {
			handleSuccess();
		} else if (fParent != null) {
			fParent.setStatus(fStatus);
			fParent.done();
		}
	}

	protected void handleSuccess() {
		if (fParent != null) {
			fParent.done();
		}
	}
}
