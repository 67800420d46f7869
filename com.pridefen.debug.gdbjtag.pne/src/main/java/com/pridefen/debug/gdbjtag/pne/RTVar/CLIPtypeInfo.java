/*
 * Reads the console output of a finished ptype command and keeps the type text that follows the
 * "type = " prefix, for callers to fetch after construction.
 */
package com.pridefen.debug.gdbjtag.pne.RTVar;

import org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * 
 * GDBMI ptype info
 *
 */
@SuppressWarnings("nls")
public class CLIPtypeInfo extends MIInfo {

	private static final String INFERIOR_PREFIX = "type = ";
	private String resultString;
	
	public CLIPtypeInfo(MIOutput record) {
		super(record);
		parseResult();
	}
	
	/**
	 * Stops at the first console record holding the prefix, e.g. "type = unsigned int" gives
	 * "unsigned int"; earlier console lines without it leave an empty result, and an unfinished
	 * command leaves it null.
	 */
	protected void parseResult() {
		if(isDone()) {
			MIOutput out = getMIOutput();
			for(MIOOBRecord oob: out.getMIOOBRecords()) {
				if (oob instanceof MIConsoleStreamOutput) {
					String line = ((MIConsoleStreamOutput)oob).getString().trim();
					int loc = line.indexOf(INFERIOR_PREFIX);
					if (loc >= 0) {
						resultString = line.replace(INFERIOR_PREFIX, "");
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
