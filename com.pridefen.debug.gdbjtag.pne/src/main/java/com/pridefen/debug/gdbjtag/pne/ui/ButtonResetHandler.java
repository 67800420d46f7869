/*
 * Answers an Eclipse command by writing a debug line naming the event, then returning null as the
 * result.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import com.pridefen.debug.gdbjtag.pne.Utils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class ButtonResetHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Utils.debugPrint("ButtonResetHandler.execute(" + event + ")");
		// Null is what a command handler returns when its execution has no result to report.
		return null;
	}
}
