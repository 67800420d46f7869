/*
 * Builds a GDB 'print sizeof(expression)' CLI command and turns its output into a CLISizeOfInfo,
 * which extracts the printed size.
 */
package com.pridefen.debug.gdbjtag.pne.RTVar;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * 
 * GDB/MI 'print sizeof' command. 
 *
 */
@SuppressWarnings("nls")
public class CLISizeOf extends CLICommand<CLISizeOfInfo> {

	private static final String SIZEOF_COMMAND = "print sizeof";

    /**
     * Creates a GDB/MI 'print sizeof' command.
     */
    public CLISizeOf(IDMContext ctx, String expression) {
        // Parentheses wrap the expression, so "buf" becomes "print sizeof(buf)".
        super(ctx, SIZEOF_COMMAND + '(' + expression + ')');
    }

    @Override
    public CLISizeOfInfo getResult(MIOutput MIresult) {
          return new CLISizeOfInfo(MIresult);
      }
}
