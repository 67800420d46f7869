/*
 * Runs full debug launches of the sample through the plug-in's launch delegate. It checks the
 * commands each configuration produces in the server's and gdb's console output, found through
 * Launches.output by process label. Failing launches are checked through the CoreException
 * message, which must carry gdb's own text. Each successful launch is ended through terminate,
 * which waits for the launch and asserts that every process ended.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import static com.pridefen.debug.gdbjtag.pne.ui.Launches.launch;
import static com.pridefen.debug.gdbjtag.pne.ui.Launches.output;
import static com.pridefen.debug.gdbjtag.pne.ui.Launches.sampleConfiguration;
import static com.pridefen.debug.gdbjtag.pne.ui.Launches.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.junit.jupiter.api.Test;

/** Debug launches through the plug-in's delegate on the stand-in server with gdb-multiarch. */
public class LaunchTest {

	/**
	 * Label of the server's console process whose output the assertions read.
	 */
	private static final String SERVER = "pegdbserver_console";

	private static void terminate(ILaunch launch) throws Exception {
		launch.terminate();
		waitFor(launch::isTerminated, 30);
		// Terminating the launch must also end every process it started, not just mark the launch
		// terminated.
		for (IProcess process : launch.getProcesses()) {
			assertTrue(process.isTerminated(), process.getLabel());
		}
	}

