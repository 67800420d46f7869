/*
 * Implements the flashing and launch-configuration helpers: it turns device part names into the
 * server's device names, lists detected debug probes, writes probe, device, client and semihosting
 * choices into a launch configuration, and builds and runs a server command that programs flash.
 * The usual flow is previewGDBFlashCommands building one command string, which
 * launchGDBServerFlasher then splits on whitespace, runs and watches until the process exits.
 * convertFreescaleDevice relies on getPridefenFamily, and setPridefenDevice relies on
 * convertFreescaleDevice. The only instance state is the listener field, which each launch
 * overwrites.
 */
package com.pridefen.debug.gdbjtag.pne.api;

import com.pridefen.debug.gdbjtag.pne.Utils;
import com.pridefen.debug.gdbjtag.pne.ui.TabDebugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class PridefenUtil implements IPridefenUtil {
	//If null does not return anything
	private FlashGDBConsoleListener consoleOutput = null;
	
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#convertFreescaleDevice(java.lang.String)
	 */
	@Override
	public String convertFreescaleDevice(String freescaleDevice) {
	    // Group 1 is the core part name and group 2 the trailing digits. For example,
	    // "MKL12AB3XY45" matches with group 1 "KL12AB3" and group 2 "45". The leading "M" and the
	    // letters "XY" are dropped.
	    Pattern p = Pattern.compile("[MPS]([A-Z]+[A\\d]+[A-Z]+\\d+(?:M\\d+)?[AZ]?)[A-Zx]+(\\d+)");
		Matcher m = p.matcher(freescaleDevice);
		String pe_string = "";
		if (m.find()) {
			// The core and trailing digits are joined with 'M', so the example becomes
			// "KL12AB3M45". An input with no match, or with no family, yields "".
			pe_string = m.group(1) + 'M' + m.group(2);
			String family = getPridefenFamily(pe_string);
			if (family.isEmpty())
				return "";
			// Finishes the example as "NXP_KL1x_KL12AB3M45", using the family "KL1x" from
			// getPridefenFamily.
			pe_string =  "NXP_" + family + "_"  + pe_string;
			return pe_string;
		} else {
			return "";
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#getSupportedDeviceNames()
	 */
	@Override
	public ArrayList<String> getSupportedDeviceNames() {
		return Utils.getAvailableDevices();
	}
	
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#setPridefenDevice(java.lang.String, org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public boolean setPridefenDevice(String freescaleDevice, ILaunchConfigurationWorkingCopy config) {
		// The working copy is written only when conversion succeeds. A false return leaves the
		// device attribute unchanged.
		String pe_string = convertFreescaleDevice(freescaleDevice);
		if (pe_string.isEmpty()) {
			return false;
		} else {
			config.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", pe_string);
			return true;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#setNativePridefenDevice(java.lang.String, org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public boolean setNativePridefenDevice(String pridefenDevice, ILaunchConfigurationWorkingCopy config) {
		// No validation is done here, so the name is stored as given and the method always returns
		// true.
		config.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", pridefenDevice);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#getPridefenInterfaces()
	 */
	@Override
	public ArrayList<PridefenInterface> getPridefenInterfaces() {
		ArrayList<TabDebugger.HardwarePorts> detectedHardware = TabDebugger.getHardwarePorts();
		ArrayList<PridefenInterface> result = new ArrayList<PridefenInterface>();
		
		for (int i = 0; i < detectedHardware.size(); i++)
		{
			TabDebugger.HardwarePorts currentIface = detectedHardware.get(i);
			for (int j = 0; j < currentIface.ports.size(); j++)
			{
				PridefenInterface temp = new PridefenInterface();
				// The hardware group's index picks the enum constant, so the i-th group becomes
				// values()[i]. Each port in a group becomes one entry, with its index, its port
				// string and the text shown to the user.
				temp.interfaceEnum = interfaceType.values()[i];
				temp.port = j;
				temp.humanString = currentIface.comboStrings.get(j);
				temp.portString = currentIface.ports.get(j);
				result.add(temp);
			}
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#getGDBInterfaceString(com.pridefen.debug.gdbjtag.pne.api.PridefenUtil.PridefenInterface)
	 */
	@Override
	public String getGDBInterfaceString(PridefenInterface selection) {
		String interfaceString = "";
		// All three CYCLONE constants produce the same flag, and so do both TRACELINK constants.
		// For those constants only portString tells the entries apart.
		switch (selection.interfaceEnum) {
		case MULTILINK:
			interfaceString = "-interface=USBMULTILINK -port=" + selection.portString;
			break;
		case CYCLONE_SERIAL:
			interfaceString = "-interface=CYCLONE -port=" + selection.portString;
			break;
		case CYCLONE_USB:
			interfaceString = "-interface=CYCLONE -port=" + selection.portString;
			break;
		case CYCLONE_ETHERNET:
			interfaceString = "-interface=CYCLONE -port=" + selection.portString;
			break;
		case TRACELINK_USB:
			interfaceString = "-interface=TRACELINK -port=" + selection.portString;
			break;
		case TRACELINK_ETHERNET:
			interfaceString = "-interface=TRACELINK -port=" + selection.portString;
			break;
		case OPENSDA:
			interfaceString = "-interface=OPENSDA -port=" + selection.portString;
			break;
		}
		return interfaceString;
	}	

	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#previewGDBFlashCommands(org.eclipse.debug.core.ILaunchConfiguration, java.util.ArrayList)
	 */
	@Override
	public String previewGDBFlashCommands(ILaunchConfiguration configuration, ArrayList<String> userCommands) {
		ArrayList<String> serverLaunchCommands = null;
		String fullServerLaunchPath = "";
		boolean flashObjectFileFound = false;
		if (userCommands != null) {			
			// The check runs on the list's printed form, so "-flashobjectfile" anywhere inside any
			// user argument counts as found.
			flashObjectFileFound = userCommands.toString().contains("-flashobjectfile");
		} 
		//No launch configuration: the user commands must name the object file.
		if (configuration == null) {
			if (!flashObjectFileFound) { 
				System.err.println("Error: -flashobjectfile not found in GDB parameters");
				return "" ;
			} else {
				serverLaunchCommands = new ArrayList<String>(userCommands); 
				// The server executable is put first so that later steps can take element 0 as the
				// path, before the arguments are joined.
				serverLaunchCommands.add(0,TabDebugger.getGdbServerCommand());					
				serverLaunchCommands.add("-startserver");
				serverLaunchCommands.add("-singlesession");
			}

		} 
		//Build the commands from the launch configuration.
		else {
			// userCommands may be null on this path; then only the configuration's arguments count.
			serverLaunchCommands = new ArrayList<String> (Arrays.asList(TabDebugger.getGdbServerCommandLineArray(configuration) ));
			if (userCommands != null) {
				serverLaunchCommands.addAll(userCommands);
			}
			
			// The object file is added from the configuration only when the user did not give one.
			// This avoids passing the flag twice.
			if (flashObjectFileFound == false) {
				String holdObjectPath = getLaunchConfigurationObjectFileName(configuration);
				serverLaunchCommands.add("-flashobjectfile="+holdObjectPath);	
			}	
		}
		
		// Both paths end with this flag, so the server quits after flashing instead of staying up
		// as a debug server.
		serverLaunchCommands.add("-quitafterprogramming");

		//Separate the server path from the arguments
		String serverPath = serverLaunchCommands.get(0);
		serverLaunchCommands.remove(0);
		//Converts the java array back to a string and removes enclosing brackets.
		String serverLaunchCommandsString = serverLaunchCommands.toString();
		// The list prints as "[a, b, c]". Dropping the first and last characters leaves "a, b, c",
		// and replacing the commas gives "a  b  c" with double spaces. launchGDBServerFlasher
		// splits on runs of whitespace, so the extra spaces disappear there.
		serverLaunchCommandsString = serverLaunchCommandsString.substring(1, serverLaunchCommandsString.length()-1);
	
		//This changes the argument comma delimited parameters to space delimited
		serverLaunchCommandsString = serverLaunchCommandsString.replace(",", " ");
		
		fullServerLaunchPath = serverPath + " " + serverLaunchCommandsString;
		
		// Both replacements are needed to turn every slash into the platform separator. On Windows
		// every '/' becomes '\', and on other systems every '\' becomes '/'.
		fullServerLaunchPath = fullServerLaunchPath.replace("/", File.separator);
		
		fullServerLaunchPath = fullServerLaunchPath.replace("\\", File.separator);

		return fullServerLaunchPath;
	}
	
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#getLaunchConfigurationObjectFileName(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	@Override
	public String getLaunchConfigurationObjectFileName(ILaunchConfiguration configuration) {
		String holdObjectPath = "";
		File objectPath = null;
		try {
			// The path is the project's OS path, a separator, then the program name. With no
			// program name set, the result ends in a separator. A CoreException yields "".
			objectPath = Utils.getProjectOsPath(configuration);
			holdObjectPath = objectPath.toString() + File.separator
					+ configuration.getAttribute(
							"org.eclipse.cdt.launch.PROGRAM_NAME", "");
			holdObjectPath = holdObjectPath.replace("\\", File.separator);
			holdObjectPath = holdObjectPath.replace("/", File.separator);
		} catch (CoreException e) {
			holdObjectPath = "";
		}
		return holdObjectPath;
	}
		 
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#launchGDBServerFlasher(java.lang.String, com.pridefen.debug.gdbjtag.pne.api.FlashGDBConsoleListener)
	 */
	@Override
	public boolean launchGDBServerFlasher(String fullServerLaunchPath, FlashGDBConsoleListener listener) {
		boolean success = false;
		// The listener is kept in the field until the next call replaces it, and null means output
		// is read but not forwarded.
		consoleOutput = listener;

		// An IOException from exec or from reading is reported on stderr, the server is stopped,
		// and the method returns false.
		Process p = null;
		try {
			// The command is split on whitespace, so a path containing spaces becomes several
			// arguments. The server's error stream goes to the IDE's own, so it cannot fill up.
			p = new ProcessBuilder(fullServerLaunchPath.trim().split("\\s+")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			
			BufferedReader reader;
		    String line = "";
		    reader =  new BufferedReader(new InputStreamReader(p.getInputStream()));
			//Read the server output until the process exits

		    while (p.isAlive() || reader.ready())
			{
		    	// readLine blocks until a line or end of stream arrives. The loop stops once the
		    	// process has exited and its buffered lines are read. The listener's return value
		    	// is ignored.
		    	if ((line = reader.readLine()) != null) {
		    	// Once this marker is seen, success stays true for the rest of the run. The result
		    	// reports whether the server ever reached this state, not its exit code.
		    	if (line.contains("All Servers Running"))
		    		{
		    			success = true;
		    		}
		    	//Forward the output to the listener, if one was given
		    	if (consoleOutput != null)
		    		consoleOutput.getBackConsoleString(line);
		    	}
			}
		    
			if (!success) 
				Utils.debugPrint("startGdbServerJob failed");
		    // The process is destroyed after reading ends, whether or not the marker was seen.
		    reader.close();
		    p.destroy();
		} catch (IOException e) {
			System.err.println("A problem detected during FLASH programming by GDB Server. Please check your commandline parameters and make sure another instance of GDB server is not running");
			if (p != null) {
				p.destroy();
			}
		}
		
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#setInterfaceType(com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil.PridefenInterface, org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public void setInterfaceType(PridefenInterface iface, ILaunchConfigurationWorkingCopy config) {
		String attributeHeader = "com.pridefen.debug.gdbjtag.pne";
		String postfix = "";
		// Each constant maps to its own key fragment, so each probe type keeps its own port
		// settings in the configuration.
		switch (iface.interfaceEnum) {
		case MULTILINK:
			postfix = ".ml.";
			break;
		case CYCLONE_SERIAL:
			postfix = ".cyc_ser.";
			break;
		case CYCLONE_USB:
			postfix = ".cyc_usb.";
			break;
		case CYCLONE_ETHERNET:
			postfix = ".cyc_eth.";
			break;
		case TRACELINK_USB:
			postfix = ".trc_usb.";
			break;
		case TRACELINK_ETHERNET:
			postfix = ".trc_eth.";
			break;
		case OPENSDA:
			postfix = ".sda.";
			break;
		}
		attributeHeader += postfix;
		// Keys look like "com.pridefen.debug.gdbjtag.pne.ml.INTERFACE_PORT". The hardware interface
		// is stored as the enum ordinal.
		config.setAttribute(attributeHeader + "INTERFACE_PORT", iface.port);
		config.setAttribute(attributeHeader + "INTERFACE_PORT_STRING", iface.portString);
		config.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.HARDWARE_INTERFACE", iface.interfaceEnum.ordinal());
	}
	
	/*
	 * Sets the GDB client path.
	 */
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#setGdbClientPath(java.lang.String, org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public boolean setGdbClientPath(String path, ILaunchConfigurationWorkingCopy config) {
		// The path is stored as given and the method always returns true.
		config.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", path);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil#setSemihosting(com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil.SemihostingConfiguration, org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	@Override
	public boolean setSemihosting(SemihostingConfiguration settings, ILaunchConfigurationWorkingCopy config) {
		// Each of the five fields goes to its own attribute. Unset fields keep the defaults set in
		// SemihostingConfiguration, such as semihosting on and the GDB client off. The method
		// always returns true.
		config.setAttribute("com.pridefen.debug.gdbjtag.pne.enableSemihosting", settings.semihostingEnabled);
		config.setAttribute("com.pridefen.debug.gdbjtag.pne.enableSemihostingIoclientTelnet", settings.telnetEnabled);
		config.setAttribute("com.pridefen.debug.gdbjtag.pne.enableSemihostingIoclientGdbClient", settings.gdbClientEnabled);
		config.setAttribute("com.pridefen.debug.gdbjtag.pne.gdbServerTelnetPortNumber", settings.telnetPort);
		config.setAttribute("com.pridefen.debug.gdbjtag.pne.doGdbServerAllocateSemihostingConsole" , settings.telnetConsoleEnabled);
		return true;
	}
	
	public static String getPridefenFamily(String deviceName)
	{
		// Names beginning with "WPR" are handled first and never reach the pattern below.
		if (deviceName.startsWith("WPR")) {
			return "Sensors";
		}
		
		// The pattern finds the first "K" followed by an optional "L" and a digit, or followed by
		// one of E, M, S, V, W, anywhere in the name, and then appends "x". For example,
		// "KL12AB3M45" gives "KL1x" and "KA12BC3M45" gives "". An empty result makes
		// convertFreescaleDevice return "".
		Pattern p = Pattern.compile("K(?:L?\\d|[EMSVW])");
		Matcher m = p.matcher(deviceName);
		if (m.find()) {
			String family = m.group();
			return family+"x";
		}
		return "";
	}
}
