/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** Run control: the events dispatched when the target resumes and when it stops. */
public interface IRunControl {
	interface IResumedDMEvent {
		IDMContext getDMContext();
	}

	interface ISuspendedDMEvent {
		IDMContext getDMContext();
	}
}
