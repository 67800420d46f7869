/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.model.IProcess;

/** The gdb process of a session. */
public interface IGDBBackend {
	/** The program from the configuration, or null when it names none. */
	IPath getProgramPath();

	/** The gdb process as shown in the launch, with its console. */
	IProcess getProcess();
}
