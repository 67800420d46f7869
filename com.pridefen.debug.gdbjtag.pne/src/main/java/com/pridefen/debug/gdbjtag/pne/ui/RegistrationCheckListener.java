package com.pridefen.debug.gdbjtag.pne.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Listener for the user registration check box.
 *
 */
class RegistrationCheckListener extends SelectionAdapter {

	/** The dialog from which the listener was created. */
	final RegistrationDialog dialog;

	/**
	 * Creates the listener.
	 * 
	 * @param dialog the dialog from which the listener was created.
	 */
	RegistrationCheckListener(RegistrationDialog dialog) {
		this.dialog = dialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events
	 * .SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		// Copies the check box state into the dialog, so the submit request sends "1" when the box
		// is checked and "0" when it is cleared.
		dialog.userPref = ((Button) e.widget).getSelection();
	}

}
