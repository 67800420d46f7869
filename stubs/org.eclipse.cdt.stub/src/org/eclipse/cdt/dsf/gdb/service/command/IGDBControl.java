/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.service.command;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

/** The command control of a GDB session. */
public interface IGDBControl extends IMICommandControl {
	void setPrintPythonErrors(boolean enabled, RequestMonitor rm);

	/** Runs the sequence that prepares the target once the services have started. */
	void completeInitialization(Map<String, Object> attributes, RequestMonitorWithProgress rm);
}
