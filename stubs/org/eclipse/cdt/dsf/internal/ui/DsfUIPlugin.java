/*
 * Stand-in for CDT's DSF UI plug-in class (CDT is not served here): the activator of the stand-in
 * bundle, which keeps that bundle's context while it is started.
 */
package org.eclipse.cdt.dsf.internal.ui;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class DsfUIPlugin implements BundleActivator {
	private static BundleContext fgBundleContext;

	@Override
	public void start(BundleContext context) {
		fgBundleContext = context;
	}

	@Override
	public void stop(BundleContext context) {
		fgBundleContext = null;
	}

	public static BundleContext getBundleContext() {
		return fgBundleContext;
	}
}
