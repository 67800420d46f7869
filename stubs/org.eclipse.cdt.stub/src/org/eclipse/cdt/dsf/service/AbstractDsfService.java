/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.service;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/** A service of a session, registered in OSGi under the session's id. */
public abstract class AbstractDsfService {
	/** OSGi service property that holds the id of the service's session. */
	public static final String PROP_SESSION_ID = "org.eclipse.cdt.dsf.service.IService.session_id"; //$NON-NLS-1$

	private final DsfSession fSession;
	private ServiceRegistration<?> fRegistration;

	public AbstractDsfService(DsfSession session) {
		fSession = session;
	}

	protected abstract BundleContext getBundleContext();

	public DsfSession getSession() {
		return fSession;
	}

	public ExecutorService getExecutor() {
		return fSession.getExecutor();
	}

	public void initialize(RequestMonitor rm) {
		rm.done();
	}

	public void shutdown(RequestMonitor rm) {
		unregister();
		rm.done();
	}

	protected void register(String[] classes, Dictionary<String, String> properties) {
		Dictionary<String, Object> props = new Hashtable<String, Object>();
		for (java.util.Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			props.put(key, properties.get(key));
		}
		props.put(PROP_SESSION_ID, fSession.getId());
		fRegistration = getBundleContext().registerService(classes, this, props);
	}

	protected void unregister() {
		if (fRegistration != null) {
			fRegistration.unregister();
			fRegistration = null;
		}
	}
}
