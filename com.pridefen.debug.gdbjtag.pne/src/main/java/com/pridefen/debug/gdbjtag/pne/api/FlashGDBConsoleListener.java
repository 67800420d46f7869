package com.pridefen.debug.gdbjtag.pne.api;

//to be implemented by user and passed to launchGDBServerFlasher(...)
public interface FlashGDBConsoleListener {
	//Receives each line of console output from the GDB Server
	boolean getBackConsoleString(String string);
}
