/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.gdb;

/**
 * Parses the type text that gdb's ptype prints. The type name is the text before any body in
 * braces, without pointer and array parts, const and volatile, and with single spaces:
 * "volatile enum color {RED, GREEN}" gives "enum color", "unsigned  int *" gives "unsigned int".
 */
public class GDBTypeParser {

	public static class GDBType {
		private final String fTypeName;

		GDBType(String typeName) {
			fTypeName = typeName;
		}

		public String getTypeName() {
			return fTypeName;
		}
	}

	public GDBType parse(String gdbTypeString) {
		String text = gdbTypeString == null ? "" : gdbTypeString; //$NON-NLS-1$
		int brace = text.indexOf('{');
		if (brace >= 0) {
			text = text.substring(0, brace);
		}
		text = text.replaceAll("\\[[^\\]]*\\]", "").replace('*', ' ').replace('&', ' '); //$NON-NLS-1$ //$NON-NLS-2$
		text = (' ' + text + ' ').replaceAll("\\s(const|volatile)(?=\\s)", " "); //$NON-NLS-1$ //$NON-NLS-2$
		return new GDBType(text.trim().replaceAll("\\s+", " ")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
