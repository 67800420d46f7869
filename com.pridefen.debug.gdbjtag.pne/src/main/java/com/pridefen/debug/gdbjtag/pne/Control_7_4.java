/*
 * Builds on the Control_7_2 control service: the constructor passes the session, launch
 * configuration and command factory straight to the parent. The only behavior it changes is how
 * GDB's Python error printing is switched.
 */
package com.pridefen.debug.gdbjtag.pne;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Control service that adds the setting of GDB's python
 * print stack option to Control_7_2.
 */

public class Control_7_4 extends Control_7_2 {
    
    public Control_7_4(DsfSession session, ILaunchConfiguration config,
            CommandFactory factory)
    {
        super(session, config, factory);
        
    }

    @Override
    public void setPrintPythonErrors(boolean enabled, RequestMonitor rm) {
        // true maps to GDB's "full" Python stack printing and false to "none"; the MI command is
        // queued on the session executor, and the wrapping monitor reports completion to rm.
        String value = enabled ? "full" : "none";
        queueCommand(getCommandFactory().createMIGDBSetPythonPrintStack(getContext(), value), new DataRequestMonitor<MIInfo>(getExecutor(), rm));
    }
}
