/*
 * Each test makes a new working copy of the plug-in's launch configuration type, opens the tab
 * group harness and loads the group's defaults into the tabs. Tests reach private widgets by
 * reflection with field, change them as a user would with setText, click and select, then call
 * performApply and read the attributes back from the working copy, or reopen a harness from a
 * saved configuration. Dialogs are driven through whenShellOpens callbacks. The port list test
 * instead points the GDB server path property at a temporary script. The harness is disposed after
 * each test.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.click;
import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.field;
import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.find;
import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.whenShellOpens;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Main, Debugger and Startup tabs in the workbench, against the stand-in GDB server. */
public class TabsTest {

	private TabGroupHarness harness;
	private ILaunchConfigurationWorkingCopy wc;

	@BeforeEach
	public void open() throws Exception {
		wc = TabGroupHarness.newConfiguration("tabs");
		harness = new TabGroupHarness();
		// setDefaults writes the default attributes into the working copy and initializeFrom loads
		// them into the widgets, so every test starts from the defaults shown on screen.
		harness.group.setDefaults(wc);
		harness.group.initializeFrom(wc);
	}

	@AfterEach
	public void close() {
		harness.dispose();
	}

	/**
	 * Modify is sent by hand so the tab's listeners run as on a user's choice, then pending events
	 * are flushed.
	 */
	private static void select(Combo combo, int index) {
		combo.select(index);
		combo.notifyListeners(SWT.Modify, new Event());
		TabGroupHarness.flush();
	}

	/**
	 * The entry array is read anew on each call because its length follows the last generate, down
	 * to 0 after a refused count.
	 */
	private static Text[] elfTexts(TabMain main) throws Exception {
		Object[] entries = field(main, "elfFileEntryArray");
		return Arrays.stream(entries).map(e -> ((TabMain.ElfFileEntry) e).elfText).toArray(Text[]::new);
	}

	/**
	 * Types the count, then clicks the generate button, which is what makes the tab create the
	 * entries.
	 */
	private static void generateElves(TabMain main, String count) throws Exception {
		((Text) field(main, "numberEntriesText")).setText(count);
		click(field(main, "generateElfFieldsButton"));
	}

