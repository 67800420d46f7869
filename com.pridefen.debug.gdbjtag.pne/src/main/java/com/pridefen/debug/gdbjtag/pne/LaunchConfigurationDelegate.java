package com.pridefen.debug.gdbjtag.pne;

import com.pridefen.debug.gdbjtag.pne.ui.TabDebugger;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunchDelegate;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;

/**
 * Debug launch: starts the GDB server when it is launched locally and waits until it reports
 * "All Servers Running", then starts gdb and the session's services and prepares the target.
 */
public class LaunchConfigurationDelegate extends GdbLaunchDelegate {

	private static final String SERVERS_RUNNING = "All Servers Running"; //$NON-NLS-1$
	private static final int SERVER_START_TIMEOUT_SECONDS = 60;

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		try {
			if (config.getAttribute(ConfigurationAttributes.USE_EXTERNAL_SERVER, ConfigurationAttributes.USE_EXTERNAL_SERVER_DEFAULT)) {
				startGdbServer(config, launch);
			}
			super.launch(config, mode, launch, monitor);
		} catch (CoreException e) {
			launch.terminate();
			throw e;
		}
	}

	private void startGdbServer(ILaunchConfiguration config, ILaunch launch) throws CoreException {
		String[] commandLine = TabDebugger.getGdbServerCommandLineArray(config);
		if (commandLine == null) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot compose the GDB server command line")); //$NON-NLS-1$
		}
		if (TabDebugger.getCorbaError() != 0) {
			Activator.getDefault().getLog().log(new Status(IStatus.WARNING, Activator.PLUGIN_ID,
					"The CORBA identifier could not be obtained; the GDB server is started without it")); //$NON-NLS-1$
		}
		Process process;
		try {
			process = ProcessFactory.getFactory().exec(commandLine);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot start the GDB server: " + e.getMessage(), e)); //$NON-NLS-1$
		}
		IProcess server = DebugPlugin.newProcess(launch, process, commandLine[0]);
		IStreamMonitor output = server.getStreamsProxy().getOutputStreamMonitor();
		final CountDownLatch running = new CountDownLatch(1);
		output.addListener((text, monitor) -> {
			if (monitor.getContents().contains(SERVERS_RUNNING)) {
				running.countDown();
			}
		});
		try {
			long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(SERVER_START_TIMEOUT_SECONDS);
			while (!running.await(100, TimeUnit.MILLISECONDS) && !output.getContents().contains(SERVERS_RUNNING)) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
							"The GDB server did not start:\n" + output.getContents())); //$NON-NLS-1$
				}
			}
		} catch (InterruptedException e) {
			throw new CoreException(Status.CANCEL_STATUS);
		}
	}

	@Override
	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
		return new ServicesFactory();
	}

	@Override
	protected Sequence getServicesSequence(DsfSession session, ILaunch launch, IProgressMonitor pm) {
		return new GdbServicesLaunchSequence(session, (GdbLaunch) launch, pm);
	}
}
