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

	/** The tab of this type, shown on top. */
	@SuppressWarnings("unchecked")
	<T> T tab(Class<T> type) {
		for (ILaunchConfigurationTab tab : group.getTabs()) {
			if (type.isInstance(tab)) {
				TabFolder folder = (TabFolder) tab.getControl().getParent();
				for (TabItem item : folder.getItems()) {
					if (item.getControl() == tab.getControl()) {
						folder.setSelection(item);
					}
				}
				flush();
				return (T) tab;
			}
		}
		throw new IllegalArgumentException(type.getName());
	}

	/** A private field of an object, for widgets the tabs keep to themselves. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		Class<?> type = owner.getClass();
		while (true) {
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	/** Sends a selection event, as a click does. */
	static void click(org.eclipse.swt.widgets.Widget widget) {
		if (widget instanceof org.eclipse.swt.widgets.Button && (widget.getStyle() & (org.eclipse.swt.SWT.CHECK | org.eclipse.swt.SWT.RADIO)) != 0) {
			org.eclipse.swt.widgets.Button button = (org.eclipse.swt.widgets.Button) widget;
			button.setSelection(!button.getSelection());
		}
		widget.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		flush();
	}

	/** What a test does while the GDB server folder setting names another folder. */
	interface Action {
		void run() throws Exception;
	}

	/** Runs the action with the GDB server folder setting on the folder, then restores it. */
	static void withGdbServerPath(java.nio.file.Path folder, Action action) throws Exception {
		String previous = System.getProperty(com.pridefen.debug.gdbjtag.pne.Utils.GDB_SERVER_PATH_PROPERTY);
		System.setProperty(com.pridefen.debug.gdbjtag.pne.Utils.GDB_SERVER_PATH_PROPERTY, folder.toString());
		try {
			action.run();
		} finally {
			System.setProperty(com.pridefen.debug.gdbjtag.pne.Utils.GDB_SERVER_PATH_PROPERTY, previous);
		}
	}

	/** What a test does in a dialog that runs its own event loop. */
	interface ShellAction {
		void run(Shell shell) throws Exception;
	}

	/**
	 * Runs the action on the first shell with this title once one opens. A failure closes the
	 * shell and is kept in the result, for the test to rethrow with {@link #check}.
	 */
	static java.util.concurrent.atomic.AtomicReference<Throwable> whenShellOpens(String title, ShellAction action) {
		java.util.concurrent.atomic.AtomicReference<Throwable> failure = new java.util.concurrent.atomic.AtomicReference<Throwable>();
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && shell.isVisible()) {
						try {
							action.run(shell);
						} catch (Throwable t) {
							failure.set(t);
							shell.close();
						}
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		return failure;
	}

	static void check(java.util.concurrent.atomic.AtomicReference<Throwable> failure) throws Exception {
		if (failure.get() instanceof Exception) {
			throw (Exception) failure.get();
		} else if (failure.get() != null) {
			throw (Error) failure.get();
		}
	}

	/** The controls of this type under a composite, depth first. */
	static <T> java.util.List<T> find(org.eclipse.swt.widgets.Composite parent, Class<T> type) {
		java.util.List<T> found = new java.util.ArrayList<T>();
		for (org.eclipse.swt.widgets.Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof org.eclipse.swt.widgets.Composite) {
				found.addAll(find((org.eclipse.swt.widgets.Composite) child, type));
			}
		}
		return found;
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
