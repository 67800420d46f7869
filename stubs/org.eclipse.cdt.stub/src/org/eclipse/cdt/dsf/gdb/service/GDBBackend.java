/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.service;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.osgi.framework.BundleContext;

/** Starts gdb with the command line of getGDBCommandLine() and adds it to the launch. */
public class GDBBackend extends AbstractDsfService implements IGDBBackend {
	private final ILaunchConfiguration fConfiguration;
	private IProcess fProcess;

	public GDBBackend(DsfSession session, ILaunchConfiguration configuration) {
		super(session);
		fConfiguration = configuration;
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	/** gdb from the configuration's DEBUG_NAME, in MI mode without init files. */
	protected String[] getGDBCommandLine() {
		try {
			String gdb = fConfiguration.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "gdb"); //$NON-NLS-1$ //$NON-NLS-2$
			return new String[] { VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(gdb),
					"--interpreter=mi2", "--nx" }; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			return null;
		}
	}

	@Override
	public void initialize(RequestMonitor rm) {
		String[] commandLine = getGDBCommandLine();
		if (commandLine == null) {
			rm.done(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "No gdb client command line")); //$NON-NLS-1$
			return;
		}
		try {
			Process process = new ProcessBuilder(commandLine).start();
			ILaunch launch = (ILaunch) getSession().getModelAdapter(ILaunch.class);
			fProcess = DebugPlugin.newProcess(launch, process, commandLine[0]);
		} catch (IOException e) {
			rm.done(new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, "Cannot start gdb: " + e.getMessage(), e)); //$NON-NLS-1$
			return;
		}
		register(new String[] { IGDBBackend.class.getName() }, new Hashtable<String, String>());
		// The request completes as soon as the process has started, without waiting for gdb's
		// first prompt; CDT's backend waits for that prompt, with a timeout, before it reports
		// that gdb has started.
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		try {
			if (fProcess != null && !fProcess.isTerminated()) {
				fProcess.terminate();
			}
		} catch (CoreException e) {
			GdbPlugin.getDefault().getLog().log(e.getStatus());
		}
		super.shutdown(rm);
	}

	@Override
	public IProcess getProcess() {
		return fProcess;
	}

	/** PROGRAM_NAME, absolute or relative to the location of the project PROJECT_ATTR. */
	@Override
	public IPath getProgramPath() {
		try {
			String program = fConfiguration.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
			if (program.isEmpty()) {
				return null;
			}
			program = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(program, false);
			if (new File(program).isAbsolute()) {
				return new Path(program);
			}
			String projectName = fConfiguration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
			IProject project = projectName.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			return project != null && project.getLocation() != null ? project.getLocation().append(program) : new Path(program);
		} catch (CoreException e) {
			return null;
		}
	}
}
