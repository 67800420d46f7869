package com.pridefen.debug.gdbjtag.pne;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Settings shared by all configurations of the workspace: the gdb client executable last chosen
 * on the Debugger tab.
 */
public class SharedStorage {

	private static final String GDB_CLIENT_EXECUTABLE = "gdbClientExecutable"; //$NON-NLS-1$

	private static IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
	}

	public static void putGdbClientExecutable(String executable) {
		getPreferences().put(GDB_CLIENT_EXECUTABLE, executable);
	}

	/** The executable last stored, or "" when none was. */
	public static String getGdbClientExecutable() {
		return getPreferences().get(GDB_CLIENT_EXECUTABLE, ""); //$NON-NLS-1$
	}

	/** Writes the stored settings to disk. */
	public static void update() {
		try {
			getPreferences().flush();
		} catch (BackingStoreException e) {
			Activator.log(e);
		}
	}
}
