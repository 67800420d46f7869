/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.debug.gdbjtag.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** Tab images; the art is not available, so the debugger tab image is a blank placeholder. */
public class GDBJtagImages {
	private static Image debuggerTab;

	public static synchronized Image getDebuggerTabImage() {
		if (debuggerTab == null) {
			ImageData blank = new ImageData(16, 16, 1, new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(0, 0, 0) }));
			blank.transparentPixel = 0;
			debuggerTab = new Image(Display.getDefault(), blank);
		}
		return debuggerTab;
	}
}
