/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Launch strings. */
public class LaunchMessages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.eclipse.cdt.dsf.gdb.launching.messages"); //$NON-NLS-1$

	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
