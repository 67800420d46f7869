/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/** A gdb console (CLI) command sent through the MI channel as it is. */
public class CLICommand<V extends MIInfo> extends MICommand<V> {
	public CLICommand(IDMContext context, String command) {
		super(context, command);
	}
}
