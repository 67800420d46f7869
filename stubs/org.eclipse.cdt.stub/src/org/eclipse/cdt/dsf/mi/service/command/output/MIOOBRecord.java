/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service.command.output;

/** An out-of-band GDB/MI record: a stream or an asynchronous record. */
public interface MIOOBRecord {
}
