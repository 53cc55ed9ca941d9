/*
 * Stand-in for CDT's DSF query (CDT is not served here): submitted to a session's executor, it runs
 * execute with a monitor, and get() blocks the caller until that monitor is done.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.CoreException;

public abstract class Query<V> implements Runnable {
	private final CompletableFuture<V> fResult = new CompletableFuture<V>();

	@Override
	public void run() {
		execute(new DataRequestMonitor<V>(Runnable::run, null) {
			@Override
			protected void handleCompleted() {
				if (getStatus().isOK()) {
					fResult.complete(getData());
				} else {
					fResult.completeExceptionally(new CoreException(getStatus()));
				}
			}
		});
	}

	protected abstract void execute(DataRequestMonitor<V> rm);

	public V get() throws InterruptedException, ExecutionException {
		return fResult.get();
	}
}
