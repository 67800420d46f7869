package com.pridefen.debug.gdbjtag.pne.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Not a test: the README's start command (mvn -Pstart verify) runs it inside the IDE workbench,
 * which it keeps open, with this plug-in and the stand-ins installed, until the user closes it.
 */
public class OpenWorkbench {

	@Test
	public void untilTheWorkbenchIsClosed() {
		Display display = Display.getCurrent();
		while (!display.isDisposed() && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
