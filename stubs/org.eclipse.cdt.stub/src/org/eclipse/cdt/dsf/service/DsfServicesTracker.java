/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/** Finds the OSGi services registered for one session. */
public class DsfServicesTracker {
	private final BundleContext fContext;
	private final String fSessionId;
	private final List<ServiceReference<?>> fUsed = new ArrayList<ServiceReference<?>>();

	public DsfServicesTracker(BundleContext context, String sessionId) {
		fContext = context;
		fSessionId = sessionId;
	}

	public <V> V getService(Class<V> serviceClass) {
		try {
			Collection<ServiceReference<V>> refs = fContext.getServiceReferences(serviceClass,
					"(" + AbstractDsfService.PROP_SESSION_ID + "=" + fSessionId + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (ServiceReference<V> ref : refs) {
				V service = fContext.getService(ref);
				if (service != null) {
					fUsed.add(ref);
					return service;
				}
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		return null;
	}

	public void dispose() {
		for (ServiceReference<?> ref : fUsed) {
			fContext.ungetService(ref);
		}
		fUsed.clear();
	}
}
