/*
 * Builds a GDB 'ptype' CLI command for an expression and turns its output into a CLIPtypeInfo,
 * which pulls out the type text.
 */
package com.pridefen.debug.gdbjtag.pne.RTVar;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * 
 * GDB/MI 'ptype' command. 
 *
 */
@SuppressWarnings("nls")
public class CLIPtype extends CLICommand<CLIPtypeInfo> {

	/**
	 * The trailing space joins the command to the expression, so "x" becomes "ptype x".
	 */
	private static final String PTYPE = "ptype ";

    /**
     * Creates a GDB/MI 'ptype' command.
     */
    public CLIPtype(IDMContext ctx, String expression) {
        super(ctx, PTYPE + expression);
    }

    @Override
    public CLIPtypeInfo getResult(MIOutput MIresult) {
          return new CLIPtypeInfo(MIresult);
      }
}
