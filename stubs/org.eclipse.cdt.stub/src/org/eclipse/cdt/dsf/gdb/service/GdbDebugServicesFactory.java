/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.MIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/** Creates the backend, command control and processes services; the first argument is the configuration. */
public class GdbDebugServicesFactory implements IDsfDebugServicesFactory {

	@Override
	@SuppressWarnings("unchecked")
	public <V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments) {
		ILaunchConfiguration config = (ILaunchConfiguration) optionalArguments[0];
		if (IGDBBackend.class.isAssignableFrom(clazz)) {
			return (V) createBackendGDBService(session, config);
		}
		if (IGDBControl.class.isAssignableFrom(clazz)) {
			return (V) createCommandControl(session, config);
		}
		if (IMIProcesses.class.isAssignableFrom(clazz)) {
			return (V) new MIProcesses(session);
		}
		return null;
	}

	protected IGDBBackend createBackendGDBService(DsfSession session, ILaunchConfiguration config) {
		return new GDBBackend(session, config);
	}

	protected IGDBControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
		return new GDBControl(session, config, new CommandFactory());
	}
}
