package com.pridefen.debug.gdbjtag.pne.api;

import com.pridefen.debug.gdbjtag.pne.ConfigurationAttributes;

import java.util.ArrayList;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public interface IPridefenUtil
{
	/**
	 * Order matters. getPridefenInterfaces maps the i-th detected hardware group to the i-th
	 * constant, and setInterfaceType stores the ordinal in the launch configuration.
	 */
	public enum interfaceType {
		MULTILINK,
		CYCLONE_SERIAL,
		CYCLONE_USB,
		CYCLONE_ETHERNET,
		TRACELINK_USB,
		TRACELINK_ETHERNET,
		OPENSDA
	};
	// The first part generates strings for and launches the GDB server Flasher.
	public String getLaunchConfigurationObjectFileName(ILaunchConfiguration config);
	public boolean launchGDBServerFlasher(String fullServerLaunchPath, FlashGDBConsoleListener console);
	public String previewGDBFlashCommands(ILaunchConfiguration config, ArrayList<String> userArgs);
		
	//Mutators
	public String convertFreescaleDevice(String freescaleDevice);
	public ArrayList<String> getSupportedDeviceNames();
	public boolean setPridefenDevice(String freescaleDeviceName, ILaunchConfigurationWorkingCopy configuration);
	public boolean setNativePridefenDevice(String pridefenDeviceName, ILaunchConfigurationWorkingCopy configuration);
	public ArrayList<PridefenInterface> getPridefenInterfaces();
	public void setInterfaceType(PridefenInterface selection, ILaunchConfigurationWorkingCopy configuration);
	public String getGDBInterfaceString(PridefenInterface selection);
	public boolean setGdbClientPath(String fullPath, ILaunchConfigurationWorkingCopy configuration);
	public boolean setSemihosting(SemihostingConfiguration settings, ILaunchConfigurationWorkingCopy configuration);
	
	/**
	 * Fields have package access; outside this package, instances come from getPridefenInterfaces.
	 */
	public static class PridefenInterface {
		interfaceType interfaceEnum;
		int port;
		String portString;
		String humanString;
	}
	
	/**
	 * Fields have package access, so outside this package only these defaults can be passed to
	 * setSemihosting.
	 */
	public static class SemihostingConfiguration {
		boolean gdbClientEnabled			= false;
		boolean semihostingEnabled			= true;
		boolean telnetConsoleEnabled		= true;
		boolean telnetEnabled				= true;
		int telnetPort						= ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER_DEFAULT;
	}
}
