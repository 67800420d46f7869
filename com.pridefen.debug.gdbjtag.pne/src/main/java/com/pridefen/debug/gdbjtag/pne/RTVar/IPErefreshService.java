package com.pridefen.debug.gdbjtag.pne.RTVar;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Service used by the real-time view to refresh values, query types and check refresh readiness.
 */
public interface IPErefreshService {
    
    // Updates a value in the Real Time Area
    void updateValue(final int valueColumnInt, final int addressColumnInt, final int typeColumnInt, TreeItem item);   
    
    // Queries type and stores response into an internal map of a service
    void queryTypeAndStore(IDMContext ctx, String exp);
        
    // Is the IDE currently in a state where symbols have been loaded?
    boolean canRefresh();
}
