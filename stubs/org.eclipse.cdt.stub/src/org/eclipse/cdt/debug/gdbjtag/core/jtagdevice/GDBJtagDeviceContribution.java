/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.debug.gdbjtag.core.jtagdevice;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/** One device of the JTagDevice extension point. */
public class GDBJtagDeviceContribution {
	private final IConfigurationElement fElement;

	GDBJtagDeviceContribution(IConfigurationElement element) {
		fElement = element;
	}

	public String getDeviceName() {
		return fElement.getAttribute("name"); //$NON-NLS-1$
	}

	/** A new instance of the device's class, or null when it cannot be made. */
	public IGDBJtagDevice getDevice() {
		try {
			return (IGDBJtagDevice) fElement.createExecutableExtension("class"); //$NON-NLS-1$
		} catch (CoreException e) {
			return null;
		}
	}
}
