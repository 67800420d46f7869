/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.debug.gdbjtag.core.jtagdevice;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/** Reads the devices of the extension point org.eclipse.cdt.debug.gdbjtag.core.JTagDevice. */
public class GDBJtagDeviceContributionFactory {
	public static final String EXTENSION_POINT = "org.eclipse.cdt.debug.gdbjtag.core.JTagDevice"; //$NON-NLS-1$
	private static final GDBJtagDeviceContributionFactory INSTANCE = new GDBJtagDeviceContributionFactory();

	public static GDBJtagDeviceContributionFactory getInstance() {
		return INSTANCE;
	}

	public GDBJtagDeviceContribution[] getGDBJtagDeviceContribution() {
		List<GDBJtagDeviceContribution> devices = new ArrayList<GDBJtagDeviceContribution>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			if ("device".equals(element.getName())) { //$NON-NLS-1$
				devices.add(new GDBJtagDeviceContribution(element));
			}
		}
		return devices.toArray(new GDBJtagDeviceContribution[devices.size()]);
	}
}
