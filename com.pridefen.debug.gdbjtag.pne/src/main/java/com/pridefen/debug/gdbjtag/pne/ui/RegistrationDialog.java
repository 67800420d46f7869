package com.pridefen.debug.gdbjtag.pne.ui;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog used to solicit users email on registration.
 *
 */
class RegistrationDialog extends InputDialog {

	/**
	 * Status code of the last submit. The submit listener sets it, and the error dialog reads it
	 * when it opens.
	 */
	int httpStatus;
	
	/**
	 * Creates the dialog in the scope of the specified parent, with the specified
	 * title, message, default text and verifier for user input.
	 * 
	 * @param tabDebugger the debugger tab which created the dialog.
	 * @param parentShell the parent shell of the dialog, or <code>null</code> if none.
	 * @param dialogTitle the dialog title, or <code>null</code> if none.
	 * @param dialogMessage the dialog message, or <code>null</code> if none.
	 * @param initialValue the initial input value, or <code>null</code> if none (equivalent to the empty String).
	 * @param validator an input validator, or <code>null</code> if none
	 */
	RegistrationDialog(TabDebugger tabDebugger, Shell parentShell, String dialogTitle, String dialogMessage,
			String initialValue, IInputValidator validator) {
		super(parentShell, dialogTitle, dialogMessage, initialValue, validator);
		this.tabDebugger = tabDebugger;
	}

	/** Used for user preferences. */
	boolean userPref = true;
	
	/** The debugger tab which create this dialog. */
	final TabDebugger tabDebugger;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.InputDialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Build the controls
		Composite area = (Composite) super.createDialogArea(parent);
		Text value = getText();
		value.setSize(500, value.getSize().y);
		Button checkProcessing = new Button(area, SWT.CHECK);
		// Starts checked to match the initial userPref of true. The listener only updates userPref
		// when the box is toggled, so both defaults must change together.
		checkProcessing.setSelection(true);
		checkProcessing.setText(Messages.getString("RegistrationWindow.CheckBox"));
		checkProcessing.addSelectionListener(new RegistrationCheckListener(this));
		return area;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		super.createButtonBar(parent);
		Button okButton = getOkButton();
		okButton.setText(Messages.getString("RegistrationWindow.Submit"));
		// Runs alongside InputDialog's own OK handling. The listener reads the entered text
		// through getValue and the box state through userPref.
		okButton.addSelectionListener(new RegistrationSubmitListener(this));

		return parent;
	}

}
