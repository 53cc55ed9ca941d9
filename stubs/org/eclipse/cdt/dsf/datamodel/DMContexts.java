/*
 * Stand-in for CDT's DSF context helpers (CDT is not served here).
 */
package org.eclipse.cdt.dsf.datamodel;

public class DMContexts {
	/** The context itself or the nearest of its ancestors, depth first, that is of the given type. */
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> ancestorType) {
		if (ctx == null || ancestorType.isInstance(ctx)) {
			return ancestorType.cast(ctx);
		}
		for (IDMContext parent : ctx.getParents()) {
			V ancestor = getAncestorOfType(parent, ancestorType);
			if (ancestor != null) {
				return ancestor;
			}
		}
		return null;
	}
}
