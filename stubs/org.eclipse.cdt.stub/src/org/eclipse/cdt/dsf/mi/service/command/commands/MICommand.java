/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/** A GDB/MI command: its context, the text sent to gdb and the result made from gdb's output. */
public class MICommand<V extends MIInfo> {
	private final IDMContext fContext;
	private final String fOperation;

	public MICommand(IDMContext context, String operation) {
		fContext = context;
		fOperation = operation;
	}

	public IDMContext getContext() {
		return fContext;
	}

	/** The command line without its token. */
	public String constructCommand() {
		return fOperation;
	}

	@SuppressWarnings("unchecked")
	public V getResult(MIOutput output) {
		return (V) new MIInfo(output);
	}
}
