package com.pridefen.debug.gdbjtag.pne.ui;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;

/** Test helper: configurations of the sample program on the stand-in server, and their launches. */
public class Launches {
	public static final String SAMPLE = System.getProperty("pridefen.sample");
	private static int nextPort = 17000;

	/** The project "sample" over the repository's sample folder. */
	public static IProject sampleProject() throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("sample");
		if (!project.exists()) {
			IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("sample");
			description.setLocation(new Path(SAMPLE));
			project.create(description, null);
		}
		project.open(null);
		return project;
	}

	/** The defaults of the plug-in's tabs, the sample program, gdb-multiarch and fresh ports. */
	public static ILaunchConfigurationWorkingCopy sampleConfiguration(String device) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = TabGroupHarness.newConfiguration("sample");
		TabGroupLaunchConfiguration group = new TabGroupLaunchConfiguration();
		group.createTabs(null, ILaunchManager.DEBUG_MODE);
		group.setDefaults(wc);
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", sampleProject().getName());
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "sample.elf");
		wc.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "gdb-multiarch");
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", device);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.serverPortNumber", nextPort);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.gdbmiPortNumber", nextPort + 100);
		nextPort += 10;
		return wc;
	}

	/**
	 * Launches in debug mode on another thread while the display keeps running, without asking to
	 * switch to the Debug perspective when the target stops.
	 */
	public static ILaunch launch(ILaunchConfiguration configuration) throws CoreException {
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", "never");
		AtomicReference<Object> result = new AtomicReference<Object>();
		new Thread(() -> {
			try {
				result.set(configuration.launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor()));
			} catch (CoreException e) {
				result.set(e);
			}
		}).start();
		waitFor(() -> result.get() != null, 120);
		if (result.get() instanceof CoreException) {
			throw (CoreException) result.get();
		}
		return (ILaunch) result.get();
	}

	/** What the console of the launch's process whose label contains the name shows so far. */
	public static String output(ILaunch launch, String name) {
		for (IProcess process : launch.getProcesses()) {
			if (process.getLabel().contains(name)) {
				IConsole console = DebugUITools.getConsole(process);
				return console == null ? "" : ((TextConsole) console).getDocument().get();
			}
		}
		return "";
	}

	/** Runs the display until the condition holds; fails after the timeout. */
	public static void waitFor(BooleanSupplier condition, int seconds) {
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}
}
