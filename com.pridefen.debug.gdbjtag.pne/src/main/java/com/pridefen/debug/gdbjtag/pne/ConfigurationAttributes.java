/*
 * Names the launch-configuration keys under which debug settings are saved and restored, pairs
 * each key with the default used when the setting is absent, and supplies the literal GDB commands
 * and integer codes the debugger sends. Keys are plain strings looked up by exact match, so a
 * value stored under one string is not found once the constant changes. Defaults use the Java type
 * the setting is read as: boolean, int or String, with several numeric settings kept as text. No
 * methods are declared, so implementers or static imports reach every field directly.
 */
package com.pridefen.debug.gdbjtag.pne;

import java.util.ArrayList;

/**
 * Interface fields are implicitly public, static and final, so an implementing class can use these
 * names unqualified; most keys are followed by a matching _DEFAULT constant.
 */
public interface ConfigurationAttributes {
	public static final String 	PREFIX							= "com.pridefen.debug.gdbjtag.pne";
	/**
	 * Evaluates to "com.pridefen.debug.gdbjtag.pne.PE.". The .PE. keys below spell this prefix out
	 * literally, so editing PREFIX or peHeader does not move them.
	 */
	public static final String 	peHeader						= PREFIX + ".PE.";

	// GDB server settings
	public static final String  NUMBER_ADDITIONAL_ELVES			= "com.pridefen.debug.gdbjtag.pne.NUMBER_ELVES";
	/**
	 * A default count of 0 matches the empty ADDITIONAL_ELVES_DEFAULT list, so by default no
	 * additional entries are expected.
	 */
	public static final int     NUMBER_ADDITIONAL_ELVES_DEFAULT	= 0;

	public static final String  ADDITIONAL_ELVES				= "com.pridefen.debug.gdbjtag.pne.ELVES";
	public static final ArrayList<String>  
								ADDITIONAL_ELVES_DEFAULT    	= new ArrayList<String>();

	public static final int     INTERFACE_PORT_DEFAULT			= 0;
	public static final String  INTERFACE_PORT_STRING_DEFAULT	= "";
	public static final boolean SPECIFY_IP_DEFAULT				= false;
	public static final boolean SPECIFY_NETWORK_CARD_DEFAULT	= false;
	public static final String  CYCLONE_IP_DEFAULT				= "";
	public static final String  NETWORK_CARD_IP_DEFAULT			= "";
	public static final boolean ALWAYS_ERASE_DEFAULT			= false;
	public static final boolean STARTUP_USE_SWD_DEFAULT			= true;
	public static final boolean PROVIDE_POWER_DEFAULT			= true;
	public static final boolean POWER_OFF_DEFAULT				= false;
	public static final int     REGULATOR_VOLTAGE_DEFAULT		= 0;
	/**
	 * The frequency and reset-delay defaults are Strings rather than ints, so turning them into
	 * numbers needs a parse that can fail on non-numeric text.
	 */
	public static final String  SHIFT_FREQ_DEFAULT				= "5000";
	public static final boolean DO_RESET_DELAY_DEFAULT			= false;
	public static final String  RESET_DELAY_DEFAULT				= "0";

	//Debug configuration values to save and restore
	public static final String  HARDWARE_INTERFACE				= "com.pridefen.debug.gdbjtag.pne.PE.HARDWARE_INTERFACE"; // String
	public static final int     HARDWARE_INTERFACE_DEFAULT		= 0;
	public static final String  DEVICE_NAME						= "com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME"; // String
	public static final String  DEVICE_NAME_DEFAULT 			= "";
	public static final String  LAST_ATTRIBUTE_HEADER			= "com.pridefen.debug.gdbjtag.pne.PE.LAST_ATTRIBUTE_HEADER"; // String
	public static final String  LAST_ATTRIBUTE_HEADER_DEFAULT	= "";
	
    /**
     * Attribute name to persist number of selected core for erase/verify/load and debugging.
     */
    public static final String SELECTED_CORE_NUMBER = "com.pridefen.debug.gdbjtag.pne.selectedCoreNumber";
    /**
     * Core numbering starts at 1, since core #1 is the first core, so the default selects the
     * first core rather than an offset of zero.
     */
    public static final int SELECTED_CORE_NUMBER_DEFAULT = 1;

	// additional settings
	public static final String  USE_EXTERNAL_SERVER				= "com.pridefen.debug.gdbjtag.pne.PE.USE_EXTERNAL_SERVER";
	public static final boolean USE_EXTERNAL_SERVER_DEFAULT		= true;

