/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;

/** Starts the session's services from the launch's factory: gdb, its command control, processes. */
public class ServicesLaunchSequence extends Sequence {
	private final DsfSession fSession;
	private final GdbLaunch fLaunch;

	public ServicesLaunchSequence(DsfSession session, GdbLaunch launch, IProgressMonitor pm) {
		super(session.getExecutor(), pm, null);
		fSession = session;
		fLaunch = launch;
	}

	private Step start(final Class<?> serviceClass) {
		return new Step() {
			@Override
			public void execute(RequestMonitor rm) {
				AbstractDsfService service = (AbstractDsfService) fLaunch.getServiceFactory().createService(serviceClass,
						fSession, fLaunch.getLaunchConfiguration());
				service.initialize(rm);
			}
		};
	}

	@Override
	public Step[] getSteps() {
		return new Step[] { start(IGDBBackend.class), start(IGDBControl.class), start(IMIProcesses.class) };
	}
}
