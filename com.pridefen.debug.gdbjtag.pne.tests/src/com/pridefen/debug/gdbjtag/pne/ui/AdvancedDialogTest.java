/*
 * Drives the advanced programming dialog through TabGroupHarness. Each test starts from a fresh
 * configuration with the tab group's defaults and a fixed device, and reload rebuilds the harness
 * so the Debugger tab and its dialog reflect the configuration it is given. The dialog opens when
 * the tab's advancedOptions button is clicked. Work inside it happens in whenShellOpens callbacks
 * that run once the dialog's shell appears, and check reports any failure raised there. Values
 * reach the configuration only after performApply.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.check;
import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.click;
import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.field;
import static com.pridefen.debug.gdbjtag.pne.ui.TabGroupHarness.whenShellOpens;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pridefen.debug.gdbjtag.pne.Activator;
import com.pridefen.debug.gdbjtag.pne.Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.ini4j.Wini;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The advanced programming dialog, opened from the Debugger tab for a device of the stand-in server. */
public class AdvancedDialogTest {

	private static final String TITLE = "Advanced Programming Options";
	/**
	 * The support folder under the server installation that holds the algorithm and device files
	 * for the test device's family.
	 */
	private static final String FAMILY = Utils.getGdbServerPath() + "gdi/P&E/supportFiles_ARM/NXP/K6x/";

	private TabGroupHarness harness;
	private ILaunchConfigurationWorkingCopy wc;
	private TabDebugger debugger;
	/**
	 * The dialog is read from a private field of the Debugger tab. reload builds a new tab, so it
	 * must be read again after every reload.
	 */
	private AdvancedProgrammingDialog dialog;

	@BeforeEach
	public void open() throws Exception {
		wc = TabGroupHarness.newConfiguration("advanced");
		new TabGroupHarness().group.setDefaults(wc);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", "NXP_K6x_K64FN1M0M12");
		reload(wc);
	}

	private void reload(ILaunchConfiguration configuration) throws Exception {
		// The previous harness is disposed first so its shells do not pile up across reloads.
		if (harness != null) {
			harness.dispose();
		}
		harness = new TabGroupHarness();
		harness.group.initializeFrom(configuration);
		debugger = harness.tab(TabDebugger.class);
		dialog = field(debugger, "advancedDialog");
	}

	private static Button button(org.eclipse.swt.widgets.Shell shell, String label) {
		// Returns the first button whose label matches exactly. orElseThrow fails inside the
		// callback when no such button exists.
		return TabGroupHarness.find(shell, Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().orElseThrow();
	}

	@AfterEach
	public void close() {
		harness.dispose();
	}

	@Test
	public void eraseOptionsComeFromTheRunningAlgorithmsCommandTable() {
		AlgorithmParser running = new AlgorithmParser();
		// The running algorithm file yields a command table, which is compared byte for byte as
		// read.
		running.parseSRecords(new File(FAMILY + "nxp_k64_pflash.arp"));
		assertTrue(running.isRunningAlgorithm());
		assertArrayEquals(new byte[] { 0x1f, 0x09, 0x22 }, running.getCommandTable());
		AlgorithmParser plain = new AlgorithmParser();
		plain.parseSRecords(new File(FAMILY + "nxp_k64_pflash_dflash.arp"));
		assertFalse(plain.isRunningAlgorithm());
	}

	@Test
	public void theDialogOpensWithItsOkButtonForEveryDevice() throws Exception {
		List<String> opened = new ArrayList<String>();
		// Each device is stored, reloaded, and its dialog opened and cancelled. The OK lookup in
		// the callback throws if the button is missing.
		for (String device : Utils.getAvailableDevices()) {
			wc.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", device);
			reload(wc);
			var failure = whenShellOpens(TITLE, shell -> {
				button(shell, IDialogConstants.OK_LABEL);
				opened.add(device);
				click(button(shell, IDialogConstants.CANCEL_LABEL));
			});
			click(field(debugger, "advancedOptions"));
			check(failure);
		}
		// Equality with the device list, in order, shows the dialog opened exactly once for each
		// device.
		assertEquals(Utils.getAvailableDevices(), opened);
	}

	private void openAndPressOk(List<Boolean> enabled) throws Exception {
		var failure = whenShellOpens(TITLE, shell -> {
			// The trim and partition buttons' enabled states are recorded before OK is pressed.
			enabled.add(dialog.programTrimButton.getEnabled());
			enabled.add(dialog.enablePartitionButton.getEnabled());
			click(button(shell, IDialogConstants.OK_LABEL));
		});
		click(field(debugger, "advancedOptions"));
		check(failure);
	}

	@Test
	public void anUnreadableOrIncompleteDeviceFileKeepsTheStoredOptions() throws Exception {
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.algorithmIndex", 1);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.programtrim", true);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.customTrimFrequency", 3300000);
		reload(wc);
		List<Boolean> enabled = new ArrayList<Boolean>();
		// An empty temporary directory as server path leaves the device files unreadable. Pressing
		// OK must still keep algorithm index 1, trim on and frequency 3300000.
		TabGroupHarness.withGdbServerPath(Files.createTempDirectory("noserver"), () -> openAndPressOk(enabled));
		harness.group.performApply(wc);
		assertEquals(1, wc.getAttribute("com.pridefen.debug.gdbjtag.pne.algorithmIndex", 0));
		assertTrue(wc.getAttribute("com.pridefen.debug.gdbjtag.pne.programtrim", false));
		assertEquals(3300000, wc.getAttribute("com.pridefen.debug.gdbjtag.pne.customTrimFrequency", 0));

		Path server = Files.createTempDirectory("server");
		Path family = Files.createDirectories(server.resolve("gdi/P&E/supportFiles_ARM/NXP/K6x"));
		// The copied device file drops every trim_ and partition_ line. With that incomplete file,
		// both buttons open disabled.
		Files.write(family.resolve("K64FN1M0M12.DDF"), Files.readAllLines(Path.of(FAMILY, "K64FN1M0M12.DDF")).stream()
				.filter(line -> !line.matches("(trim|partition)_.*")).collect(Collectors.toList()));
		enabled.clear();
		TabGroupHarness.withGdbServerPath(server, () -> openAndPressOk(enabled));
		assertEquals(List.of(false, false), enabled);
	}

