package com.pridefen.debug.gdbjtag.pne.ui;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * @see ITreeContentProvider
 */
public class DeviceTree implements ITreeContentProvider {

	static public class Node {
		String label;

		Node parent;
		ArrayList<Node> children = new ArrayList<Node>();

		Node() {
		}
	}

	/**
	 * Unlabelled root. Its children are the top level shown by the viewer.
	 */
	Node rootNode;

	public DeviceTree() {
	}

	/**
	 * Builds a three-level tree from device descriptors of the form
	 * head_middle_last.
	 *
	 * @param deviceList the list of device descriptors
	 */
	public void initializeRootNode(ArrayList<String> deviceList) {
		// Replaces any earlier tree, so nodes from a previous call are dropped.
		this.rootNode = new Node();
		
		for (String device : deviceList) {
			// Each descriptor needs at least two underscores, or the indexing below throws. Parts
			// after the third are ignored, and shared prefixes reuse existing nodes.
			String[] vendorFamilyDevice = device.split("_");
			Node family = searchNodes(vendorFamilyDevice[0], this.rootNode);
			Node vendor = searchNodes(vendorFamilyDevice[1], family);
			searchNodes(vendorFamilyDevice[2], vendor);
		}
	}

	/**
	 * @param leaf
	 *            - the device descriptor node that might have an appropriately
	 *            formatted descriptor
	 * @return a String of the form Vendor_Family_Chip, or null if the node
	 *         has fewer than two ancestors
	 */
	public static String constructVendorFamilyDevice(Node leaf) {
		try {
			// For a second-level node the grandparent is the unlabelled root, so the result starts
			// with "null_".
			String result = leaf.parent.parent.label
					+ '_';

			result += leaf.parent.label
					+ '_';

			result += leaf.label;

			return result;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * the normal tree operations
	 */
	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		ArrayList<Node> elements;
		// A null input stands for the root.
		if (inputElement == null) {
			elements = this.rootNode.children;

		} else
			elements = ((Node) inputElement).children;

		Node[] result = elements.toArray(new Node[elements.size()]);

		return result;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return getElements(parentElement);
	}

	@Override
	public Object getParent(Object element) {
		// Top-level nodes return the root, and the root itself returns null.
		return ((Node) element).parent;
	}

	@Override
	public boolean hasChildren(Object element) {
		return isParent(element);
	}

	// helper
	public static boolean isParent(Object element) {
		if (((Node) element).children.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns the child of parent labelled key, creating and attaching it
	 * if it does not exist yet.
	 */
	private Node searchNodes(String key, Node parent) {
		// Labels must match exactly, case included. Children keep insertion order, so they appear
		// in first-seen order.
		for (Object child : parent.children) {
			Node currentKey = (Node) child;
			if (currentKey.label.equals(key)) {
				return currentKey;
			}
		}

		Node temp = new Node();
		temp.label = key;
		temp.parent = parent;

		parent.children.add(temp);
		return temp;
	}

}
