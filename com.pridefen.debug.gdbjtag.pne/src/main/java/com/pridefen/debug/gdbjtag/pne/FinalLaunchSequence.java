/*
 * Drives the closing phase of a GDB hardware-debug launch for a probe-backed GDB server: it
 * connects to the remote target, sends client setup and server monitor commands, loads symbols and
 * images, sets the PC and places a stop breakpoint. Each @Execute step is called in an order set
 * by the inherited sequence, gets a RequestMonitor and must complete it exactly once. The steps
 * share the launch attribute map, the services looked up by the initialize steps, and the JTAG
 * device found by stepRetrieveJTAGDevice. Almost every step builds a list of GDB command strings
 * and hands it to queueCommands, which sends the whole list as one CLI command.
 */
package com.pridefen.debug.gdbjtag.pne;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.gdbjtag.core.GDBJtagDSFFinalLaunchSequence;
import org.eclipse.cdt.debug.gdbjtag.core.Messages;
import org.eclipse.cdt.debug.gdbjtag.core.jtagdevice.GDBJtagDeviceContribution;
import org.eclipse.cdt.debug.gdbjtag.core.jtagdevice.GDBJtagDeviceContributionFactory;
import org.eclipse.cdt.debug.gdbjtag.core.jtagdevice.IGDBJtagDevice;
import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence.Execute;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;

/**
 *
 * Jtag specific final launch sequence to download code and prepare to run
 *
 */

public class FinalLaunchSequence extends GDBJtagDSFFinalLaunchSequence {
	// launch configuration attributes
	private Map<String, Object> fAttributes;

	// debug session associated with this final launch sequence
	private DsfSession fSession;

	// service tracker
	private DsfServicesTracker fTracker;

	// GDB backend service used for GDB server
	private IGDBBackend fGDBBackend;

	// control service used for commands
	private IGDBControl fCommandControl;

	// Process service used for resuming, suspending processes
	private IMIProcesses fProcService;

	// GDB jtag device used for connecting, loading symbols and loading images
	private IGDBJtagDevice fGdbJtagDevice;

  /**
   * Only the session and attribute map are kept here; the service tracker, services and JTAG
   * device stay null until the initialize and retrieve steps run, so any step that uses them must
   * come after those steps.
   */
  public FinalLaunchSequence(DsfSession session, Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		super(session, attributes, rm);
		fAttributes = attributes;
    fSession = session;
	}

