/* STAND-IN for CDT (not served by any registry here): a plain version written from the launch type that names it. */
package org.eclipse.cdt.debug.internal.core.sourcelookup;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;

/** The source locator of C/C++ launches: holds the lookup path that the Source tab edits. */
public class CSourceLookupDirector extends AbstractSourceLookupDirector {
	@Override
	public void initializeParticipants() {
	}
}
