/*
 * Labels each tree element with the label field of its DeviceTree.Node, unchanged.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Tree label provider.
 */
public class TreeLabelProvider extends LabelProvider {

	public String getText(Object element) {
		String name = ((DeviceTree.Node) element).label;
		return name;
	}

}