	// GDB Server attributes
	public static final String	ATTACH_TO_RUNNING				= "com.pridefen.debug.gdbjtag.pne.attachToRunning";
	public static final boolean	ATTACH_TO_RUNNING_DEFAULT		= false;
	public static final String  ATTR_IP_ADDRESS_DEFAULT			= "localhost";
	/**
	 * The GDB/MI default 6224 and the server default 7224 differ, so the two port defaults never
	 * name the same port.
	 */
	public static final int     ATTR_GDBMI_PORT_NUMBER_DEFAULT	= 6224;

    /**
     * Attribute name to save GDBMI Port Number in the launch configuration.
     */
    public static final String ATTR_GDBMI_PORT_NUMBER = "com.pridefen.debug.gdbjtag.pne.gdbmiPortNumber";
    
	/**
	 * Default for the second port number.
	 */
	public static final int ATTR_SERVER_PORT_NUMBER_DEFAULT = 7224;

	/**
	 * Option in the launch configuration to specify the server port number.
	 */
	public static final String ATTR_SERVER_PORT_NUMBER = "com.pridefen.debug.gdbjtag.pne.serverPortNumber";

	// GDB Options. Leave blank by default
	public static final String	GDB_OPTIONS					= "com.pridefen.debug.gdbjtag.pne.PE.GDB_OPTIONS";
	public static final String	GDB_OPTIONS_DEFAULT			= "";

	/**
	 * ${eclipse_home} is Eclipse string-variable syntax, so the path is usable only after variable
	 * substitution; it then points into toolchain/bin beside the Eclipse home directory.
	 */
	public static final String	GDB_CLIENT_EXECUTABLE_DEFAULT =
				"${eclipse_home}/../toolchain/bin/arm-none-eabi-gdb";    // no .exe for Linux/Mac
	public static final String	GDB_CLIENT_OTHER_OPTIONS	= "com.pridefen.debug.gdbjtag.pne.gdbClientOtherOptions";
	public static final String	GDB_CLIENT_OTHER_OPTIONS_DEFAULT = "";
	public static final String	GDB_CLIENT_OTHER_COMMANDS	= "com.pridefen.debug.gdbjtag.pne.gdbClientOtherCommands";
	/**
	 * Each GDB command ends in a newline, so the commands run as separate lines and any text
	 * appended after the default starts on a line of its own; the timeouts are 240 seconds for the
	 * TCP connect and 60 seconds for remote replies.
	 */
	public static final String	GDB_CLIENT_OTHER_COMMANDS_DEFAULT =
									"set mem inaccessible-by-default off\n"
							   	  + "set tcp auto-retry on\n"
							   	  + "set tcp connect-timeout 240\n"
							   	  + "set remotetimeout 60\n";
	public static final boolean UPDATE_THREAD_LIST_DEFAULT	= false;

	// Advanced Tab
	public static final String  JTAG_USE_DAISY_CHAIN		= "com.pridefen.debug.gdbjtag.pne.useDaisyChain";
	public static final boolean JTAG_USE_DAISY_CHAIN_DEFAULT= false;
	public static final String  JTAG_TAP_NUMBER				= "com.pridefen.debug.gdbjtag.pne.jtagTapNumber";
	public static final int     JTAG_TAP_NUMBER_DEFAULT		= 0;
	public static final String  JTAG_PRE_IR_BITS			= "com.pridefen.debug.gdbjtag.pne.jtagPreIrBits";
	public static final int     JTAG_PRE_IR_BITS_DEFAULT	= 0;

	public static final String  PRESERVE_MEMORY_ENABLED_BASE		= "com.pridefen.debug.gdbjtag.pne.preserveMemory";
	public static final boolean PRESERVE_MEMORY_ENABLED_DEFAULT		= false;
	public static final String  PRESERVE_MEMORY_FROM_BASE			= "com.pridefen.debug.gdbjtag.pne.preserveMemoryFrom";
	public static final String  PRESERVE_MEMORY_FROM_DEFAULT		= "0";
	public static final String  PRESERVE_MEMORY_TO_BASE				= "com.pridefen.debug.gdbjtag.pne.preserveMemoryTo";
	public static final String  PRESERVE_MEMORY_TO_DEFAULT			= "3";

