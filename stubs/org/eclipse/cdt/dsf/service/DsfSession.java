/*
 * Stand-in for CDT's DSF session (CDT is not served here): a debug session by id, with the executor
 * that its services run on and the model adapters that its contexts hand out.
 */
package org.eclipse.cdt.dsf.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class DsfSession {
	private static final AtomicInteger fNextId = new AtomicInteger();
	private static final Map<String, DsfSession> fSessions = new ConcurrentHashMap<String, DsfSession>();

	private final String fId = Integer.toString(fNextId.getAndIncrement());
	private final ExecutorService fExecutor;
	private final Map<Class<?>, Object> fModelAdapters = new ConcurrentHashMap<Class<?>, Object>();

	private DsfSession(ExecutorService executor) {
		fExecutor = executor;
	}

	public static DsfSession startSession(ExecutorService executor) {
		DsfSession session = new DsfSession(executor);
		fSessions.put(session.getId(), session);
		return session;
	}

	public static void endSession(DsfSession session) {
		fSessions.remove(session.getId());
		session.fExecutor.shutdown();
	}

	public static DsfSession getSession(String sessionId) {
		return fSessions.get(sessionId);
	}

	public String getId() {
		return fId;
	}

	public ExecutorService getExecutor() {
		return fExecutor;
	}

	public void registerModelAdapter(Class<?> adapterType, Object adapter) {
		fModelAdapters.put(adapterType, adapter);
	}

	public Object getModelAdapter(Class<?> adapterType) {
		return fModelAdapters.get(adapterType);
	}
}