	@Test
	public void aLaunchPreparesTheTargetAndStopsAtMain() throws Exception {
		ILaunchConfigurationWorkingCopy wc = sampleConfiguration("NXP_K6x_K64FN1M0M12");
		// Memory preservation, trim, partitioning, erase options and unlock are all switched on so
		// one launch shows every preparation command.
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.preserveMemory1", true);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.preserveMemoryFrom1", "1000");
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.preserveMemoryTo1", "1fff");
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.programtrim", true);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.useCustomTrim", true);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.customTrimFrequency", 3300000);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.doPartitioning", true);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.partitionParam", 0x0505);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.eraseOptionsenabled", true);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.eraseCommandParam", "EO");
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.executeUnlockCommand", true);
		ILaunch launch = launch(wc.doSave());
		waitFor(() -> output(launch, SERVER).contains("stopped at breakpoint"), 30);
		String server = output(launch, SERVER);
		assertTrue(server.contains("monitor semihosting 1,51794"), server);
		// Only range 1 is enabled. Its hex bounds 1000 and 1fff are sent in decimal as 4096 and
		// 8191, while ranges 0 and 2 report 0.
		assertTrue(server.contains("monitor preserve0 0\nmonitor preserve1 1 4096 8191\nmonitor preserve2 0"), server);
		// The commands must appear in this order: erase, unlock, trim, partition. The partition
		// value 0x0505 is sent as 1285.
		assertTrue(server.contains("monitor seterasecommand EO\nmonitor setunlockcommand\nmonitor trim 1 3300000\nmonitor partition 1 1285"), server);
		assertTrue(server.contains("write 0x00000000 40 bytes"), server);
		assertTrue(server.contains("monitor selectcore 0"), server);
		assertTrue(server.contains("set breakpoint 0x0000000c\ncore 1 stopped at breakpoint 0x0000000c"), server);
		// gdb must also report the breakpoint hit through its MI stop record, not just the server.
		waitFor(() -> output(launch, "gdb-multiarch").contains("*stopped,reason=\"breakpoint-hit\""), 30);
		terminate(launch);
	}

	@Test
	public void theSelectedCoreConnectsTwoPortsACoreFromTheBase() throws Exception {
		ILaunchConfigurationWorkingCopy wc = sampleConfiguration("NXP_S32Vxxx_S32V234M100");
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.selectedCoreNumber", 3);
		// The base port is read from the working copy's defaults before saving. For selected core
		// 3 the test expects gdb on base + 4.
		int base = wc.getAttribute("com.pridefen.debug.gdbjtag.pne.serverPortNumber", 0);
		ILaunch launch = launch(wc.doSave());
		waitFor(() -> output(launch, SERVER).contains("monitor selectcore 1 3"), 30);
		String server = output(launch, SERVER);
		assertTrue(server.contains("gdb connected to core 3 on port " + (base + 4)), server);
		assertTrue(server.contains("monitor selectcore 1 3"), server);
		terminate(launch);
	}

	@Test
	public void additionalElvesAreLoadedWithMultiloadAndAMissingOneFailsTheLaunch() throws Exception {
		ILaunchConfigurationWorkingCopy wc = sampleConfiguration("NXP_K6x_K64FN1M0M12");
		// The count and the list of extra files are both set.
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.NUMBER_ELVES", 1);
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.ELVES", List.of(new File(Launches.SAMPLE, "sample.elf").getPath()));
		ILaunch launch = launch(wc.doSave());
		waitFor(() -> output(launch, SERVER).contains("monitor endmultiload"), 30);
		String server = output(launch, SERVER);
		// The multiload section must open before the first memory write.
		assertTrue(server.indexOf("monitor startmultiload") < server.indexOf("write 0x00000000"), server);
		terminate(launch);

		String missing = new File(Launches.SAMPLE, "missing.elf").getPath();
		// The same working copy is reused with a missing path. The launch must fail before it
		// starts, naming the file.
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.ELVES", List.of(missing));
		CoreException failure = assertThrows(CoreException.class, () -> launch(wc.doSave()));
		assertTrue(failure.getMessage().contains("The following additional elf file does not exist: " + missing), failure.getMessage());
	}

	@Test
	public void attachingToARunningTargetSkipsTheLoad() throws Exception {
		ILaunchConfigurationWorkingCopy wc = sampleConfiguration("NXP_K6x_K64FN1M0M12");
		wc.setAttribute("com.pridefen.debug.gdbjtag.pne.attachToRunning", true);
		ILaunch launch = launch(wc.doSave());
		waitFor(() -> output(launch, SERVER).contains("stopped at breakpoint"), 30);
		String server = output(launch, SERVER);
		// Attaching tells the server to connect, and no memory write may appear in its output.
		assertTrue(server.contains("config CWDBG.Connect=1"), server);
		assertFalse(server.contains("write 0x"), server);
		terminate(launch);
	}

	@Test
	public void aGdbErrorFailsTheLaunchWithGdbsMessage() throws Exception {
		ILaunchConfigurationWorkingCopy wc = sampleConfiguration("NXP_K6x_K64FN1M0M12");
		// Three independent failures are tested: an unknown symbol for the PC, an unknown client
		// command, and a missing image file. gdb's message must reach the exception in each case.
		wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.setPcRegister", true);
		wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.pcRegister", "no_such_symbol");
		CoreException failure = assertThrows(CoreException.class, () -> launch(wc.doSave()));
		assertTrue(failure.getMessage().contains("No symbol \"no_such_symbol\" in current context."), failure.getMessage());

		ILaunchConfigurationWorkingCopy client = sampleConfiguration("NXP_K6x_K64FN1M0M12");
		client.setAttribute("com.pridefen.debug.gdbjtag.pne.gdbClientOtherCommands", "no-such-command\n");
		failure = assertThrows(CoreException.class, () -> launch(client.doSave()));
		assertTrue(failure.getMessage().contains("Undefined command: \"no-such-command\""), failure.getMessage());

		ILaunchConfigurationWorkingCopy image = sampleConfiguration("NXP_K6x_K64FN1M0M12");
		image.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForImage", false);
		image.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.imageFileName", new File(Launches.SAMPLE, "missing.elf").getPath());
		failure = assertThrows(CoreException.class, () -> launch(image.doSave()));
		assertTrue(failure.getMessage().contains("No such file or directory"), failure.getMessage());
	}
}
