package com.pridefen.debug.gdbjtag.pne.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog used to display registration failures.
 *
 */
class RegistrationErrorDialog extends MessageDialog {

	/** The listener used to present the dialog. */
	final RegistrationSubmitListener submitListener;

	/**
	 * Creates the dialog.
	 * 
	 * @param submitListener the listener used to present the dialog.
	 * @param parentShell the dialogs parent shell.
	 * @param dialogTitle the title to use on the dialog.
	 * @param dialogTitleImage the title image to use on the dialog.
	 * @param dialogMessage the dialogs message.
	 * @param dialogImageType the dialog image type.
	 * @param dialogButtonLabels the dialog button labels.
	 * @param defaultIndex the default button index.
	 */
	RegistrationErrorDialog(RegistrationSubmitListener submitListener, Shell parentShell, String dialogTitle,
			Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
				defaultIndex);
		this.submitListener = submitListener;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.MessageDialog#open()
	 */
	@Override
	public int open() {
		// Add the HTTP status to the message
		message += "\n\nHTTP Status: " + submitListener.dialog.httpStatus;
		// The status is read from the dialog, where the submit listener stores it before building
		// this dialog. It is appended to message before super.open builds the message label, so it
		// shows in the text.
		return super.open();
	}

}
