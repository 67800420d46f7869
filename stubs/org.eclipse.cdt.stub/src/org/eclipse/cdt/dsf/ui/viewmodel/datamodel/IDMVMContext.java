/* STAND-IN for CDT (not served by any registry here): a plain version written from its callers in the PrideFen plug-in. */
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.core.runtime.IAdaptable;

/** A view-model element that stands for a data-model context. */
public interface IDMVMContext extends IAdaptable {
	IDMContext getDMContext();
}
