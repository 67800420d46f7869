package com.pridefen.debug.gdbjtag.pne.ui;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;

/**
 * Listener for the user registration submit button.
 *
 */
class RegistrationSubmitListener extends SelectionAdapter {
	
	/** The dialog from which the listener was created */
	final RegistrationDialog dialog;

	/**
	 * Creates the listener.
	 * 
	 * @param dialog the dialog from which the listener was created
	 */
	RegistrationSubmitListener(RegistrationDialog dialog) {
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		
		HttpURLConnection huc = null;
		
		try {
			// Create the complete URL
			String url = Messages.getString("RegistrationWindow.SubmitUrl");
			// Encode the email for use in the query string
			String email = URLEncoder.encode(dialog.getValue(), "UTF-8");
			String processing = dialog.userPref ? "1" : "0";
			String format = Messages.getString("RegistrationWindow.FormatString");
			// The format string gets the encoded email and then the processing flag twice, so both
			// flag slots always carry the same "1" or "0".
			String parms = String.format(format, email, processing, processing);
			URL toConnect = new URL(url + parms);
			// Redirects must not be followed, because success is a 302 response whose Location
			// header equals the verify URL. This setting is static and applies to every later
			// HttpURLConnection in the JVM.
			HttpURLConnection.setFollowRedirects(false);
			
			// Launch the connection
			huc = (HttpURLConnection) toConnect.openConnection();
			// The request runs on the UI thread, so a server that does not answer may hold the IDE
			// for these 10 seconds at most.
			huc.setConnectTimeout(10000);
			huc.setReadTimeout(10000);
			huc.setRequestMethod("GET");
			huc.connect();
			
			// Determine how to handle
			IEclipsePreferences prefStore = ConfigurationScope.INSTANCE.getNode("com.pridefen.debug.gdbjtag.pne");
			String verifyLoc = Messages.getString("RegistrationWindow.VerifyUrl");
			String location = huc.getHeaderField("Location");
			dialog.httpStatus = huc.getResponseCode();
			
			// Any other result, including a 200 or a 302 to another location, is treated as a
			// failure and records userRegistered as false.
			if ((dialog.httpStatus == HttpURLConnection.HTTP_MOVED_TEMP) && (location.contentEquals(verifyLoc))) {
				// The value is good, so save and disable
				prefStore.putBoolean("userRegistered", true);
				// Setting exclude along with hiding the group lets the grid layout give its space
				// back. Without it, an empty gap stays in the tab.
				dialog.tabDebugger. setWarningMessage(null);
				dialog.tabDebugger.registrationGroup.setVisible(false);
				((GridData)dialog.tabDebugger.registrationGroup.getLayoutData()).exclude = true;
				dialog.tabDebugger.registrationGroup.pack();
				// Update the dialog 
				dialog.tabDebugger.updateLaunchConfigurationDialog();
			} else {
				// Show an error
				MessageDialog errorMessage = new RegistrationErrorDialog(this, dialog.getShell(), 
						Messages.getString("RegistrationWindow.ErrorTitle"), 
						null, 
						Messages.getString("RegistrationWindow.ErrorMessage"),
						MessageDialog.ERROR, new String[] { "OK" }, 0);
				errorMessage.open();
				prefStore.putBoolean("userRegistered", false);
			}
			
			// Save the settings
			prefStore.flush();
		} catch (Exception e1) {
			// Any exception from encoding, connecting or flushing is only printed. No dialog is
			// shown for it, and the preferences are not flushed on this attempt.
			e1.printStackTrace();
		} finally {
			if (huc != null) {
				huc.disconnect();
			}
		}
	}

}
