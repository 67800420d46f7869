/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/** Creates the MI commands that the plug-in sends. */
public class CommandFactory {
	/** -gdb-set python print-stack none|message|full */
	public MICommand<MIInfo> createMIGDBSetPythonPrintStack(IDMContext ctx, String option) {
		return new MICommand<MIInfo>(ctx, "-gdb-set python print-stack " + option); //$NON-NLS-1$
	}
}
