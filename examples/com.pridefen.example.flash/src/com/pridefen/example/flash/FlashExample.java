package com.pridefen.example.flash;

import com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil;
import com.pridefen.debug.gdbjtag.pne.api.PridefenUtil;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/**
 * How another plug-in programs a target's flash through the PrideFen API: it sets up a
 * configuration of the plug-in's type, previews the GDB server's flash command line and runs
 * the server as a flasher, printing each line the server reports.
 */
public class FlashExample {

	/** Programs the ELF file into the device, e.g. run("MK64FN1M0VLL12", "/path/app.elf"). */
	public static boolean run(String device, String elfFile) throws CoreException {
		IPridefenUtil api = new PridefenUtil();
		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.pridefen.debug.gdbjtag.pne.launchConfigurationType")
				.newInstance(null, "flash example");

		if (!api.setPridefenDevice(device, configuration)) {
			System.out.println("Unknown device " + device + "; supported: " + api.getSupportedDeviceNames());
			return false;
		}
		IPridefenUtil.PridefenInterface probe = api.getPridefenInterfaces().get(0);
		System.out.println("Probe: " + api.getGDBInterfaceString(probe));
		api.setInterfaceType(probe, configuration);
		api.setGdbClientPath("gdb-multiarch", configuration);
		api.setSemihosting(new IPridefenUtil.SemihostingConfiguration(), configuration);

		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add("-flashobjectfile=" + elfFile);
		String command = api.previewGDBFlashCommands(configuration, arguments);
		System.out.println("Command: " + command);

		boolean result = api.launchGDBServerFlasher(command, line -> {
			System.out.println("Server: " + line);
			return true;
		});
		System.out.println("Result: " + result);
		return result;
	}
}
