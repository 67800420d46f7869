/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.debug.gdbjtag.core.jtagdevice;

import java.util.Collection;

/** Gives the gdb commands that drive a JTAG device. */
public interface IGDBJtagDevice {
	void doRemote(String ip, int port, Collection<String> commands);

	void doLoadImage(String imageFileName, String imageOffset, Collection<String> commands);

	void doLoadSymbol(String symbolFileName, String symbolOffset, Collection<String> commands);
}