	@Test
	public void everyTabKeepsItsValuesThroughApplyAndReload() throws Exception {
		TabMain main = harness.tab(TabMain.class);
		((Text) field(main, "fProjText")).setText("");
		((Text) field(main, "fProgText")).setText("/tmp/app.elf");
		generateElves(main, "2");
		elfTexts(main)[0].setText("/tmp/first.elf");
		elfTexts(main)[1].setText("/tmp/second.elf");

		TabDebugger debugger = harness.tab(TabDebugger.class);
		// Index 2 is the interface whose frequency is stored under the cyc_usb key checked below.
		select(debugger.interfaceCombo, 2);
		((Text) field(debugger, "freqText")).setText("1234");
		((Text) field(debugger, "serverPortText")).setText("7300");
		((Text) field(debugger, "clientExecutableText")).setText("gdb-multiarch");
		((Text) field(debugger, "clientOtherCommandsText")).setText("set remotetimeout 5");

		TabStartup startup = harness.tab(TabStartup.class);
		((Text) field(startup, "stopAtText")).setText("Reset_Handler");
		// click flips a check box: attach goes from off to on, and the saved false for telnet
		// shows that box was on before.
		click(field(startup, "attachButton"));
		((Text) field(startup, "runCommandsText")).setText("info registers");
		click(field(startup, "telnetButton"));
		((Text) field(field(startup, "image"), "offsetText")).setText("8000");

		harness.group.performApply(wc);
		// doSave stores the working copy and returns the saved configuration; the port comes back
		// as the integer 7300 though it was typed as text.
		ILaunchConfiguration saved = wc.doSave();
		assertEquals(List.of("/tmp/first.elf", "/tmp/second.elf"), saved.getAttribute("com.pridefen.debug.gdbjtag.pne.ELVES", List.of()));
		assertEquals("/tmp/app.elf", saved.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", ""));
		assertEquals("1234", saved.getAttribute("com.pridefen.debug.gdbjtag.pne.cyc_usb.SHIFT_FREQ", ""));
		assertEquals(7300, saved.getAttribute("com.pridefen.debug.gdbjtag.pne.serverPortNumber", 0));
		assertEquals("gdb-multiarch", saved.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", ""));
		assertTrue(saved.getAttribute("com.pridefen.debug.gdbjtag.pne.attachToRunning", false));
		assertFalse(saved.getAttribute("com.pridefen.debug.gdbjtag.pne.enableSemihostingIoclientTelnet", true));
		assertEquals("8000", saved.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.imageOffset", ""));

		harness.dispose();
		// A new harness filled only from the saved configuration, without setDefaults, shows each
		// value comes back from storage rather than from the defaults.
		harness = new TabGroupHarness();
		harness.group.initializeFrom(saved);
		main = harness.tab(TabMain.class);
		assertEquals("/tmp/app.elf", ((Text) field(main, "fProgText")).getText());
		assertEquals("/tmp/second.elf", elfTexts(main)[1].getText());
		debugger = harness.tab(TabDebugger.class);
		assertEquals(2, debugger.interfaceCombo.getSelectionIndex());
		assertEquals("1234", ((Text) field(debugger, "freqText")).getText());
		assertEquals("7300", ((Text) field(debugger, "serverPortText")).getText());
		assertEquals("set remotetimeout 5", ((Text) field(debugger, "clientOtherCommandsText")).getText());
		startup = harness.tab(TabStartup.class);
		assertEquals("Reset_Handler", ((Text) field(startup, "stopAtText")).getText());
		assertTrue(((Button) field(startup, "attachButton")).getSelection());
		assertEquals("info registers", ((Text) field(startup, "runCommandsText")).getText());
		assertFalse(((Button) field(startup, "telnetButton")).getSelection());
		assertEquals("8000", ((Text) field(field(startup, "image"), "offsetText")).getText());
		saved.delete();
	}

	@Test
	public void moreThanSixteenAdditionalElvesAreRefused() throws Exception {
		TabMain main = harness.tab(TabMain.class);
		generateElves(main, "3");
		assertEquals(3, elfTexts(main).length);
		// A positive height shows the third entry was laid out, not only created.
		assertTrue(elfTexts(main)[2].getSize().y > 0);
		// Seventeen is over the limit of sixteen, so the entries are cleared, the count is reset
		// to 16 and the error label is set.
		generateElves(main, "17");
		assertEquals(0, elfTexts(main).length);
		assertEquals("16", ((Text) field(main, "numberEntriesText")).getText());
		assertEquals("You must select 16 ELF entries or less", ((Label) field(main, "errorLabel")).getText());
		// The stored count is 0, following the entries shown rather than the 16 in the count
		// field.
		harness.group.performApply(wc);
		assertEquals(0, wc.getAttribute("com.pridefen.debug.gdbjtag.pne.NUMBER_ELVES", -1));
	}

	@Test
	public void aDeviceChosenFromTheServerListGivesItsCores() throws Exception {
		TabDebugger debugger = harness.tab(TabDebugger.class);
		// Runs inside the Select Device dialog opened by the click below; expandAll makes the
		// third tree level, where the device sits, reachable.
		java.util.concurrent.atomic.AtomicReference<Throwable> failure = whenShellOpens("Select Device", shell -> {
			FilteredTree filtered = find(shell, FilteredTree.class).get(0);
			TreeViewer viewer = filtered.getViewer();
			viewer.expandAll();
			Tree tree = viewer.getTree();
			TreeItem device = Arrays.stream(tree.getItems()).flatMap(v -> Arrays.stream(v.getItems()))
					.flatMap(f -> Arrays.stream(f.getItems())).filter(d -> d.getText().equals("S32V234M100")).findFirst().orElseThrow();
			tree.setSelection(device);
			// Selection is sent by hand after setSelection so the dialog's listeners see the
			// chosen device before Select is pressed.
			tree.notifyListeners(SWT.Selection, new Event());
			find(shell, Button.class).stream().filter(b -> b.getText().equals("Select")).findFirst().orElseThrow()
					.notifyListeners(SWT.Selection, new Event());
		});
		click(field(debugger, "selectDeviceButton"));
		TabGroupHarness.check(failure);
		assertEquals("S32V234M100", ((Label) field(debugger, "deviceLabel")).getText());
		assertArrayEquals(new String[] { "Cortex-M4", "Cortex-A53 core 0", "Cortex-A53 core 1", "Cortex-A53 core 2" },
				((Combo) field(debugger, "selectCoreCombo")).getItems());
		assertTrue(((ControlDecoration) field(debugger, "serverPortTip")).isVisible());
		((Combo) field(debugger, "selectCoreCombo")).select(2);
		// Index 2 chosen above is stored as core number 3, so the stored number is the index plus
		// one; the stored device name carries two underscore-joined prefixes before the label's
		// text.
		harness.group.performApply(wc);
		assertEquals("NXP_S32Vxxx_S32V234M100", wc.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", ""));
		assertEquals(3, wc.getAttribute("com.pridefen.debug.gdbjtag.pne.selectedCoreNumber", 0));
	}

	@Test
	public void eachInterfaceKeepsItsOwnSettingsAndPorts() throws Exception {
		TabDebugger debugger = harness.tab(TabDebugger.class);
		// A positive minimum height means the scrolled composite was given a content size to
		// scroll by.
		assertTrue(((ScrolledComposite) debugger.getControl()).getMinHeight() > 0);
		// One frequency field serves every interface, and the tab swaps its text as the interface
		// changes, which the steps below check.
		Text freq = field(debugger, "freqText");
		select(debugger.interfaceCombo, 0);
		assertArrayEquals(new String[] { "USB1 - Multilink Universal (simulated)" }, debugger.probeAddressCombo.getItems());
		freq.setText("1111");
		select(debugger.interfaceCombo, 3);
		assertArrayEquals(new String[] { "127.0.0.1 - Cyclone on loopback (simulated)" }, debugger.probeAddressCombo.getItems());
		click(debugger.specifyIPButton);
		debugger.specifyIPText.setText("127.0.0.2");
		freq.setText("3333");
		// Going back to index 0 restores 1111 and clears the IP check box; index 3 then gets back
		// 3333 and its own address.
		select(debugger.interfaceCombo, 0);
		assertEquals("1111", freq.getText());
		assertFalse(debugger.specifyIPButton.getSelection());
		select(debugger.interfaceCombo, 3);
		assertEquals("3333", freq.getText());
		assertEquals("127.0.0.2", debugger.specifyIPText.getText());
		// Apply stores each interface's values under its own key prefix; the port string USB1 is
		// the part before " - " in the combo item.
		harness.group.performApply(wc);
		assertEquals("1111", wc.getAttribute("com.pridefen.debug.gdbjtag.pne.ml.SHIFT_FREQ", ""));
		assertEquals("USB1", wc.getAttribute("com.pridefen.debug.gdbjtag.pne.ml.INTERFACE_PORT_STRING", ""));
		assertEquals("127.0.0.2", wc.getAttribute("com.pridefen.debug.gdbjtag.pne.cyc_eth.CYCLONE_IP", ""));
	}

	@Test
	public void aBlankOrIncompletePortLineIsSkipped() throws Exception {
		Path server = Files.createTempDirectory("server");
		Path console = server.resolve("pegdbserver_console");
		// The script prints a header, an empty line, a line with two colon-separated fields and
		// one with three; only USB2, the trimmed middle field of the three-field line, is expected
		// back.
		Files.writeString(console, "#!/bin/sh\necho -getportlist\necho\necho 'OpenSDA : USB1'\necho 'OpenSDA : USB2 : Board'\n");
		console.toFile().setExecutable(true);
		List<String> ports = new ArrayList<String>();
		// withGdbServerPath makes the tab find the script in the temporary folder and restores the
		// property afterwards.
		TabGroupHarness.withGdbServerPath(server, () -> ports.addAll(TabDebugger.getHardwarePorts().get(6).ports));
		assertEquals(List.of("USB2"), ports);
	}

	@Test
	public void pastedTextOtherThanDigitsStaysOutOfThePortFields() throws Exception {
		TabDebugger debugger = harness.tab(TabDebugger.class);
		for (String name : new String[] { "gdbmiPortText", "serverPortText" }) {
			Text port = field(debugger, name);
			port.setText("7300");
			// Inserting non-digit text leaves the field as it was, and a twelve-digit text is cut
			// to its first five digits, 12345, which is then stored as that integer.
			port.insert("New_configuration");
			assertEquals("7300", port.getText(), name);
			port.setText("123456789012");
			assertEquals("12345", port.getText(), name);
		}
		harness.group.performApply(wc);
		assertEquals(12345, wc.getAttribute("com.pridefen.debug.gdbjtag.pne.gdbmiPortNumber", 0));
	}

	@Test
	public void legacyDeviceNamesAreRewrittenAndAnEmptyClientWarns() throws Exception {
		TabDebugger debugger = harness.tab(TabDebugger.class);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", "Freescale_K6x_K64FN1M0M12");
		ILaunchConfiguration saved = wc.doSave();
		debugger.initializeFrom(saved);
		// The assertion reads the saved configuration after initializeFrom, so the tab itself
		// saved the name back with the old prefix replaced, and the vendor label shows the new
		// one.
		assertEquals("NXP_K6x_K64FN1M0M12", saved.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", ""));
		assertEquals("NXP", ((Label) field(debugger, "vendorLabel")).getText());
		ILaunchConfigurationWorkingCopy bare = saved.getWorkingCopy();
		// A bare device name without prefixes is also expanded to the full stored name, and the
		// core list comes from that device.
		bare.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", "K64FN1M0M12");
		saved = bare.doSave();
		debugger.initializeFrom(saved);
		assertEquals("NXP_K6x_K64FN1M0M12", saved.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", ""));
		assertArrayEquals(new String[] { "Cortex-M4F" }, ((Combo) field(debugger, "selectCoreCombo")).getItems());

		Text client = field(debugger, "clientExecutableText");
		ControlDecoration warning = field(debugger, "clientWarning");
		// An empty client executable shows the warning decoration, and entering a name hides it.
		client.setText("");
		assertTrue(warning.isVisible());
		client.setText("gdb-multiarch");
		assertFalse(warning.isVisible());
		saved.delete();
	}
}
