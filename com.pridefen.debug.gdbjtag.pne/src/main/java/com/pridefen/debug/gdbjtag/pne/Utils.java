package com.pridefen.debug.gdbjtag.pne;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Helpers shared by the launch, the tabs and the API.
 */
public class Utils {

	/**
	 * System property naming the GDB server folder, the one that holds pegdbserver_console and
	 * gdi/. Without it the folder is "gdbserver" in the Eclipse installation.
	 */
	public static final String GDB_SERVER_PATH_PROPERTY = "com.pridefen.debug.gdbjtag.pne.gdbServerPath"; //$NON-NLS-1$

	/** Joins the commands into one text, each followed by a line feed. */
	public static String composeCommandWithLf(List<String> commands) {
		StringBuilder sb = new StringBuilder();
		for (String command : commands) {
			sb.append(command).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Adds each non-blank line of the text, trimmed and with its variables expanded, to the
	 * commands.
	 */
	public static void addMultiLine(String multiLine, List<String> commands) throws CoreException {
		String text = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(multiLine);
		for (String line : text.split("\\r?\\n")) { //$NON-NLS-1$
			if (!line.trim().isEmpty()) {
				commands.add(line.trim());
			}
		}
	}

	/** Prints a trace line on standard output. */
	public static void debugPrint(String message) {
		System.out.println(Activator.PLUGIN_ID + ": " + message); //$NON-NLS-1$
	}

	/**
	 * The GDB server folder, ending with a separator.
	 */
	public static String getGdbServerPath() {
		String path = System.getProperty(GDB_SERVER_PATH_PROPERTY);
		if (path == null) {
			path = new File(Platform.getInstallLocation().getURL().getPath(), "gdbserver").getPath(); //$NON-NLS-1$
		}
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	/**
	 * The devices the GDB server supports, "Vendor_Family_Device" for each file
	 * gdi/P&E/supportFiles_ARM/Vendor/Family/Device.DDF of the server folder, sorted.
	 */
	public static ArrayList<String> getAvailableDevices() {
		ArrayList<String> devices = new ArrayList<String>();
		File root = new File(getGdbServerPath() + "gdi" + File.separator + "P&E" + File.separator + "supportFiles_ARM"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (File vendor : listDirectories(root)) {
			for (File family : listDirectories(vendor)) {
				File[] files = family.listFiles((dir, name) -> name.endsWith(".DDF")); //$NON-NLS-1$
				for (File device : files == null ? new File[0] : files) {
					String name = device.getName();
					devices.add(vendor.getName() + '_' + family.getName() + '_' + name.substring(0, name.length() - 4));
				}
			}
		}
		Collections.sort(devices);
		return devices;
	}

	private static File[] listDirectories(File folder) {
		File[] folders = folder.listFiles(File::isDirectory);
		return folders == null ? new File[0] : folders;
	}

	/**
	 * The gdb client last chosen on the Debugger tab, else the configured default.
	 */
	public static String getDefaultGdbClientPath() {
		String executable = SharedStorage.getGdbClientExecutable();
		return executable.isEmpty() ? ConfigurationAttributes.GDB_CLIENT_EXECUTABLE_DEFAULT : executable;
	}

	/**
	 * The C/C++ build configuration of the launch's project. This host has no C/C++ build model,
	 * so there is none.
	 */
	public static ICConfigurationDescription getBuildConfig(ILaunchConfiguration configuration) {
		return null;
	}

	/** Expands the variables of a value in the context of a build configuration. */
	public static String resolveAll(String value, ICConfigurationDescription buildConfig) throws CoreException {
		return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(value, false);
	}

	/** The file system location of the configuration's project. */
	public static File getProjectOsPath(ILaunchConfiguration configuration) throws CoreException {
		String name = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
		IProject project = name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project == null || project.getLocation() == null) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "No project for " + configuration.getName())); //$NON-NLS-1$
		}
		return project.getLocation().toFile();
	}

	/** The parts joined with the separator; "" for no parts. */
	public static String join(String[] parts, String separator) {
		return parts == null ? "" : String.join(separator, parts); //$NON-NLS-1$
	}

	/** Runs the call on another thread and waits at most the timeout for its result. */
	public static <T> T timedCall(Callable<T> call, long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<T> future = executor.submit(call);
			try {
				return future.get(timeout, unit);
			} catch (TimeoutException e) {
				future.cancel(true);
				throw e;
			}
		} finally {
			executor.shutdown();
		}
	}
}
