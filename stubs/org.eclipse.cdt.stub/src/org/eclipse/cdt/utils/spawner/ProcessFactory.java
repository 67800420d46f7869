/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.utils.spawner;

import java.io.IOException;

/** Starts processes. */
public class ProcessFactory {
	private static final ProcessFactory INSTANCE = new ProcessFactory();

	public static ProcessFactory getFactory() {
		return INSTANCE;
	}

	public Process exec(String[] cmdarray) throws IOException {
		return Runtime.getRuntime().exec(cmdarray);
	}
}
