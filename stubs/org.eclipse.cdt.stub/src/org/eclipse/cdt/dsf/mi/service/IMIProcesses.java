/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.mi.service;

/** The processes service of a GDB session. */
public interface IMIProcesses {
}