	/**
	 * Queue commands from a collection and invoke rm when all complete
	 *
	 * @param commands
	 * @param rm
	 */
	private void queueCommands(List<String> commands, RequestMonitor rm) {
		// A non-empty list is joined by Utils.composeCommandWithLf into a single CLICommand, so rm
		// completes once for the whole batch, and a GDB error on any line fails rm. An empty list
		// completes rm at once and sends nothing.
		if (!commands.isEmpty()) {
			fCommandControl.queueCommand(
				new CLICommand<MIInfo>(fCommandControl.getContext(), Utils.composeCommandWithLf(commands)),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm)
			);
		}
		else {
			rm.done();
		}
	}

	/**
	 * Looks up the backend, control and process services for this session before the inherited
	 * initialization runs. The first service that cannot be found sets an error status, completes
	 * the monitor and returns, so the superclass step is skipped.
	 */
	@Override
	@Execute
	public void stepInitializeFinalLaunchSequence(RequestMonitor requestMonitor) {
		// Get a service tracker for the appropriate session
		this.fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), this.fSession.getId());

		// Obtain GDBBackend service
		this.fGDBBackend = this.fTracker.getService(IGDBBackend.class);
		// Each missing-service branch must return right after done(), because completing a monitor
		// twice or going on with a null service would break later steps.
		if (this.fGDBBackend == null) {
            requestMonitor.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.debug.gdbjtag.core", -1,
            		"Cannot obtain GDBBackend service", null)); //$NON-NLS-1$
            requestMonitor.done();
            return;
	    }

		// Obtain control service
		this.fCommandControl = this.fTracker.getService(IGDBControl.class);
		if (this.fCommandControl == null) {
            requestMonitor.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.debug.gdbjtag.core", -1,
            		"Cannot obtain control service", null)); //$NON-NLS-1$
            requestMonitor.done();
            return;
	    }

		// Create command factory
        fCommandControl.getCommandFactory();

		// Obtain process service
		this.fProcService = this.fTracker.getService(IMIProcesses.class);
		if (this.fProcService == null) {
            requestMonitor.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.debug.gdbjtag.core", -1,
            		"Cannot obtain process service", null)); //$NON-NLS-1$
            requestMonitor.done();
            return;
	    }
		// The superclass step runs only after all three services have been found.
		super.stepInitializeFinalLaunchSequence(requestMonitor);
	}

	/**
	 * Repeats the service lookup of stepInitializeFinalLaunchSequence for the JTAG-specific
	 * initialize step, replacing the tracker and service fields. Here failures go through
	 * rm.done(status) rather than setStatus followed by done.
	 */
	@Override
	@Execute
	public void stepInitializeJTAGFinalLaunchSequence(RequestMonitor rm) {
		// Get a service tracker for the appropriate session
		this.fTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), this.fSession.getId());

		// Obtain GDBBackend service
		this.fGDBBackend = this.fTracker.getService(IGDBBackend.class);
		if (this.fGDBBackend == null) {
			rm.done( new Status(IStatus.ERROR, "org.eclipse.cdt.debug.gdbjtag.core", -1,
							"Cannot obtain GDBBackend service", null)); //$NON-NLS-1$
			return;
		}

		// Obtain control service
		this.fCommandControl = this.fTracker.getService(IGDBControl.class);
		if (this.fCommandControl == null) {
            rm.done(new Status(IStatus.ERROR, "org.eclipse.cdt.debug.gdbjtag.core", -1,
            		"Cannot obtain control service", null)); //$NON-NLS-1$
            return;
	    }

		// Obtain process service
		this.fProcService = this.fTracker.getService(IMIProcesses.class);
		if (this.fProcService == null) {
            rm.done(new Status(IStatus.ERROR, "org.eclipse.cdt.debug.gdbjtag.core", -1,
            		"Cannot obtain process service", null)); //$NON-NLS-1$
            return;
	    }
		// Delegates only once every service has been found.
		super.stepInitializeJTAGFinalLaunchSequence(rm);
	}
	/**
	 * The first step in the final launch sequence.  Connect to the remote target, if necessary.
	 */
	@Execute
	public void stepConnectToTarget(RequestMonitor rm) {
		// Issue commands for connecting to the remote target
		List<String> commands = new ArrayList<String>();
		// Needs fGdbJtagDevice, which stepRetrieveJTAGDevice sets, to build the connect commands.
		// When useRemoteTarget is false the list stays empty and queueCommands completes rm
		// without sending anything.
		if (CDebugUtils.getAttribute(
				getAttributes(),
				"org.eclipse.cdt.debug.gdbjtag.core.useRemoteTarget",
				true)) {

			//we are connecting to P&E Server
			//multicore runners use two port per core
			String ipAddress = CDebugUtils.getAttribute(
					fAttributes,
					"org.eclipse.cdt.debug.gdbjtag.core.ipAddress",
					"unspecified-ip-address");
			int portNum = CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.serverPortNumber",
					ConfigurationAttributes.ATTR_SERVER_PORT_NUMBER_DEFAULT);
			int coreNum = CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.selectedCoreNumber",
					1);
			// Each core after the first moves the port up by two. For a base port of 1000: core 1
			// gives 1000, core 2 gives 1002 and core 3 gives 1004.
			portNum = portNum + ((coreNum - 1) * 2);
			// The device adds its own connect command(s) for this address and port to the list.
			fGdbJtagDevice.doRemote(ipAddress, portNum, commands);
		}

		queueCommands(commands, rm);

	}

	/**
	 * commandsRm is a child of requestMonitor. On success it starts the inherited init-file step,
	 * and on failure its error reaches requestMonitor through the parent link, so the inherited
	 * step never runs.
	 */
	@Override
	@Execute
	/**
	 * Runs the additional gdb client commands from the launch configuration,
	 * then the inherited init file step.
	 */
	public void stepSourceGDBInitFile(final RequestMonitor requestMonitor) {
		// The inherited step starts once the additional commands have completed.
		RequestMonitor commandsRm = new RequestMonitor(getExecutor(), requestMonitor) {
			@Override
			protected void handleSuccess() {
				FinalLaunchSequence.super.stepSourceGDBInitFile(requestMonitor);
			}
		};
		try {
			List<String> commandsList = new ArrayList<String>();

			// Write additional initialization commands
			String otherInits = CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.gdbClientOtherCommands",
					"set mem inaccessible-by-default off\nset tcp auto-retry on\nset tcp connect-timeout 240\nset remotetimeout 60\n");
			// Eclipse string variables in the command text are expanded first. An undefined
			// variable throws CoreException, which fails the step with "Cannot run other gdb
			// client commands".
			otherInits = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(otherInits);
			if (otherInits.length() > 0) {
				// Splits on LF or CRLF, so "set tcp auto-retry on\r\nset remotetimeout 60\n" gives
				// two commands. Lines are trimmed and blank lines dropped, so an empty attribute
				// or one holding only blank lines ends up on the else branch.
				String[] commandsStr = otherInits.split("\\r?\\n"); //$NON-NLS-1$
				for (String line : commandsStr) {
					line = line.trim();
					if (line.length() > 0) {
						commandsList.add(line);
					}
				}
			}

			if (commandsList.size() > 0) {
				CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), requestMonitor);
				crm.setDoneCount(commandsList.size());
				// All lines go to GDB as one batch, and completion is reported through commandsRm,
				// not requestMonitor.
				queueCommands(commandsList, commandsRm);
			}
			else {
				// With no extra commands, the inherited step still runs through commandsRm's
				// handleSuccess.
				commandsRm.done();
			}
		}
		catch (CoreException e) {
            requestMonitor.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.debug.gdbjtag.core", -1,
            		"Cannot run other gdb client commands", e)); //$NON-NLS-1$
            requestMonitor.done();
		}
	}

	  /**
	   * Checks whether or not a string directly represents a hexidecimal number.
	   *
	   * @param numberToCheck
	   * @return boolean
	   */
	  private static boolean isHexNumber(String numberToCheck) {
	    // Any string Long.parseLong accepts in base 16 counts as hex, including plain decimal
	    // digits such as "100", and also the empty string fails here and returns false.
	    try {
	      Long.parseLong(numberToCheck, 16);
	      return true;
	    } catch (NumberFormatException e) {
	      return false;
	    }
	  }

	@Execute
	public void stepSetProgramCounter(RequestMonitor rm) {
		// The PC value comes from pcRegister. If that attribute is absent, imageOffset is used
		// instead, and an empty string if neither is set.
		String cmd = "";//$NON-NLS-1$
		if (CDebugUtils.getAttribute(
				getAttributes(),
				"org.eclipse.cdt.debug.gdbjtag.core.setPcRegister",
				false)) {
			// Issue command to set $pc register
			String pc = CDebugUtils.getAttribute(
					getAttributes(),
					"org.eclipse.cdt.debug.gdbjtag.core.pcRegister",
					CDebugUtils.getAttribute(
							getAttributes(),
							"org.eclipse.cdt.debug.gdbjtag.core.imageOffset",
							""));
			List<String> commands = new ArrayList<String>();
			// A hex-parsable value gets a 0x prefix, so "8000" becomes "set $pc=0x8000". Anything
			// else, such as a symbol like "main", is passed through as "set $pc=main" for GDB to
			// evaluate.
			if(isHexNumber(pc)){
				cmd = "set $pc=0x"+pc;//$NON-NLS-1$
			}else{
				cmd = "set $pc="+pc;//$NON-NLS-1$
			}
			commands.add(cmd);
			queueCommands(commands, rm);
		}
		else {
			rm.done();
		}

	}

	@Execute
	public void stepResetBoard(RequestMonitor rm) {
		List<String> commandsList = new ArrayList<String>();
		// When attaching to a running target the register cache is not flushed. The list then
		// stays empty and rm completes without any command being sent.
		final boolean noReset = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.attachToRunning",
				false);
		if (!noReset) {
			commandsList.add("flushreg");
		}

		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		crm.setDoneCount(commandsList.size());
		queueCommands(commandsList, rm);
	}

	@Execute
	public void stepResumeScript(RequestMonitor rm) {
	    // Completes at once without sending anything to GDB.
	    rm.done();
	}


	@Execute
	public void stepUserInitCommands(final RequestMonitor rm) {
		List<String> commandsList = new ArrayList<String>();
		String commandStr = "";//$NON-NLS-1$
		int params = 0;

		// Builds the monitor commands that configure the server before debugging: semihosting,
		// three memory-preservation ranges, erase/unlock options, trim, partitioning and partition
		// preservation, in that order.
		boolean enableSemihosting = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.enableSemihosting",
				true);
		// params is a bit set: bit 0x1 comes from the telnet I/O client option and bit 0x2 from
		// the GDB client option. With only telnet enabled and a port P, the command is "monitor
		// semihosting 1,P"; with both enabled it is "monitor semihosting 3,P".
		if (enableSemihosting){
			if (CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.enableSemihostingIoclientTelnet",
					true))
				params = (params | 0x1);
			if (CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.enableSemihostingIoclientGdbClient",
					false))
				params = (params | 0x2);

			int port = CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.gdbServerTelnetPortNumber",
					ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER_DEFAULT);
			commandStr = "monitor semihosting " + (String.valueOf(params)) + ',' + (String.valueOf(port));//$NON-NLS-1$
			commandsList.add(commandStr);
		}
		// Preservation ranges 0 to 2 always produce a command, so a disabled range is still sent
		// explicitly as "monitor preserveN 0".
		for (int i = 0; i < 3; i++){
			boolean tempBool = CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.preserveMemory" + i,
					false);
			commandStr = "monitor preserve" + i + (tempBool ? " 1 ":" 0");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (tempBool){
				// The From and To attributes are read as hex and written in decimal. From "1000"
				// and To "1FFF" give "monitor preserve0 1 4096 8191". A value that does not parse
				// as hex throws NumberFormatException out of this step.
				long tempLong = Long.parseLong(CDebugUtils.getAttribute(
						fAttributes,
						"com.pridefen.debug.gdbjtag.pne.preserveMemoryFrom" + i,
						"0"), 16);
				commandStr += tempLong + " "; //$NON-NLS-1$
				tempLong = Long.parseLong(CDebugUtils.getAttribute(
						fAttributes,
						"com.pridefen.debug.gdbjtag.pne.preserveMemoryTo" + i,
						"3"), 16);
				commandStr += tempLong;
			}
			commandsList.add(commandStr);
		}

		boolean eraseOptionsEnabled = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.eraseOptionsenabled",
				false);
		if(eraseOptionsEnabled){
			String commandParam = CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.eraseCommandParam",
					"EM");
			// The erase parameter defaults to "EM" and is passed through as it is. The unlock
			// command is only considered when erase options are enabled.
			commandStr = "monitor seterasecommand " + commandParam ; //$NON-NLS-1$
			commandsList.add(commandStr);
			boolean tempBool = CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.executeUnlockCommand",
					false);
			if(tempBool){
				commandStr = "monitor setunlockcommand" ;
				commandsList.add(commandStr);
			}
		}
		boolean tempBool = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.programtrim",
				false);
		// The custom frequency is appended whether or not trim is on: trim off with frequency 5
		// gives "monitor trim 0 5", and trim on gives "monitor trim 1 5".
		commandStr = "monitor trim" + (tempBool ? " 1":" 0");//$NON-NLS-1$ //$NON-NLS-2$
		tempBool = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.useCustomTrim",
				false);
		if(tempBool){
			commandStr += " " + (CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.customTrimFrequency",
					Integer.valueOf(0)));//$NON-NLS-1$
		}
		commandsList.add(commandStr);

		tempBool = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.doPartitioning",
				false);
		// When enabled, the parameter follows the trailing space directly: a parameter of 4 gives
		// "monitor partition 1 4". Disabled, the command is "monitor partition 0".
		commandStr = "monitor partition" + (tempBool ? " 1 ":" 0");//$NON-NLS-1$  //$NON-NLS-2$
		if(tempBool){
			commandStr += (CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.partitionParam",
					Integer.valueOf(0)));
		}
		commandsList.add(commandStr);

		tempBool = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.preservePartioning",
				false);
		commandStr = "monitor preservepartition" + (tempBool ? " 1":" 0");//$NON-NLS-1$ //$NON-NLS-2$
		commandsList.add(commandStr);

		// Issue commands
		if (commandsList.size() > 0) {
			CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
			crm.setDoneCount(commandsList.size());
			// The list always holds at least the preservation, trim, partition and
			// preserve-partition commands, so this branch is always taken and all of them go to
			// GDB as one batch completing rm.
			queueCommands(commandsList, rm);
		}
		else {
			rm.done();
		}
	}

	@Execute
	public void stepUserDebugCommands(RequestMonitor rm) {
		List<String> commandsList = new ArrayList<String>();

		// Both branches of the attach case end in "continue"; doContinue only decides whether
		// "monitor refreshviews" is sent first. Without attaching, doContinue decides whether the
		// target is resumed at all.
		final boolean attach_to_target = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.attachToRunning",
				false);
		if (attach_to_target) {
			
			final boolean force_target_running = CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.doContinue",
					true);
			if(force_target_running) {
		         commandsList.add("continue");                      
			
			} else {
				commandsList.add("monitor refreshviews");           
				commandsList.add("continue");                      
			}
			
		} else {
			// When the target is not attached to, the register cache is flushed first so GDB reads
			// register values fresh from the target.
			commandsList.add("flushreg");                         // flush register cache
			if (CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.doContinue",
					true)) {
				commandsList.add("continue");
			}
		}		

		// Write commands to debug target
		String userCmd = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.otherRunCommands",
				"");
		try {
			// User run commands come after the built-in ones. If processing them throws, the step
			// fails and sends nothing.
			Utils.addMultiLine(userCmd, commandsList);
		} catch (CoreException e) {
			e.printStackTrace();
			rm.done(new Status(IStatus.ERROR, "org.eclipse.cdt.debug.gdbjtag.core", -1,
					"Cannot run user commands", e)); //$NON-NLS-1$
			return;
		}

		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		crm.setDoneCount(commandsList.size());
		// The built-in commands and the user run commands are sent together as one batch, built-in
		// commands first.
		queueCommands(commandsList, rm);
	}

	/**
	 * Return launch configuration attributes for this session
	 */
	protected Map<String, Object> getAttributes() {
		// Returns the same map passed to the constructor, not a copy, so changes made through it
		// affect every step.
		return fAttributes;
	}

	/**
	 * Searches the registered JTAG device contributions for the one whose name equals the
	 * jtagDevice attribute and returns the first match. Returns null when no contribution matches.
	 */
	private IGDBJtagDevice getGDBJtagDevice() {
		IGDBJtagDevice gdbJtagDevice = null;
		String jtagDeviceName = CDebugUtils.getAttribute(
				getAttributes(),
				"org.eclipse.cdt.debug.gdbjtag.core.jtagDevice",
				""); //$NON-NLS-1$

		GDBJtagDeviceContribution[] availableDevices = GDBJtagDeviceContributionFactory
				.getInstance().getGDBJtagDeviceContribution();
		for (GDBJtagDeviceContribution availableDevice : availableDevices) {
			if (jtagDeviceName.equals(availableDevice.getDeviceName())) {
				gdbJtagDevice = availableDevice.getDevice();
				break;
			}
		}
		return gdbJtagDevice;
	}



	@Execute
	@Override
	public void stepRetrieveJTAGDevice(RequestMonitor rm) {
		// A NullPointerException thrown during the lookup is kept as the cause of the "Cannot get
		// Jtag device" status instead of escaping the step.
		Exception exception = null;
		try{
			fGdbJtagDevice = getGDBJtagDevice();
		}catch(NullPointerException e){
			exception = e;
		}
		if (fGdbJtagDevice == null) {
			rm.setStatus(new Status(
					IStatus.ERROR,
					"org.eclipse.cdt.debug.gdbjtag.core",
					-1,
					"Cannot get Jtag device",
					exception));
			rm.done();
		} else {

			// The inherited step runs only once a device has been found, and connect and load
			// steps later use fGdbJtagDevice.
			super.stepRetrieveJTAGDevice(rm);
		}


	}

  @Execute
  public void stepLoadSymbols(RequestMonitor rm) {
    // Completes at once; symbols are loaded in stepLoadImage instead, sharing its counting
    // monitor.
    rm.done();
  }


	@Execute
	public void stepLoadImage(RequestMonitor rm) {
		// The symbols and the image each complete crm once; rm completes after both.
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), rm);
		crm.setDoneCount(2);
		//load symbols for the runner
		try{
			if (CDebugUtils.getAttribute(
					getAttributes(),
					"org.eclipse.cdt.debug.gdbjtag.core.loadSymbols",
					true)) {
				String symbolsFileName = null;
				// The project binary is used only when useProjBinaryForSymbols is present and
				// true; otherwise the symbolsFileName attribute is used, with variables expanded.
				// An empty name, or a backend without a program path, fails rm with the "no image
				// file" message.
				if (getAttributes().containsKey("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForSymbols")
						&& CDebugUtils.getAttribute(
								getAttributes(),
								"org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForSymbols",
								true)) {
					IPath programFile = fGDBBackend.getProgramPath();
					if (programFile != null) {
						symbolsFileName = programFile.toOSString();
					}
				}
				else {
					symbolsFileName = CDebugUtils.getAttribute(
							getAttributes(),
							"org.eclipse.cdt.debug.gdbjtag.core.symbolsFileName",
							""); //$NON-NLS-1$
					if (symbolsFileName.length() > 0) {
						symbolsFileName = VariablesPlugin.getDefault().
								getStringVariableManager().performStringSubstitution(symbolsFileName);
					}
					else {
						symbolsFileName = null;
					}
				}

				if (symbolsFileName == null) {
					rm.setStatus(
							new Status(
									IStatus.ERROR,
									"org.eclipse.cdt.debug.gdbjtag.core",
									-1,
									Messages.getString("GDBJtagDebugger.err_no_img_file"), //$NON-NLS-1$
									null));
					rm.done();
					return;
				}
				// Backslashes are doubled so GDB's command parser keeps them: C:\work\app.elf
				// becomes C:\\work\\app.elf.
				symbolsFileName = symbolsFileName.replace("\\", "\\\\");

				String symbolsOffset = CDebugUtils.getAttribute(
						getAttributes(),
						"org.eclipse.cdt.debug.gdbjtag.core.symbolsOffset",
						""); //$NON-NLS-1$
				if (symbolsOffset.length() > 0) {
					// A configured offset "100" becomes "0x100"; when no offset is set it stays
					// empty and is passed to the device as it is.
					symbolsOffset = 	"0x" + symbolsOffset; //$NON-NLS-1$
				}

				List<String> commands = new ArrayList<String>();
				fGdbJtagDevice.doLoadSymbol(symbolsFileName, symbolsOffset, commands);
				// Symbol loading completes crm, which counts as one of the two completions rm
				// waits for.
				queueCommands(commands, crm);

			}
			else {
				// Counts the skipped symbol load as done so that crm can still reach its count of
				// two.
				crm.done();
			}
		}catch (CoreException e) {
			rm.setStatus(new Status(
					IStatus.ERROR,
					"org.eclipse.cdt.debug.gdbjtag.core",
					-1,
					"Cannot load symbol",
					e));
			rm.done();
			return;
		}

		//load image for runner or binfile in ram case
		try {
			String imageFileName = null;
			final boolean noReset = CDebugUtils.getAttribute(
					fAttributes,
					"com.pridefen.debug.gdbjtag.pne.attachToRunning",
					false);
			if (!noReset) { // image loading is skipped when attaching to a running target
				if (CDebugUtils.getAttribute(
						getAttributes(),
						"org.eclipse.cdt.debug.gdbjtag.core.loadImage",
						true)) {
					if (getAttributes().containsKey("org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForImage")
							&& CDebugUtils.getAttribute(
									getAttributes(),
									"org.eclipse.cdt.debug.gdbjtag.core.useProjBinaryForImage",
									true)) {
						IPath programFile = fGDBBackend.getProgramPath();
						if (programFile != null) {
							imageFileName = programFile.toOSString();
						}
					}
					else {
						imageFileName = CDebugUtils.getAttribute(
								getAttributes(),
								"org.eclipse.cdt.debug.gdbjtag.core.imageFileName",
								""); //$NON-NLS-1$
						if (imageFileName.length() > 0) {
							imageFileName = VariablesPlugin.getDefault().
									getStringVariableManager().performStringSubstitution(imageFileName);
						}
						else {
							imageFileName = null;
						}
					}

					if (imageFileName == null) {
						rm.setStatus(
								new Status(
										IStatus.ERROR,
										"org.eclipse.cdt.debug.gdbjtag.core",
										-1,
										Messages.getString("GDBJtagDebugger.err_no_img_file"), //$NON-NLS-1$
										null));
						rm.done();
						return;
					}
					imageFileName = imageFileName.replace("\\", "\\\\");

					String imageOffset = CDebugUtils.getAttribute(
							getAttributes(),
							"org.eclipse.cdt.debug.gdbjtag.core.imageOffset",
							""); //$NON-NLS-1$
					if (imageOffset.length() > 0) {
						// An offset is kept only for non-.elf images. "app.bin" with offset "2000"
						// gets "0x2000", while "app.elf" loads with an empty offset.
						imageOffset = imageFileName.endsWith(".elf") ? "" : "0x" + CDebugUtils.getAttribute(
								getAttributes(),
								"org.eclipse.cdt.debug.gdbjtag.core.imageOffset",
								""); //$NON-NLS-1$
					}
					List<String> commands = new ArrayList<String>();
					List<String>  addElvesList = getAdditionalImageList();
				    
					// NUMBER_ELVES sets how many entries of the additional-image list
					// loadAdditionalElves reads, starting at index 0; the list is used only when
					// it is non-empty and this count is non-zero.
					int numberAdditionalElves = CDebugUtils.getAttribute(
							fAttributes,
							"com.pridefen.debug.gdbjtag.pne.NUMBER_ELVES",
							0); //$NON-NLS-1$
					if (isTreeRunner()) {
		
						// For the single device that isTreeRunner checks, every image is
						// registered between startflashload and endflashload with addobjectfile. A
						// core is then selected and the main image's map is loaded with hloadmap.
						commands.add("monitor startflashload");
						// Add additional elves as needed
						if (!addElvesList.isEmpty() && numberAdditionalElves!=0 ) {
							commands = loadAdditionalElves(numberAdditionalElves, addElvesList,rm, commands);
					    }
						commands.add("monitor addobjectfile " + imageFileName);
						commands.add("monitor endflashload");
						String selectCoreCommand = getCoreSelectionCommand();
						commands.add(selectCoreCommand);
						commands.add("monitor hloadmap " + imageFileName);
			   
					
					} else {  //non treeRunner
						//does this board need multiload?
						if (!addElvesList.isEmpty() && numberAdditionalElves!=0) { //Add additional images with a multiload
							// Other devices load the main image through the device's own load
							// commands, wrapped in startmultiload/endmultiload when there are
							// extra images; the extra images come before the main one.
							commands.add("monitor startmultiload");
							commands = loadAdditionalElves(numberAdditionalElves, addElvesList,rm, commands);
							fGdbJtagDevice.doLoadImage(imageFileName, imageOffset, commands);
							commands.add("monitor endmultiload");
						
						} else {
							fGdbJtagDevice.doLoadImage(imageFileName, imageOffset, commands);
						}
					
						// Both paths end with a core selection command, so the same core chosen
						// for the connection port is also selected on the server.
						String selectCoreCommand = getCoreSelectionCommand();
						commands.add(selectCoreCommand);
				    
				    }  // end non-treeRunner
					// A missing additional elf has already failed rm, so nothing is loaded.
					if (!rm.getStatus().isOK()) {
						return;
					}
					queueCommands(commands, crm);
				}
				else {
					// A disabled image load still completes crm once, so rm can complete after the
					// symbol branch.
					crm.done();
				}
			} else {
				// Attaching to a running target also counts the image load as done, without
				// sending any load commands.
				crm.done();
			}
		}
		catch (CoreException e) {
			rm.setStatus(new Status(
					IStatus.ERROR,
					"org.eclipse.cdt.debug.gdbjtag.core",
					-1,
					"Cannot load image",
					e));
			rm.done();
		}

	}

	/**
	 * For each index from 0 up to numberAdditionalElves, expands variables in that list entry,
	 * checks that the file exists, and appends load commands to the given list, which it also
	 * returns.
	 */
	private List<String> loadAdditionalElves(int numberAdditionalElves,
			                                 List<String>  addElvesList,
			                                 RequestMonitor rm,
			                                 List<String> commands) {
		String imageOffset = "";
	    String addElf =""; 
	 	for (int i = 0; i < numberAdditionalElves; i++) {
			try {
				boolean noElf = false;
				addElf = addElvesList.get(i);
				// The false argument tells the variable manager not to report undefined variables.
				// If substitution throws anyway, addElf keeps the raw list entry and is added
				// below without the existence check.
				addElf = VariablesPlugin.getDefault()
						.getStringVariableManager()
						.performStringSubstitution(addElf, false);

				File tempFile = new File(addElf);
				noElf = !tempFile.exists() || tempFile.isDirectory();

				// A missing file or a directory fails rm. It then returns the commands built so
				// far, without adding this or any later file, and the caller loads none of them.
				if (noElf) {
					rm.setStatus(new Status(
							IStatus.ERROR,
							"org.eclipse.cdt.debug.gdbjtag.core",
							-1,
							"The following additional elf file does not exist: " + addElf,
							null));
					rm.done();
					return commands;
				}
			} catch (CoreException coreException) {
				// substitution failures are ignored
			}
			
			// Backslashes are doubled here as for the main image. The device chosen by
			// isTreeRunner gets addobjectfile, and other devices get the device's load commands
			// with an empty offset.
			if (isTreeRunner()){
				commands.add("monitor addobjectfile " + (addElf).replace("\\","\\\\"));
			} else {
			   fGdbJtagDevice.doLoadImage(addElf.replace("\\","\\\\"), imageOffset, commands);
			}
		
		} 
		
		return commands;
	}

	private boolean isTreeRunner() {
		
		
		// Exactly one device name, given as a constant, selects the flash-load command path; every
		// other value, including an absent attribute, does not.
		String deviceName = CDebugUtils.getAttribute(fAttributes,
				                                             "com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME",
				                                             "");
		
		return  deviceName.equals("NXP_S32Vxxx_S32V234M100"); 
	}

	private String getCoreSelectionCommand() {
		// Core 1 maps to "monitor selectcore 0"; any other core N gives "monitor selectcore 1 N",
		// so core 2 gives "monitor selectcore 1 2".
		int core_number = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.selectedCoreNumber",
				1);
		String command = "monitor selectcore";
		if (core_number == 1)
			 return command += " 0";
		else 
			 return command += " 1 "+core_number;
		}
	
	private List<String> getAdditionalImageList() {
		
		// Reads the ELVES list attribute, falling back to
		// ConfigurationAttributes.ADDITIONAL_ELVES_DEFAULT. The loop writes each entry back at the
		// index of its first occurrence, and both branches return the same list object.
		List<String>  addElvesList = CDebugUtils.getAttribute(
				fAttributes,
				"com.pridefen.debug.gdbjtag.pne.ELVES",
				ConfigurationAttributes.ADDITIONAL_ELVES_DEFAULT);
		  
		if (!addElvesList.isEmpty()){
			for (String addElf : addElvesList){
			 int elfIndex = addElvesList.indexOf(addElf);
			 addElvesList.set(elfIndex, addElf);
			}
			return addElvesList;
		} else  {
			return addElvesList;
		}
	}

	@Execute
	public void stepStopScript(RequestMonitor rm) {
		// Set a temporary breakpoint if requested
		if (CDebugUtils.getAttribute(getAttributes(), "org.eclipse.cdt.debug.gdbjtag.core.setStopAt", false)) {
			// thbreak sets a temporary hardware-assisted breakpoint at the location text, so
			// execution stops there once; the stopAt text is passed unchanged, for example
			// "thbreak main".
			String stopAt = CDebugUtils.getAttribute(getAttributes(), "org.eclipse.cdt.debug.gdbjtag.core.stopAt", "");
			List<String> commands = new ArrayList<String>();
			commands.add("thbreak " + (stopAt));
			queueCommands(commands, rm);
		}
		else {
			rm.done();
		}
	}

}
