/*
 * Extends the CDT gdb launch so that, when the USE_EXTERNAL_SERVER attribute is true, a GDB server
 * process is started and registered with the launch before the inherited launch runs.
 * WatchedProcess records what the console reads from the server and opens a latch that
 * startGdbServer waits on. The inherited launch then takes its services from ServicesFactory and
 * its steps from GdbServicesLaunchSequence. Any CoreException terminates the launch before it is
 * rethrown.
 */
package com.pridefen.debug.gdbjtag.pne;

import com.pridefen.debug.gdbjtag.pne.ui.TabDebugger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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

/**
 * Debug launch: starts the GDB server when it is launched locally and waits until it reports
 * "All Servers Running", then starts gdb and the session's services and prepares the target.
 */
public class LaunchConfigurationDelegate extends GdbLaunchDelegate {

	/**
	 * Ready phrase looked for in the server's output; it is plain ASCII, so the byte-per-char
	 * decoding below keeps it intact.
	 */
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
			// Terminating the launch also stops the server process already attached to it, so a
			// failed gdb start leaves no server running.
			launch.terminate();
			throw e;
		}
	}

	private void startGdbServer(ILaunchConfiguration config, ILaunch launch) throws CoreException {
		String[] commandLine = TabDebugger.getGdbServerCommandLineArray(config);
		if (commandLine == null) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot compose the GDB server command line")); //$NON-NLS-1$
		}
		// A nonzero CORBA error only logs a warning; the server still starts with the command line
		// as composed.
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
		WatchedProcess server = new WatchedProcess(process);
		// Registering the process makes the debug console read its input stream, and only those
		// reads fill output and can release the latch; without a reader only the server's exit
		// could end the wait early.
		DebugPlugin.newProcess(launch, server, commandLine[0]);
		try {
			// The latch also opens when the server exits, so output is checked again: a timeout,
			// or an exit without the phrase, fails the launch with everything the server printed.
			if (!server.running.await(SERVER_START_TIMEOUT_SECONDS, TimeUnit.SECONDS) || server.output.indexOf(SERVERS_RUNNING) < 0) {
				throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
						"The GDB server did not start:\n" + server.output)); //$NON-NLS-1$
			}
		} catch (InterruptedException e) {
			throw new CoreException(Status.CANCEL_STATUS);
		}
	}

	/**
	 * The GDB server process, whose output is watched for "All Servers Running" as its console
	 * reads it. The count is released early when the server exits.
	 */
	private static class WatchedProcess extends Process {
		private final Process fProcess;
		private final InputStream fInput;
		final CountDownLatch running = new CountDownLatch(1);
		final StringBuffer output = new StringBuffer();

		WatchedProcess(Process process) {
			fProcess = process;
			fInput = new FilterInputStream(process.getInputStream()) {
				@Override
				public int read() throws IOException {
					byte[] one = new byte[1];
					// Routes single-byte reads through the array read so they are recorded too;
					// the mask turns a byte such as 0xC3 into 195 instead of -61, while -1 still
					// means end of stream.
					return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n > 0) {
						output.append(new String(b, off, n, StandardCharsets.ISO_8859_1));
						// The whole buffer is searched, not just this chunk, so the phrase is
						// found even when it straddles two reads; extra countDown calls on an open
						// latch have no effect.
						if (output.indexOf(SERVERS_RUNNING) >= 0) {
							running.countDown();
						}
					}
					return n;
				}
			};
			// Opens the latch when the process ends, so a server that dies before printing the
			// phrase does not hold the launch for the full timeout.
			process.onExit().thenRun(running::countDown);
		}

		@Override
		public OutputStream getOutputStream() {
			return fProcess.getOutputStream();
		}

		@Override
		public InputStream getInputStream() {
			return fInput;
		}

		@Override
		public InputStream getErrorStream() {
			return fProcess.getErrorStream();
		}

		@Override
		public int waitFor() throws InterruptedException {
			return fProcess.waitFor();
		}

		@Override
		public int exitValue() {
			return fProcess.exitValue();
		}

		@Override
		public void destroy() {
			fProcess.destroy();
		}

		@Override
		public boolean isAlive() {
			return fProcess.isAlive();
		}
	}

	@Override
	protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
		return new ServicesFactory();
	}

	@Override
	protected Sequence getServicesSequence(DsfSession session, ILaunch launch, IProgressMonitor pm) {
		// The launch is cast to GdbLaunch, so any other ILaunch type here throws
		// ClassCastException.
		return new GdbServicesLaunchSequence(session, (GdbLaunch) launch, pm);
	}
}
