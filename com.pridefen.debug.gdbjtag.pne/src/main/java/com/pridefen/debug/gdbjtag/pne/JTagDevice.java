package com.pridefen.debug.gdbjtag.pne;

import java.util.Collection;

import org.eclipse.cdt.debug.gdbjtag.core.jtagdevice.DefaultGDBJtagDeviceImpl;

/**
 * Delay, halt and reset each add an empty string instead of a command. The delay value is ignored.
 */
public class JTagDevice  extends DefaultGDBJtagDeviceImpl
{
	public void doDelay( int delay, Collection<String> initCommands ) {
		// No delay command is issued
		addCmd( initCommands, "" );
	}

	public void doHalt( Collection<String> initCommands ) {
		// No halt command is issued
		addCmd( initCommands, "" );
	}

	public void doReset( Collection<String> initCommands ) {
		// No reset command is issued
		addCmd( initCommands, "" );
	}
}
