/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/** A launch with a DSF session; terminating it shuts the session's services down. */
public class GdbLaunch extends Launch {
	private DsfSession fSession;
	private IDsfDebugServicesFactory fServiceFactory;

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}

	/** Starts the session. */
	public void initialize() {
		fSession = DsfSession.startSession();
		fSession.registerModelAdapter(ILaunch.class, this);
	}

	public DsfSession getSession() {
		return fSession;
	}

	public void setServiceFactory(IDsfDebugServicesFactory factory) {
		fServiceFactory = factory;
	}

	public IDsfDebugServicesFactory getServiceFactory() {
		return fServiceFactory;
	}

	@Override
	public boolean canTerminate() {
		return super.canTerminate() || (fSession != null && fSession.isActive());
	}

	@Override
	public void terminate() throws DebugException {
		shutdownSession();
		super.terminate();
	}

	/** Shuts down, newest first, every service registered for the session, then ends it. */
	public void shutdownSession() {
		// Unlike CDT, whose shutdownSession takes a RequestMonitor and finishes asynchronously,
		// this stub blocks its caller. It waits up to five seconds for each service and moves on
		// to the next one even when a service has not finished.
		if (fSession == null || !fSession.isActive()) {
			return;
		}
		try {
			ServiceReference<?>[] refs = GdbPlugin.getBundleContext().getServiceReferences((String) null,
					"(" + AbstractDsfService.PROP_SESSION_ID + "=" + fSession.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (refs != null) {
				Arrays.sort(refs, Comparator.comparing(ref -> -((Long) ref.getProperty(Constants.SERVICE_ID))));
				for (ServiceReference<?> ref : refs) {
					final AbstractDsfService service = (AbstractDsfService) GdbPlugin.getBundleContext().getService(ref);
					final CountDownLatch latch = new CountDownLatch(1);
					fSession.getExecutor().execute(() -> service.shutdown(new RequestMonitor(null, null) {
						@Override
						protected void handleCompleted() {
							latch.countDown();
						}
					}));
					latch.await(5, TimeUnit.SECONDS);
					GdbPlugin.getBundleContext().ungetService(ref);
				}
			}
		} catch (InvalidSyntaxException | InterruptedException e) {
			GdbPlugin.getDefault().getLog().error(e.toString(), e);
		}
		DsfSession.endSession(fSession);
	}
}
