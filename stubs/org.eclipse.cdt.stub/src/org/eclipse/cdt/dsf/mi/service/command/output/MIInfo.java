/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.output;

/** The result of a command, read from its output. */
public class MIInfo {
	private final MIOutput fOutput;

	public MIInfo(MIOutput output) {
		fOutput = output;
	}

	public MIOutput getMIOutput() {
		return fOutput;
	}

	public boolean isDone() {
		return fOutput != null && fOutput.getMIResultRecord() != null
				&& !"error".equals(fOutput.getMIResultRecord().getResultClass()); //$NON-NLS-1$
	}

	public boolean isError() {
		return fOutput != null && fOutput.getMIResultRecord() != null
				&& "error".equals(fOutput.getMIResultRecord().getResultClass()); //$NON-NLS-1$
	}

	public String getErrorMsg() {
		Object msg = isError() ? fOutput.getMIResultRecord().getResults().get("msg") : null; //$NON-NLS-1$
		return msg instanceof String ? (String) msg : ""; //$NON-NLS-1$
	}
}
