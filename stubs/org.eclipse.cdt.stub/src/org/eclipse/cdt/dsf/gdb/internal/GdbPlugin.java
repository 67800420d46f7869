/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/** Activator of the CDT stand-in bundle; its context holds the sessions' services. */
public class GdbPlugin extends Plugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.stub"; //$NON-NLS-1$
	private static GdbPlugin plugin;
	private static BundleContext context;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		plugin = this;
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		plugin = null;
		context = null;
		super.stop(bundleContext);
	}

	public static GdbPlugin getDefault() {
		return plugin;
	}

	public static BundleContext getBundleContext() {
		return context;
	}
}
