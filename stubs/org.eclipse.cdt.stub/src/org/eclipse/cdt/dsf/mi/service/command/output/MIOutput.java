/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.output;

/** The output of one command: its result record and the out-of-band records that came with it. */
public class MIOutput {
	private final MIResultRecord fResultRecord;
	private final MIOOBRecord[] fOOBRecords;

	public MIOutput(MIResultRecord resultRecord, MIOOBRecord[] oobRecords) {
		fResultRecord = resultRecord;
		fOOBRecords = oobRecords == null ? new MIOOBRecord[0] : oobRecords;
	}

	public MIResultRecord getMIResultRecord() {
		return fResultRecord;
	}

	public MIOOBRecord[] getMIOOBRecords() {
		return fOOBRecords;
	}
}
