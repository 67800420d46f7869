package com.pridefen.debug.gdbjtag.pne.RTVar;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.internal.ui.views.expression.ExpressionView;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Extends the Expression view to make it update while the target is running.
 */
public class RealTimeVariableView extends ExpressionView {
	private PErefreshAction fRefreshAction;
	/**
	 * Checked on every timer tick; when false the timer keeps running but refreshTree does
	 * nothing.
	 */
	private Boolean enableRefresh = true;
	private Timer refreshTask;
	
	/**
	 * Created on the default display and shared by every instance of the view.
	 */
	private static final Color WHITE_COLOR = new Color(null, 255, 255, 255);
	private static final Color GREY_COLOR = new Color(null, 211, 211, 211);
	private IPErefreshService refreshService = null;
	
	/**
	 * Column positions used by itemIsPointee and refreshTree. These defaults hold until
	 * refreshTree finds the headers by title.
	 */
	private int expressionColumnInt = 1;
	private int typeColumnInt = 2;
	private int valueColumnInt = 3;
	private int addressColumnInt = 4;
	
	//constructor
	public RealTimeVariableView() {
		// The timer runs on its own thread from construction, firing at once and then every 100
		// ms. Dispose cancels it.
		refreshTask = new Timer();
		refreshTask.schedule(new RefreshWhileRunning(), 0, 100 );
	}
	
	/**
	 * Does nothing when this view becomes hidden.
	 */
	protected void becomesHidden() {
	}
	
	/**
	 * Moves forward by one step when iterating over items in a tree viewer.
	 * 
	 * @param tree the tree through which to iterate
	 * @param item the element in the tree denoting the current forward state
	 * @return the element in the tree after the item which represents the current forward state
	 */
	private TreeItem nextItem(Tree tree, TreeItem item) {
		if (item == null) return null;
		// Pre-order walk over expanded rows only, so children of collapsed items are skipped.
		if (item.getExpanded() && item.getItemCount()>0) return item.getItem(0);
		int index;
		int count;
		TreeItem childItem = item;
		TreeItem parentItem = childItem.getParentItem();
		index = (parentItem == null) ? tree.indexOf(childItem) : parentItem.indexOf(childItem);
		count = (parentItem == null) ? tree.getItemCount() : parentItem.getItemCount();
			
		// At the last child of a level, climb until an ancestor has a next sibling. Returns null
		// after the last row in the tree.
		while(index+1 >= count) {
			if (parentItem == null) {
				return null;
			}
			childItem = parentItem;
			parentItem = childItem.getParentItem();
			index = (parentItem == null) ? tree.indexOf(childItem) : parentItem.indexOf(childItem);
			count = (parentItem == null) ? tree.getItemCount() : parentItem.getItemCount();
		}	
		return (parentItem == null) ? tree.getItem(index+1) : parentItem.getItem(index+1);
	}

	/**
	 * Replaces the whole visible column set with these four in this order, so any other visible
	 * column is hidden. Does nothing while the viewer reports no column list.
	 */
	private void showAddressColumn() {
		String[] currentVisible = getVariablesViewer().getVisibleColumns();
		if (currentVisible != null) {
			List<String> currentVisibleList = Arrays.asList(currentVisible);
			if (!currentVisibleList
					.contains("org.eclipse.cdt.dsf.ui.COLUMN_ID__ADDRESS")) {
				String[] newlyVisible = { 
						"org.eclipse.debug.ui.VARIALBE_COLUMN_PRESENTATION.COL_VAR_NAME",
						"org.eclipse.cdt.dsf.ui.COLUMN_ID__TYPE",
						"org.eclipse.cdt.dsf.ui.COLUMN_ID__VALUE",
						"org.eclipse.cdt.dsf.ui.COLUMN_ID__ADDRESS" };
				getVariablesViewer().setVisibleColumns(newlyVisible);
			}
		}
	}
	
	/**
	 * Also sets refreshService for the given context, and setViewerInput reads it right after
	 * calling this. Types are queried only when the service exists and canRefresh is false.
	 */
	protected void getTypes(Object context) {
		if (context instanceof IDMVMContext) {
			IDMContext dmc = ((IDMVMContext)context).getDMContext();
			String inputSessionID = dmc.getSessionId();
  	      	final DsfServicesTracker tracker =  new DsfServicesTracker(GdbPlugin.getBundleContext(), inputSessionID);
	        refreshService = tracker.getService(IPErefreshService.class);
	        // Only the lookup needs the tracker; the service reference is kept after it is
	        // disposed.
	        tracker.dispose();
	        if (refreshService != null && !refreshService.canRefresh()) {
	        	showAddressColumn();
	        	Tree tree = getVariablesViewer().getTree();
	    		TreeColumn[] treeColumns = tree.getColumns();
	    		int vtypeColumn = -1;
	    		for (int i = 0; i < treeColumns.length; i++) {
	    			if (treeColumns[i].getText().equals("Type")) {
	    				vtypeColumn = i;
	    				break;
	    			}
	    		}
	    		if (vtypeColumn != -1) {
		    		// Starts at the top visible row, so rows scrolled above it are not queried.
		    		// Empty types and array types containing '[' are skipped.
		    		for (TreeItem item = tree.getTopItem(); item != null; item = nextItem(tree, item)) {
		    			String currentType = "";
		    			currentType = item.getText(vtypeColumn);
		    			if (currentType.length() > 0) {
			    			if (!currentType.contains("[")) {
			    				refreshService.queryTypeAndStore(dmc, currentType);
			    			}
		    			}
		    		}
	    		}
	        }
	        
		}
	}
	
	@Override
	public synchronized void viewerUpdatesComplete() {
		super.viewerUpdatesComplete();
		getTypes(getViewer().getInput());
	}
	
