/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.concurrent.CountDownLatch;

import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.GdbDebugTarget;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

/**
 * Launches a GDB session: starts the services with the services sequence, then has the command
 * control run its initialization sequence. A failure ends the session and is thrown.
 */
public class GdbLaunchDelegate extends LaunchConfigurationDelegate {

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		return new GdbLaunch(configuration, mode, null);
	}

	/** C/C++ projects are not built before a launch here. */
	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) {
		// CDT's launch delegate can build the project before the launch, depending on the
		// configuration; this stub always answers false, so nothing is built.
		return false;
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		GdbLaunch gdbLaunch = (GdbLaunch) launch;
		// This stub fixes the gdb version at 7.4, while CDT's delegate asks gdb for its version
		// before it creates the service factory.
		gdbLaunch.setServiceFactory(newServiceFactory(config, "7.4")); //$NON-NLS-1$
		gdbLaunch.initialize();
		DsfSession session = gdbLaunch.getSession();
		try {
			Sequence services = getServicesSequence(session, launch, monitor);
			session.getExecutor().execute(services);
			check(gdbLaunch, services.get());

			DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), session.getId());
			IGDBControl control = tracker.getService(IGDBControl.class);
			tracker.dispose();
			gdbLaunch.addDebugTarget(new GdbDebugTarget(gdbLaunch, control));
			final CountDownLatch done = new CountDownLatch(1);
			RequestMonitorWithProgress rm = new RequestMonitorWithProgress(session.getExecutor(), monitor) {
				@Override
				protected void handleCompleted() {
					done.countDown();
				}
			};
			control.completeInitialization(config.getAttributes(), rm);
			done.await();
			check(gdbLaunch, rm.isCanceled() ? Status.CANCEL_STATUS : rm.getStatus());
		} catch (InterruptedException e) {
			check(gdbLaunch, Status.CANCEL_STATUS);
		}
	}

	private void check(GdbLaunch launch, IStatus status) throws CoreException {
		if (!status.isOK()) {
			try {
				launch.terminate();
			} catch (DebugException e) {
				GdbPlugin.getDefault().getLog().log(e.getStatus());
			}
			throw new CoreException(status);
		}
	}

	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
		// This stub ignores both arguments and returns the same factory for every configuration
		// and version, while CDT's delegate uses them to choose the services it creates.
		return new GdbDebugServicesFactory();
	}

	protected Sequence getServicesSequence(DsfSession session, ILaunch launch, IProgressMonitor pm) {
		return new ServicesLaunchSequence(session, (GdbLaunch) launch, pm);
	}
}
