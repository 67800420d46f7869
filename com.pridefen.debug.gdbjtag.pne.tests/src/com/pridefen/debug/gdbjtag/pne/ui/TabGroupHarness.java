package com.pridefen.debug.gdbjtag.pne.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PlatformUI;

/** Test helper: the plug-in's tab group, each tab on a page of a shell in the running workbench. */
class TabGroupHarness implements ILaunchConfigurationDialog {
	static final String TYPE_ID = "com.pridefen.debug.gdbjtag.pne.launchConfigurationType";

	final TabGroupLaunchConfiguration group = new TabGroupLaunchConfiguration();
	final Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());

	TabGroupHarness() {
		shell.setLayout(new FillLayout());
		TabFolder folder = new TabFolder(shell, 0);
		group.createTabs(this, DEBUG_MODE);
		for (ILaunchConfigurationTab tab : group.getTabs()) {
			tab.setLaunchConfigurationDialog(this);
			tab.createControl(folder);
			TabItem item = new TabItem(folder, 0);
			item.setText(tab.getName());
			item.setControl(tab.getControl());
		}
		shell.setSize(900, 900);
		shell.open();
		flush();
	}

	static ILaunchConfigurationWorkingCopy newConfiguration(String name) throws CoreException {
		return DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE_ID).newInstance(null, name);
	}

	@SuppressWarnings("unchecked")
	<T> T tab(Class<T> type) {
		for (ILaunchConfigurationTab tab : group.getTabs()) {
			if (type.isInstance(tab)) {
				return (T) tab;
			}
		}
		throw new IllegalArgumentException(type.getName());
	}

	static void flush() {
		Display display = Display.getCurrent();
		while (display.readAndDispatch()) {
			// handle pending events
		}
	}

	void dispose() {
		group.dispose();
		shell.dispose();
	}

	private static final String DEBUG_MODE = "debug";

	@Override
	public String generateName(String name) {
		return name;
	}

	@Override
	public ILaunchConfigurationTab[] getTabs() {
		return group.getTabs();
	}

	@Override
	public ILaunchConfigurationTab getActiveTab() {
		return null;
	}

	@Override
	public String getMode() {
		return DEBUG_MODE;
	}

	@Override
	public void setActiveTab(ILaunchConfigurationTab tab) {
	}

	@Override
	public void setActiveTab(int index) {
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public void updateButtons() {
	}

	@Override
	public void updateMessage() {
	}

	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws java.lang.reflect.InvocationTargetException, InterruptedException {
		runnable.run(new NullProgressMonitor());
	}
}