	@Test
	public void theEraseCommandFollowsTheListShown() throws Exception {
		// Stored index 5 lies beyond the list shown. After OK and apply, the index becomes 0 and
		// the erase parameter becomes "EO", the first entry.
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.eraseOptionIndex", 5);
		reload(wc);
		openAndPressOk(new ArrayList<Boolean>());
		harness.group.performApply(wc);
		assertEquals(0, wc.getAttribute("com.pridefen.debug.gdbjtag.pne.eraseOptionIndex", -1));
		assertEquals("EO", wc.getAttribute("com.pridefen.debug.gdbjtag.pne.eraseCommandParam", ""));

		reload(wc);
		var failure = whenShellOpens(TITLE, shell -> {
			// Switching to the alternative algorithm changes the erase list, so the same first
			// entry now yields "EM".
			click(dialog.alternativeAlgorithmButton);
			click(button(shell, IDialogConstants.OK_LABEL));
		});
		click(field(debugger, "advancedOptions"));
		check(failure);
		harness.group.performApply(wc);
		assertEquals("EM", wc.getAttribute("com.pridefen.debug.gdbjtag.pne.eraseCommandParam", ""));
	}

	@Test
	public void eachInvalidValueBlocksOk() throws Exception {
		List<Boolean> okEnabled = new ArrayList<Boolean>();
		// The trace of expected OK states is: open true; trim "1" false; "32768" true; partition
		// "505" false; "1F05" false; "0505" true; range 2000 to 1FFF (from above to) false; from
		// changed to 1000 true.
		var failure = whenShellOpens(TITLE, shell -> {
			Button ok = button(shell, IDialogConstants.OK_LABEL);
			okEnabled.add(ok.isEnabled());
			click(dialog.programTrimButton);
			click(dialog.customTrimButton);
			dialog.customTrimText.setText("1");
			okEnabled.add(ok.isEnabled());
			dialog.customTrimText.setText("32768");
			okEnabled.add(ok.isEnabled());
			click(dialog.enablePartitionButton);
			dialog.partitionParameterText.setText("505");
			okEnabled.add(ok.isEnabled());
			dialog.partitionParameterText.setText("1F05");
			okEnabled.add(ok.isEnabled());
			dialog.partitionParameterText.setText("0505");
			okEnabled.add(ok.isEnabled());
			AdvancedProgrammingDialog.MemoryRange range = dialog.preserveRangeArray[0];
			click(range.preserveRangeButton);
			range.fromText.setText("2000");
			range.toText.setText("1FFF");
			okEnabled.add(ok.isEnabled());
			range.fromText.setText("1000");
			okEnabled.add(ok.isEnabled());
			click(button(shell, IDialogConstants.CANCEL_LABEL));
		});
		click(field(debugger, "advancedOptions"));
		check(failure);
		assertEquals(List.of(true, false, true, false, false, true, false, true), okEnabled);
	}

