/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.output;

/** A console stream record (~"text"), with its C string decoded. */
public class MIConsoleStreamOutput implements MIOOBRecord {
	private final String fText;

	public MIConsoleStreamOutput(String text) {
		fText = text;
	}

	public String getString() {
		return fText;
	}
}
