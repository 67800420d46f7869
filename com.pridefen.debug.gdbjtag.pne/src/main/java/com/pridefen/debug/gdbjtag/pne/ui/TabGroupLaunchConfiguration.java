/*
 * Supplies the launch configuration dialog with its tabs; the mode argument is never read, so
 * every launch mode gets the same tab set.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

/**
 * Run configuration tab group displays Main, Debugger, Startup, Source Lookup and Common tabs.
 */
public class TabGroupLaunchConfiguration extends AbstractLaunchConfigurationTabGroup {

 	 
    /*
     *  (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTabGroup#createTabs(org.eclipse.debug.ui.ILaunchConfigurationDialog, java.lang.String)
     */
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {     
    	TabStartup tabStartup = new TabStartup();
            
    	// Array order is the order the tabs are shown in: Main, Debugger, Startup, Source Lookup,
    	// then Common.
    	ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
    			new TabMain(), 
    			new TabDebugger(), 
    			tabStartup, 
    			new SourceLookupTab(),
    			new CommonTab(),
        };
        setTabs(tabs);
    }
 }