	@Test
	public void valuesReachTheConfigurationConfigIniAndTheReopenedDialog() throws Exception {
		String script = FAMILY + "K64FN1M0M12.DDF";
		click(field(debugger, "swdButton"));
		var failure = whenShellOpens(TITLE, shell -> {
			// This device offers three erase options.
			assertEquals(3, dialog.eraseOptionSelectCombo.getItemCount());
			dialog.algorithmSelectCombo.select(1);
			click(dialog.useDaisyChainButton);
			dialog.jtagTapNumberText.setText("2");
			dialog.jtagPreIrNumberText.setText("5");
			click(dialog.macScriptButton);
			dialog.macScriptText.setText(script);
			AdvancedProgrammingDialog.MemoryRange range = dialog.preserveRangeArray[1];
			click(range.preserveRangeButton);
			range.fromText.setText("1000");
			range.toText.setText("1FFF");
			click(dialog.programTrimButton);
			click(dialog.customTrimButton);
			// Typed 33000 is stored as 3300000, as the assertion below shows, a factor of 100.
			dialog.customTrimText.setText("33000");
			click(dialog.enablePartitionButton);
			dialog.partitionParameterText.setText("0505");
			dialog.eraseOptionSelectCombo.select(2);
			click(button(shell, IDialogConstants.OK_LABEL));
		});
		click(field(debugger, "advancedOptions"));
		check(failure);
		harness.group.performApply(wc);
		ILaunchConfiguration saved = wc.doSave();
		assertEquals(1, saved.getAttribute("com.pridefen.debug.gdbjtag.pne.algorithmIndex", 0));
		// The hex end of the range is stored in lowercase: "1FFF" becomes "1fff".
		assertEquals("1fff", saved.getAttribute("com.pridefen.debug.gdbjtag.pne.preserveMemoryTo1", ""));
		assertEquals(3300000, saved.getAttribute("com.pridefen.debug.gdbjtag.pne.customTrimFrequency", 0));
		// The four-digit hex text "0505" is stored as the integer 0x0505, which is 1285.
		assertEquals(0x0505, saved.getAttribute("com.pridefen.debug.gdbjtag.pne.partitionParam", 0));
		assertEquals("EO", saved.getAttribute("com.pridefen.debug.gdbjtag.pne.eraseCommandParam", ""));
		assertTrue(saved.getAttribute("com.pridefen.debug.gdbjtag.pne.executeUnlockCommand", false));

		assertTrue(Arrays.asList(TabDebugger.getGdbServerCommandLineArray(saved)).contains("-usejtag"));
		// The dialog also writes the daisy chain, tap number, pre-IR bits, algorithm index and
		// extra script into config.ini under the plug-in's state location.
		Wini ini = new Wini(new File(Activator.getDefault().getStateLocation().toFile(), "config.ini"));
		assertEquals("1", ini.get("STARTUP", "jtag_use_daisy_chain"));
		assertEquals("2", ini.get("STARTUP", "jtag_tap_num"));
		assertEquals("5", ini.get("STARTUP", "jtag_numbits_pre_ir"));
		assertEquals("1", ini.get("PEDEBUG", "CURRENT_ALGORITHM_INDEX"));
		assertEquals(script, ini.get("SCRIPTFILE", "EXTRA_USER_SCRIPTFILE1"));

		// Reopening from the saved configuration must show the same values. The partition comes
		// back as four hex digits, "0505".
		reload(saved);
		List<String> shown = new ArrayList<String>();
		failure = whenShellOpens(TITLE, shell -> {
			shown.add(Integer.toString(dialog.algorithmSelectCombo.getSelectionIndex()));
			shown.add(dialog.jtagTapNumberText.getText());
			shown.add(dialog.preserveRangeArray[1].fromText.getText());
			shown.add(dialog.partitionParameterText.getText());
			click(button(shell, IDialogConstants.CANCEL_LABEL));
		});
		click(field(debugger, "advancedOptions"));
		check(failure);
		assertEquals(List.of("1", "2", "1000", "0505"), shown);
		// The saved configuration is deleted so it does not remain for other tests.
		saved.delete();
	}
}
