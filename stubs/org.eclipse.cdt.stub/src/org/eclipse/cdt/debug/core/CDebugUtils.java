/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.debug.core;

import java.util.List;
import java.util.Map;

/** Reads launch attributes from an attribute map. */
public class CDebugUtils {
	/** The attribute, or the default when it is absent or of another type than the default. */
	@SuppressWarnings("unchecked")
	public static <T> T getAttribute(Map<String, Object> attributes, String key, T defaultValue) {
		Object value = attributes.get(key);
		if (value == null) {
			return defaultValue;
		}
		if (defaultValue == null || defaultValue.getClass().isInstance(value)
				|| (defaultValue instanceof List && value instanceof List)) {
			return (T) value;
		}
		return defaultValue;
	}
}
