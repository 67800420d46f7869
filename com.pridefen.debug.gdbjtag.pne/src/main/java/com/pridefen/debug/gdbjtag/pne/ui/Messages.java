package com.pridefen.debug.gdbjtag.pne.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Strings of the tabs and dialogs. A Java system property of the same name as a key takes the
 * place of the bundled value.
 */
public class Messages {
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.pridefen.debug.gdbjtag.pne.ui.messages"); //$NON-NLS-1$

	public static String getString(String key) {
		try {
			return System.getProperty(key, RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
