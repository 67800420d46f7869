/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

/** An asynchronous exec record such as *running or *stopped. */
public class MIExecAsyncOutput implements MIOOBRecord {
	private final String fAsyncClass;
	private final Map<String, Object> fResults;

	public MIExecAsyncOutput(String asyncClass, Map<String, Object> results) {
		fAsyncClass = asyncClass;
		fResults = results;
	}

	public String getAsyncClass() {
		return fAsyncClass;
	}

	public Map<String, Object> getResults() {
		return fResults;
	}
}
