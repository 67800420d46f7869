package com.pridefen.debug.gdbjtag.pne.api;

/**
 * Supplies the GDB server base name for a vendor pack.
 */
public interface IVendorPack
{
	// Returns the gdb server base name
	public String getGdbServerBase();
	
}
