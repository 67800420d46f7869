/*
 * Checks how the workbench sees the launch configuration type: its tab names and order, source
 * lookup, the JTAG device that the defaults select, the matching device contribution, the
 * registered view, and the type's entry in the Debug Configurations dialog. A second test runs the
 * reset command and checks that it only logs its call.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridefen.debug.gdbjtag.pne.JTagDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.gdbjtag.core.jtagdevice.GDBJtagDeviceContribution;
import org.eclipse.cdt.debug.gdbjtag.core.jtagdevice.GDBJtagDeviceContributionFactory;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

/** The configuration type, its tab group, the JTAG device and the view, as the workbench sees them. */
public class LaunchTypeTest {

	@Test
	public void configurationTypeTabGroupDeviceAndView() throws Exception {
		ILaunchConfigurationWorkingCopy wc = TabGroupHarness.newConfiguration("setup");
		TabGroupHarness harness = new TabGroupHarness();
		try {
			// The exact tab names and their order are compared.
			assertArrayEquals(new String[] { "Main", "Debugger", "Startup", "Source", "Common" },
					Arrays.stream(harness.getTabs()).map(ILaunchConfigurationTab::getName).toArray());
			// A full defaults, initialize and apply cycle runs before the configuration is
			// inspected, as a dialog would do.
			harness.group.setDefaults(wc);
			harness.group.initializeFrom(wc);
			harness.group.performApply(wc);
			assertTrue(DebugPlugin.getDefault().getLaunchManager().newSourceLocator(wc.getType().getSourceLocatorId()) instanceof ISourceLookupDirector);
			// The first source container that the type's path computer yields must be the
			// workspace.
			assertTrue(wc.getType().getSourcePathComputer().computeSourceContainers(wc, null)[0] instanceof WorkspaceSourceContainer);
			ILaunchConfiguration saved = wc.doSave();
			// The defaults select this device name, which is then looked up among the registered
			// device contributions below.
			assertEquals("GNU ARM PrideFen Interface", saved.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.jtagDevice", ""));
			saved.delete();
		} finally {
			harness.dispose();
		}
		GDBJtagDeviceContribution device = Arrays.stream(GDBJtagDeviceContributionFactory.getInstance().getGDBJtagDeviceContribution())
				.filter(d -> d.getDeviceName().equals("GNU ARM PrideFen Interface")).findFirst().orElseThrow();
		assertTrue(device.getDevice() instanceof JTagDevice);
		assertNotNull(PlatformUI.getWorkbench().getViewRegistry().find("com.pridefen.debug.gdbjtag.pne.RTVar.RealTimeVariableView"));

		List<String> types = new ArrayList<String>();
		// The callback is registered before the dialog opens, because
		// openLaunchConfigurationDialogOnGroup blocks until the dialog closes. It collects the
		// top-level tree items, which are the configuration types, and closes the shell.
		var failure = TabGroupHarness.whenShellOpens("Debug Configurations", shell -> {
			for (TreeItem item : TabGroupHarness.find(shell, Tree.class).get(0).getItems()) {
				types.add(item.getText());
			}
			shell.close();
		});
		DebugUITools.openLaunchConfigurationDialogOnGroup(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				new StructuredSelection(), "org.eclipse.debug.ui.launchGroup.debug");
		TabGroupHarness.check(failure);
		assertTrue(types.contains("GDB PrideFen Hardware Debugging"), types.toString());
	}

	@Test
	public void theResetCommandOnlyLogsItsCall() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard output is redirected to capture the handler's log line and restored in finally.
		System.setOut(new PrintStream(captured, true));
		try {
			// The command's handler returns null as its result.
			assertNull(PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.pridefen.debug.gdbjtag.pne.commands.reset", null));
		} finally {
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("ButtonResetHandler.execute("), captured.toString());
	}
}
