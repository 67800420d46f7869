/*
 * Supplies a session's DSF services, replacing three of the inherited ones: the refresh service,
 * the gdb backend, whose command line comes from the Debugger tab, and the command control.
 */
package com.pridefen.debug.gdbjtag.pne;

import com.pridefen.debug.gdbjtag.pne.RTVar.PErefreshService;
import com.pridefen.debug.gdbjtag.pne.ui.TabDebugger;

import org.eclipse.cdt.dsf.gdb.service.GDBBackend;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Services of a session: gdb started with the Debugger tab's command line, Control_7_4 as the
 * command control, and the real-time refresh service.
 */
public class ServicesFactory extends GdbDebugServicesFactory {

	@Override
	@SuppressWarnings("unchecked")
	public <V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments) {
		if (PErefreshService.class.isAssignableFrom(clazz)) {
			// The first optional argument must be the launch configuration; another type throws
			// ClassCastException and no arguments throw ArrayIndexOutOfBoundsException.
			return (V) new PErefreshService(session, (ILaunchConfiguration) optionalArguments[0]);
		}
		return super.createService(clazz, session, optionalArguments);
	}

	@Override
	protected IGDBBackend createBackendGDBService(DsfSession session, final ILaunchConfiguration config) {
		return new GDBBackend(session, config) {
			@Override
			protected String[] getGDBCommandLine() {
				// The gdb command line is composed from the launch configuration instead of the
				// inherited settings.
				return TabDebugger.getGdbClientCommandLineArray(config);
			}
		};
	}

	@Override
	protected IGDBControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
		// Each session's control gets its own new MI command factory.
		return new Control_7_4(session, config, new CommandFactory());
	}
}
