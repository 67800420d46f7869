/*
 * Parses the console output of a finished print sizeof command, keeping the text after the first
 * '=' as the size.
 */
package com.pridefen.debug.gdbjtag.pne.RTVar;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * 
 * GDBMI Sizeof info
 *
 */
@SuppressWarnings("nls")
public class CLISizeOfInfo extends MIInfo {

	private static final String INFERIOR_PREFIX = "=";
	private String resultString;
	
	public CLISizeOfInfo(MIOutput record) {
		super(record);
		parseResult();
	}
	
	/**
	 * Returns at the first console record containing '=', e.g. "$3 = 16" gives "16"; console lines
	 * without it leave an empty string, and if the command is not done the result stays null.
	 */
	protected void parseResult() {
		if(isDone()) {
			MIOutput out = getMIOutput();
			for(MIOOBRecord oob: out.getMIOOBRecords()) {
				if (oob instanceof MIConsoleStreamOutput) {
					String line = ((MIConsoleStreamOutput)oob).getString().trim();
					int loc = line.indexOf(INFERIOR_PREFIX);
					if (loc >= 0) {
						resultString = line.substring(loc + 1);
						resultString = resultString.trim();
						return;
					}
					resultString = "";
				}
			}
		}
	}

	public String getResultString() {
		return resultString;
	}
	
}
