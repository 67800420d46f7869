/*
 * Toolbar action that toggles refreshing of a RealTimeVariableView and swaps its icon and tooltip
 * to show whether refreshing is running or halted.
 */
package com.pridefen.debug.gdbjtag.pne.RTVar;

import com.pridefen.debug.gdbjtag.pne.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

@SuppressWarnings("restriction")
public class PErefreshAction extends Action {
    private final RealTimeVariableView fExpressionView;
    /**
     * Starts false, matching the refreshing icon and tooltip set in the constructor.
     */
    private boolean buttonPressed = false;
    private ImageDescriptor icon;
    private ImageDescriptor icon_toggled;
    
    private static final String refresh_enabled = "Expression Values Refreshing";
    private static final String refresh_disabled = "Expression Values Refresh Halted";
  
    public PErefreshAction(RealTimeVariableView expressionView) {
        super();
        fExpressionView = expressionView;
        
        icon = Activator.getImageDescriptor("icons/refreshView.png");
        this.setImageDescriptor(icon);
    
        icon_toggled = Activator.getImageDescriptor("icons/refreshView_toggled.png");
        this.setToolTipText(refresh_enabled);
        this.setEnabled(true);
    }
    
    @Override
    public void run() {
        // Toggle refreshing in the view, then update icon and tooltip to match
        fExpressionView.toggleRefresh();
        
        // buttonPressed still holds the state from before this click: the first run shows the
        // toggled icon with the halted tooltip, the second restores the refreshing ones.
        if (this.buttonPressed) {
            setImageDescriptor(icon);
            this.setToolTipText(refresh_enabled);
        } else {
            setImageDescriptor(icon_toggled);
            this.setToolTipText(refresh_disabled);
        }
        
        buttonPressed = !buttonPressed;
    }
}