	/**
	 * Similar to the overridden method, this method changes the viewer's input to the global debug contexts when necessary for optimization purposes.
	 */
	protected void setViewerInput(Object context) {
		if (context == null) {
			refreshDetailPaneContents();
		}
		Object current = getViewer().getInput();
		// Get Types only when target is halted
		getTypes(context);
		if (current == null && context == null) {
			return;
		} else if (current != null && current.equals(context)) {
			return;
		} else {
			// While the target can be refreshed the input is not replaced, so the tree keeps its
			// rows and only their values update.
			if (context instanceof IDMVMContext && refreshService != null && refreshService.canRefresh()) {
				showViewer();
				updateObjects();	
			} else {
				showViewer();
				getViewer().setInput(context);
				updateObjects();
			}
		}
	}
	
	/**
	 * Toggle refreshes
	 */
	public void toggleRefresh() {
		enableRefresh = !enableRefresh;
	}
	
	/**
	 * Disable refreshes
	 */
	private void disableRefresh() {
		enableRefresh = false;
	}
	
	/**
	 * The timer thread only posts work. refreshTree touches SWT widgets, which must run on the
	 * display thread.
	 */
	class RefreshWhileRunning extends TimerTask {
		@Override
		public void run() {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					refreshTree();	
				}
			});
		}	
	}
	
	/**
	 * True when the expression text has '*' or '->', or any ancestor's type has '*'. For example,
	 * a child under a row typed "int *" counts as a pointee.
	 */
	private boolean itemIsPointee(TreeItem piece) {
		//If the expression contains a * or ->
		String text = piece.getText(expressionColumnInt);
		if ((text.contains("*")) || (text.contains("->"))) {
			return true;
		}
		//If any parent has type that contains a *
		TreeItem parent = piece.getParentItem();
		while (parent != null) {
			String parentText = parent.getText(typeColumnInt);
			if (parentText.contains("*")) {
				return true;
			}
			parent = parent.getParentItem();
		}
		return false;
	}
	
	/**
	 * Updates the values of each item in the Variables View if the input to the tree is a global debug context, then only variables visible in the viewport will be updated.
	 */
	private void refreshTree() {
		if (enableRefresh) {		
			Object input = getVariablesViewer().getInput();
			if (input instanceof IDMVMContext) {
				if (refreshService != null && refreshService.canRefresh()) {
					Tree tree = getVariablesViewer().getTree();
					TreeColumn[] treeColumns = tree.getColumns();
					// Column positions are found by header title on every tick, since columns can
					// be shown, hidden or moved. A hidden column gets -1, which SWT ignores.
					expressionColumnInt = typeColumnInt = valueColumnInt = addressColumnInt = -1;
					for (int i = 0; i < treeColumns.length; i++) {
						if (treeColumns[i].getText().equals("Expression"))
							expressionColumnInt = i;
						if (treeColumns[i].getText().equals("Type"))
							typeColumnInt = i;
						if (treeColumns[i].getText().equals("Value"))
							valueColumnInt = i;
						if (treeColumns[i].getText().equals("Address"))
							addressColumnInt = i;
					}
					Rectangle area = tree.getClientArea();
					// Only rows from the top visible row down to the first one extending past the
					// client area get values. That last, partly visible row is still updated
					// because the check follows updateValue.
					for (TreeItem item = tree.getTopItem(); item != null; item = nextItem(tree, item)) {
						if (itemIsPointee(item)) {
							item.setBackground(expressionColumnInt, GREY_COLOR);
							item.setBackground(typeColumnInt, GREY_COLOR);
							item.setBackground(valueColumnInt, GREY_COLOR);
							item.setBackground(addressColumnInt, GREY_COLOR);
						} else {
							item.setBackground(expressionColumnInt, WHITE_COLOR);
							item.setBackground(typeColumnInt, WHITE_COLOR);
							item.setBackground(valueColumnInt, WHITE_COLOR);
							item.setBackground(addressColumnInt, WHITE_COLOR);
						}
						Rectangle rect = item.getBounds();

						refreshService.updateValue(valueColumnInt, addressColumnInt, typeColumnInt, item);
						
						// the item is outside the client area, stop the loop
						if (rect.y + rect.height > area.y + area.height) 
							break;
					}
				} else {
					//change the tooltip text
					getVariablesViewer().getControl().setToolTipText("");
				}
			}
		}
	}
		
	@Override
	protected void createActions() {
		super.createActions();
		// Must exist before configureToolBar adds it to the toolbar.
		fRefreshAction = new PErefreshAction(this);
		//When the mouse is hovered
		getControl().addListener(SWT.MouseHover, new Listener() {
			public void handleEvent(Event event) {
  	        	final Point point = new Point(event.x, event.y);
  	        	TreeItem mouseItem = getVariablesViewer().getTree().getItem(point);
  	        	// Cleared first so a tooltip from a previous row does not linger.
  	        	getVariablesViewer().getControl().setToolTipText("");
  	        	if (mouseItem != null && refreshService != null && refreshService.canRefresh()) {
  	        		if (itemIsPointee(mouseItem))
  	        		getVariablesViewer().getControl().setToolTipText("Dereferenced pointer values may not be accurate");
  	        	}
  	        }
		});
	
	}
	
	@Override
	public void dispose() {
		// Disabled before cancelling so a refresh already posted with asyncExec does nothing.
		disableRefresh();
		refreshTask.cancel();
		super.dispose();
	}
	
	@Override
	protected void configureToolBar(IToolBarManager tbm) {
	      super.configureToolBar(tbm);
	      tbm.add(fRefreshAction);
	  }	  
}