	// Flash tab
	public static final String  ALGORITHM_INDEX				= "com.pridefen.debug.gdbjtag.pne.algorithmIndex";
	public static final int     ALGORITHM_INDEX_DEFAULT		= 0;
	public static final String  USE_ALTERNATIVE_ALGORITHM	= "com.pridefen.debug.gdbjtag.pne.useAlternativeAlgorithm";
	public static final boolean USE_ALTERNATIVE_ALGORITHM_DEFAULT= false;
	public static final String  ALTERNATIVE_ALGORITHM_PATH	= "com.pridefen.debug.gdbjtag.pne.alternativeAlgorithmPath";
	public static final String  ALTERNATIVE_ALGORITHM_PATH_DEFAULT= "";
	public static final String  PROGRAM_TRIM_REGISTER		= "com.pridefen.debug.gdbjtag.pne.programtrim";
	public static final boolean PROGRAM_TRIM_REGISTER_DEFAULT= false;
	public static final String  USE_CUSTOM_TRIM             = "com.pridefen.debug.gdbjtag.pne.useCustomTrim";
	public static final boolean USE_CUSTOM_TRIM_DEFAULT     = false;
	public static final String  CUSTOM_TRIM_FREQUENCY       = "com.pridefen.debug.gdbjtag.pne.customTrimFrequency";
	public static final int     CUSTOM_TRIM_FREQUENCY_DEFAULT     = 0;
	public static final String  ENABLE_PARTITIONING			= "com.pridefen.debug.gdbjtag.pne.doPartitioning";
	public static final boolean ENABLE_PARTITIONING_DEFAULT	= false;
	public static final String  PARTITION_VALUE				= "com.pridefen.debug.gdbjtag.pne.partitionParam";
	public static final int     PARTITION_VALUE_DEFAULT		= 0;
	public static final String  PRESERVE_PARTITION			= "com.pridefen.debug.gdbjtag.pne.preservePartioning";
	public static final boolean PRESERVE_PARTITION_DEFAULT	= false;

	public static final  String MAC_SCRIPT_ENABLE       = "com.pridefen.debug.gdbjtag.pne.macScriptEnable";
	public static final  boolean MAC_SCRIPT_ENABLE_DEFAULT = false;
	public static final  String  MAC_SCRIPT_PATH         = "com.pridefen.debug.gdbjtag.pne.macScript";
	public static final  String  MAC_SCRIPT_PATH_DEFAULT = "";
	
	public static final  String ERASE_OPTIONS_INDEX          = "com.pridefen.debug.gdbjtag.pne.eraseOptionIndex";
	/**
	 * Index 0 equals ERASE_OBJECT_FILE_SELECT_VAL, so the default choice is the object-file erase
	 * rather than module erase (1) or object-file erase with unlock (2).
	 */
	public static final  int ERASE_OPTIONS_INDEX_DEFAULT     = 0;
	public static final  String ERASE_OPTIONS_ENABLED        = "com.pridefen.debug.gdbjtag.pne.eraseOptionsenabled";
	public static final  boolean ERASE_OPTIONS_ENABLED_DEFAULT = false;
	public static final  String ERASE_COMMAND_VALUE			 = "com.pridefen.debug.gdbjtag.pne.eraseCommandParam";
	public static final  String ERASE_COMMAND_VALUE_DEFAULT		= "EM";
	public static final  String EXECUTE_UNLOCK_COMMAND  			= "com.pridefen.debug.gdbjtag.pne.executeUnlockCommand";
	public static final  boolean EXECUTE_UNLOCK_COMMAND_DEFAULT   = false;
	public static final  int ERASE_MODULE_ALG_COMMAND_VAL    = 9;
	public static final  int GET_ERASE_STRUCTURE_ALG_COMMAND_VAL = 31;
	public static final  int UNLOCK_FLASH_PROTECTION_ALG_COMMAND_VAL = 34;
	
	public static final  int ERASE_OBJECT_FILE_SELECT_VAL			= 0;
	public static final  int ERASE_MODULE_SELECT_VAL				= 1;
	public static final  int ERASE_OBJECT_FILE_WITH_UNLOCK_SELECT_VAL    = 2;

	/**
	 * This is a name string rather than an attribute key, so it does not sit under the PREFIX
	 * namespace.
	 */
	public static final String  JTAG_DEVICE					= "GNU ARM PrideFen Interface";

