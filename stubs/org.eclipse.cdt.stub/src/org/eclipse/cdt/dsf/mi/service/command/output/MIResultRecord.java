/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Map;

/**
 * A result record: its token (-1 when absent), its class (done, running, connected, error, exit)
 * and its results; a tuple value is a Map, a list value a List, a constant a String.
 */
public class MIResultRecord {
	private final int fToken;
	private final String fResultClass;
	private final Map<String, Object> fResults;

	public MIResultRecord(int token, String resultClass, Map<String, Object> results) {
		fToken = token;
		fResultClass = resultClass;
		fResults = results;
	}

	public int getToken() {
		return fToken;
	}

	public String getResultClass() {
		return fResultClass;
	}

	public Map<String, Object> getResults() {
		return fResults;
	}
}
