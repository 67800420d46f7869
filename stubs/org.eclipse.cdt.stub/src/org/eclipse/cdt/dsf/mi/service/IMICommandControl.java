/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/** Sends MI commands to gdb and completes each request monitor with gdb's result. */
public interface IMICommandControl {
	<V extends MIInfo> void queueCommand(MICommand<V> command, DataRequestMonitor<V> rm);

	IDMContext getContext();

	CommandFactory getCommandFactory();
}