	public static final boolean USE_REMOTE_TARGET_DEFAULT	= true;
	public static final String  ENABLE_SEMIHOSTING			= "com.pridefen.debug.gdbjtag.pne.enableSemihosting";
	public static final boolean ENABLE_SEMIHOSTING_DEFAULT	= true;

	public static final String  ENABLE_SEMIHOSTING_IOCLIENT_TELNET		= "com.pridefen.debug.gdbjtag.pne.enableSemihostingIoclientTelnet";
	public static final boolean ENABLE_SEMIHOSTING_IOCLIENT_TELNET_DEFAULT	= true;
	public static final String  ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT	= "com.pridefen.debug.gdbjtag.pne.enableSemihostingIoclientGdbClient";
	public static final boolean ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT_DEFAULT	= false;

    public static final String GDB_SERVER_TELNET_PORT_NUMBER = "com.pridefen.debug.gdbjtag.pne.gdbServerTelnetPortNumber";
    /**
     * 51794 differs from both the 6224 and 7224 defaults, so all three default ports are distinct.
     */
    public static final int GDB_SERVER_TELNET_PORT_NUMBER_DEFAULT = 51794;
    public static final String DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE = "com.pridefen.debug.gdbjtag.pne.doGdbServerAllocateSemihostingConsole";
    public static final boolean DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE_DEFAULT = true;
    
    // Debugger Tab
    public static final boolean DO_STOP_AT_DEFAULT			= true;
    public static final String STOP_AT_NAME_DEFAULT			= "main";
    public static final String OTHER_RUN_COMMANDS			= "com.pridefen.debug.gdbjtag.pne.otherRunCommands";
    public static final String OTHER_RUN_COMMANDS_DEFAULT	= "";
    public static final String DO_CONTINUE					= "com.pridefen.debug.gdbjtag.pne.doContinue";
    public static final boolean DO_CONTINUE_DEFAULT			= true;

	// Derived Values
	public static final String FLUSH_REGISTERS_COMMAND	= "flushreg";
	public static final String DO_CONTINUE_COMMAND		= "continue";
	/**
	 * GDB passes the text after monitor unchanged to the remote server, so the server, not GDB,
	 * interprets these words.
	 */
	public static final String RESET_COMMAND			= "monitor _reset";
	public static final String NOBR_COMMAND				= "monitor _nobr";
 	/**
 	 * thbreak sets a temporary hardware breakpoint that GDB deletes after its first hit; main is
 	 * written into the string, so changing STOP_AT_NAME_DEFAULT does not change this command.
 	 */
 	public static final String TBREAK_MAIN_COMMAND		= "thbreak main";

	public static final String ENABLE_SEMIHOSTING_COMMAND= "monitor semihosting";
	/**
	 * Each I/O client owns one bit, so the flags combine with OR: telnet alone gives 0x0001, the
	 * GDB client alone gives 0x0002, and both give 0x0003. With the defaults (telnet on, GDB
	 * client off) the result is 0x0001.
	 */
	public static final int ENABLE_SEMIHOSTING_IOCLIENT_TELNET_MASK	= 0x0001;
	public static final int ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT_MASK	= 0x0002;


	public static final String PRESERVE_MEMORY_COMMAND 	     = "monitor preserve";
	public static final String PROGRAM_TRIM_COMMAND 	     = "monitor trim";
	public static final String PROGRAM_PARTITION_COMMAND	 = "monitor partition";
	public static final String PRESERVE_PARTITION_COMMAND	 = "monitor preservepartition";

    /**
     * Selects the core when loading besides the first core (core #1).
     */
    public static final String SELECT_CORE_COMMAND = "monitor selectcore";

    /**
     * Start multi core loading of monitor commands.
     */
    public static final String START_LOAD_COMMAND = "monitor startmultiload";
    
    /**
     * End multi core loading of monitor commands.
     */
    public static final String END_LOAD_COMMAND = "monitor endmultiload";
    
    /**
     * Toggle the refresh state of custom memory views.
     */
    public static final String REFRESH_VIEW_COMMAND = "monitor refreshviews";

    /**
     * Start flash loading.
     */
    public static final String START_FLASH_LOAD_COMMAND = "monitor startflashload";
    
    /**
     * End flash loading.
     */
    public static final String END_FLASH_LOAD_COMMAND = "monitor endflashload";

	public static final String SET_ERASE_COMMAND = "monitor seterasecommand";
	public static final String SET_UNLOCK_COMMAND = "monitor setunlockcommand";

}
