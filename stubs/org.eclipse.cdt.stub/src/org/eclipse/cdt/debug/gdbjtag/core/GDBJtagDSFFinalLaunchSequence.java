/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.debug.gdbjtag.core;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The sequence that prepares a JTAG target once gdb runs. Its steps are the methods of these
 * names that carry @Execute, in this order; the base ones below do only the general part.
 */
public class GDBJtagDSFFinalLaunchSequence extends ReflectionSequence {

	private static final String[] ORDER = { "stepInitializeFinalLaunchSequence", //$NON-NLS-1$
			"stepSourceGDBInitFile", //$NON-NLS-1$
			"stepInitializeJTAGFinalLaunchSequence", //$NON-NLS-1$
			"stepRetrieveJTAGDevice", //$NON-NLS-1$
			"stepConnectToTarget", //$NON-NLS-1$
			"stepResetBoard", //$NON-NLS-1$
			"stepUserInitCommands", //$NON-NLS-1$
			"stepLoadSymbols", //$NON-NLS-1$
			"stepLoadImage", //$NON-NLS-1$
			"stepSetProgramCounter", //$NON-NLS-1$
			"stepStopScript", //$NON-NLS-1$
			"stepResumeScript", //$NON-NLS-1$
			"stepUserDebugCommands" }; //$NON-NLS-1$

	private final DsfSession fSession;

	public GDBJtagDSFFinalLaunchSequence(DsfSession session, Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		super(session.getExecutor(), rm.getProgressMonitor(), rm);
		fSession = session;
	}

	@Override
	protected String[] getExecutionOrder(String group) {
		return ORDER;
	}

	/** Sets gdb's python error printing off through the command control. */
	@Execute
	public void stepInitializeFinalLaunchSequence(RequestMonitor rm) {
		DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
		IGDBControl control = tracker.getService(IGDBControl.class);
		tracker.dispose();
		if (control == null) {
			rm.done(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot obtain control service")); //$NON-NLS-1$
			return;
		}
		control.setPrintPythonErrors(false, rm);
	}

	/** gdb is started with --nx, so there is no init file to source. */
	@Execute
	public void stepSourceGDBInitFile(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepInitializeJTAGFinalLaunchSequence(RequestMonitor rm) {
		rm.done();
	}

	@Execute
	public void stepRetrieveJTAGDevice(RequestMonitor rm) {
		rm.done();
	}
}
