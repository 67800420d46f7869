/*
 * Checks the plug-in's public utility API: device name conversion and the supported device list,
 * setters that write launch attributes, the flash command preview, and running the flasher. Each
 * test that needs a configuration builds its own unsaved working copy pointing at the sample
 * project, so tests share no configuration state.
 */
package com.pridefen.debug.gdbjtag.pne.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.pridefen.debug.gdbjtag.pne.ui.Launches;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.Test;

/** The public API on the stand-in GDB server. */
public class ApiTest {

	private static final String SAMPLE = Launches.SAMPLE;
	/**
	 * JUnit creates a new test instance for each method by default, so each test gets a fresh
	 * utility object.
	 */
	private final PridefenUtil api = new PridefenUtil();

	private static ILaunchConfigurationWorkingCopy configuration() throws Exception {
		// The sample project must exist before the project attribute points at it.
		Launches.sampleProject();
		// The working copy is never saved here. Attributes set on it are read back directly from
		// the copy.
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.pridefen.debug.gdbjtag.pne.launchConfigurationType").newInstance(null, "api");
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "sample");
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "sample.elf");
		return wc;
	}

	@Test
	public void deviceNamesConvertToVendorFamilyDevice() {
		assertEquals("NXP_K6x_K64FN1M0M12", api.convertFreescaleDevice("MK64FN1M0VLL12"));
		// Parts that cannot be converted map to an empty string rather than to null or an
		// exception.
		assertEquals("", api.convertFreescaleDevice("MC56F8345VLD60"));
		assertEquals("", api.convertFreescaleDevice("STM32F407"));
		assertEquals("KL2x", PridefenUtil.getPridefenFamily("KL25Z128M4"));
		assertEquals("Sensors", PridefenUtil.getPridefenFamily("WPR1516"));
		assertEquals(List.of("NXP_K6x_K64FN1M0M12", "NXP_KL2x_KL25Z128M4", "NXP_S32Vxxx_S32V234M100"), api.getSupportedDeviceNames());
	}

	@Test
	public void settersWriteTheConfiguration() throws Exception {
		ILaunchConfigurationWorkingCopy wc = configuration();
		assertTrue(api.setPridefenDevice("MK64FN1M0VLL12", wc));
		// A rejected device returns false and leaves the attribute untouched, as the next line
		// shows.
		assertFalse(api.setPridefenDevice("STM32F407", wc));
		assertEquals("NXP_K6x_K64FN1M0M12", wc.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", ""));
		// Index 3 of the interface list is the OpenSDA entry, so this depends on the list's order.
		IPridefenUtil.PridefenInterface openSda = api.getPridefenInterfaces().get(3);
		assertEquals("-interface=OPENSDA -port=USB1", api.getGDBInterfaceString(openSda));
		api.setInterfaceType(openSda, wc);
		// setInterfaceType stores the interface as a numeric code and the port as a separate
		// string attribute.
		assertEquals(6, wc.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.HARDWARE_INTERFACE", 0));
		assertEquals("USB1", wc.getAttribute("com.pridefen.debug.gdbjtag.pne.sda.INTERFACE_PORT_STRING", ""));
		api.setSemihosting(new IPridefenUtil.SemihostingConfiguration(), wc);
		// Default semihosting writes 51794 as the telnet port. The same number appears later in
		// the server's "monitor semihosting" line.
		assertEquals(51794, wc.getAttribute("com.pridefen.debug.gdbjtag.pne.gdbServerTelnetPortNumber", 0));
		// Both paths are compared in canonical form, because the API may return an equivalent path
		// written differently.
		assertEquals(new File(SAMPLE, "sample.elf").getCanonicalPath(), new File(api.getLaunchConfigurationObjectFileName(wc)).getCanonicalPath());
	}

	@Test
	public void previewNamesTheObjectFileOnceAndNeedsOneWithoutAConfiguration() throws Exception {
		ILaunchConfigurationWorkingCopy wc = configuration();
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", "NXP_K6x_K64FN1M0M12");
		String preview = api.previewGDBFlashCommands(wc, new ArrayList<String>());
		assertTrue(preview.contains("-startserver"), preview);
		assertTrue(preview.contains("-flashobjectfile=" + api.getLaunchConfigurationObjectFileName(wc)), preview);
		assertTrue(preview.endsWith("-quitafterprogramming"), preview);
		String named = api.previewGDBFlashCommands(wc, new ArrayList<String>(List.of("-flashobjectfile=/tmp/other.elf")));
		// split with limit -1 keeps trailing empty pieces, so the number of occurrences is the
		// number of pieces minus one. One occurrence gives 2 pieces, so 1, which shows the
		// configuration's file is not added next to the named one.
		assertEquals(1, named.split("-flashobjectfile=", -1).length - 1, named);
		// Without a configuration there is no object file to name, so the preview is empty even
		// though a device is given.
		assertEquals("", api.previewGDBFlashCommands(null, new ArrayList<String>(List.of("-device=NXP_K6x_K64FN1M0M12"))));
	}

	@Test
	public void theFlasherSucceedsOnlyWhenTheServerRuns() throws Exception {
		List<String> lines = new ArrayList<String>();
		String elf = new File(SAMPLE, "sample.elf").getPath();
		// With a null configuration, the device and the object file come only from the argument
		// list.
		String command = api.previewGDBFlashCommands(null,
				new ArrayList<String>(List.of("-device=NXP_K6x_K64FN1M0M12", "-flashobjectfile=" + elf)));
		assertTrue(api.launchGDBServerFlasher(command, lines::add));
		assertTrue(lines.contains("Programmed 40 bytes at 0x00000000"), lines.toString());
		// A missing object file makes the flasher return false. The same listener keeps collecting
		// lines.
		assertFalse(api.launchGDBServerFlasher(command.replace(elf, elf + ".missing"), lines::add));

		// A listener slower than the server still gets its last lines, and the result.
		List<String> slow = new ArrayList<String>();
		assertTrue(api.launchGDBServerFlasher(command, line -> {
			// Only the first line is delayed by 2000 ms. Each line is recorded through add, whose
			// result is returned.
			if (slow.isEmpty()) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			return slow.add(line);
		}));
		assertEquals("Programming complete, quitting", slow.get(slow.size() - 1));
	}
}
