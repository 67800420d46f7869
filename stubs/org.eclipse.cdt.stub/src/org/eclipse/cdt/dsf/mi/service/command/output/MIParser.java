/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parses GDB/MI output lines. */
public class MIParser {
	private String fLine;
	private int fPos;

	/** Parses "[token]^class[,results]"; returns null for a line of another kind. */
	public synchronized MIResultRecord parseMIResultRecord(String line) {
		int caret = line.indexOf('^');
		if (caret < 0 || !line.substring(0, caret).matches("\\d*")) { //$NON-NLS-1$
			return null;
		}
		int token = caret == 0 ? -1 : Integer.parseInt(line.substring(0, caret));
		int comma = line.indexOf(',', caret);
		String resultClass = comma < 0 ? line.substring(caret + 1).trim() : line.substring(caret + 1, comma);
		return new MIResultRecord(token, resultClass, comma < 0 ? new LinkedHashMap<String, Object>() : parseResults(line, comma + 1));
	}

	/** Parses a stream or asynchronous record; returns null for a line of another kind. */
	public synchronized MIOOBRecord parseMIOOBRecord(String line) {
		if (line.startsWith("~")) { //$NON-NLS-1$
			fLine = line;
			fPos = 1;
			return new MIConsoleStreamOutput(parseCString());
		}
		String rest = line.replaceFirst("^\\d*", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (rest.startsWith("*")) { //$NON-NLS-1$
			int comma = rest.indexOf(',');
			String asyncClass = comma < 0 ? rest.substring(1).trim() : rest.substring(1, comma);
			return new MIExecAsyncOutput(asyncClass, comma < 0 ? new LinkedHashMap<String, Object>() : parseResults(rest, comma + 1));
		}
		// Log (&), target (@), notify (=) and status (+) records all come back as null in this
		// stub, whereas CDT's parser returns a stream or asynchronous record object for each of
		// them.
		return null;
	}

	private Map<String, Object> parseResults(String line, int start) {
		fLine = line;
		fPos = start;
		Map<String, Object> results = new LinkedHashMap<String, Object>();
		while (fPos < fLine.length()) {
			parseResult(results);
			if (fPos < fLine.length() && fLine.charAt(fPos) == ',') {
				fPos++;
			} else {
				break;
			}
		}
		return results;
	}

	private void parseResult(Map<String, Object> into) {
		int eq = fLine.indexOf('=', fPos);
		String name = fLine.substring(fPos, eq);
		fPos = eq + 1;
		into.put(name, parseValue());
	}

	private Object parseValue() {
		char c = fLine.charAt(fPos);
		if (c == '"') {
			return parseCString();
		}
		char close = c == '{' ? '}' : ']';
		fPos++;
		if (c == '{' || (fPos < fLine.length() && fLine.charAt(fPos) != '"' && fLine.charAt(fPos) != '{'
				&& fLine.charAt(fPos) != '[' && fLine.charAt(fPos) != ']')) {
			Map<String, Object> tuple = new LinkedHashMap<String, Object>();
			while (fLine.charAt(fPos) != close) {
				parseResult(tuple);
				if (fLine.charAt(fPos) == ',') {
					fPos++;
				}
			}
			fPos++;
			return c == '{' ? tuple : new ArrayList<Object>(tuple.values());
		}
		List<Object> list = new ArrayList<Object>();
		while (fLine.charAt(fPos) != close) {
			list.add(parseValue());
			if (fLine.charAt(fPos) == ',') {
				fPos++;
			}
		}
		fPos++;
		return list;
	}

	private String parseCString() {
		StringBuilder sb = new StringBuilder();
		fPos++; // opening quote
		while (fPos < fLine.length()) {
			char c = fLine.charAt(fPos++);
			if (c == '"') {
				break;
			}
			if (c == '\\' && fPos < fLine.length()) {
				char e = fLine.charAt(fPos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				default:
					if (e >= '0' && e <= '7') {
						int end = fPos - 1;
						while (end < fLine.length() && end < fPos + 2 && fLine.charAt(end) >= '0' && fLine.charAt(end) <= '7') {
							end++;
						}
						sb.append((char) Integer.parseInt(fLine.substring(fPos - 1, end), 8));
						fPos = end;
					} else {
						sb.append(e);
					}
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
