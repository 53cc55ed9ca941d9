/*
 * Stand-in for CDT's DSF context base class (CDT is not served here): a context adapts to its own
 * types, and to anything else through the model adapters of its session.
 */
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.cdt.dsf.service.DsfSession;

public abstract class AbstractDMContext implements IDMContext {
	private final String fSessionId;
	private final IDMContext[] fParents;

	public AbstractDMContext(String sessionId, IDMContext... parents) {
		fSessionId = sessionId;
		fParents = parents;
	}

	@Override
	public String getSessionId() {
		return fSessionId;
	}

	@Override
	public IDMContext[] getParents() {
		return fParents;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this)) {
			return adapter.cast(this);
		}
		DsfSession session = DsfSession.getSession(fSessionId);
		return session == null ? null : adapter.cast(session.getModelAdapter(adapter));
	}
}
