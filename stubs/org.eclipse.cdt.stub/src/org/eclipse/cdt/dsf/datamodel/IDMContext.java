/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.datamodel;

/** A data-model context: it names the session it belongs to. */
public interface IDMContext {
	String getSessionId();
}
