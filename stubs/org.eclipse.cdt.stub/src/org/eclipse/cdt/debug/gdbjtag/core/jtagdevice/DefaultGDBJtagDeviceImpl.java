/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.debug.gdbjtag.core.jtagdevice;

import java.util.Collection;

/** gdb's own commands: target remote, load and symbol-file / add-symbol-file. */
public class DefaultGDBJtagDeviceImpl implements IGDBJtagDevice {

	@Override
	public void doRemote(String ip, int port, Collection<String> commands) {
		addCmd(commands, "target remote " + ip + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void doLoadImage(String imageFileName, String imageOffset, Collection<String> commands) {
		addCmd(commands, ("load \"" + imageFileName + "\" " + imageOffset).trim()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void doLoadSymbol(String symbolFileName, String symbolOffset, Collection<String> commands) {
		if (symbolOffset.isEmpty()) {
			addCmd(commands, "symbol-file \"" + symbolFileName + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			addCmd(commands, "add-symbol-file \"" + symbolFileName + "\" " + symbolOffset); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	protected void addCmd(Collection<String> commands, String cmd) {
		commands.add(cmd);
	}
}
