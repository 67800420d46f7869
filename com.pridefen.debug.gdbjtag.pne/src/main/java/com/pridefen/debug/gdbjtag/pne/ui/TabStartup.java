/*
 * Builds a launch-configuration tab whose widgets mirror startup attributes, some keyed under the
 * CDT jtag prefix and others taken from ConfigurationAttributes. Two LoadGroup instances handle
 * symbols and image alike, keyed by their kind; the tab's setDefaults, initializeFrom and
 * performApply call into both groups before the runtime and semihosting fields. Any checkbox or
 * radio click runs updateEnablement, which greys out fields whose option is off and then refreshes
 * the dialog, while text edits only refresh the dialog. createControl must run before
 * initializeFrom or performApply, since those read and write the widgets it creates.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import com.pridefen.debug.gdbjtag.pne.ConfigurationAttributes;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The startup tab: what the launch loads, where it stops, whether it continues, extra run
 * commands, attaching to a running target and semihosting.
 */
public class TabStartup extends AbstractLaunchConfigurationTab {

	/**
	 * Prefix shared by the CDT jtag attribute keys, so values written here stay under the same
	 * names CDT jtag code uses.
	 */
	private static final String JTAG = "org.eclipse.cdt.debug.gdbjtag.core."; //$NON-NLS-1$

	/**
	 * A load group: whether to load, from the project binary or a file, at which offset. For the
	 * kind "Image" its attributes are loadImage, useProjBinaryForImage, imageFileName and
	 * imageOffset.
	 */
	private class LoadGroup {
		/**
		 * The four keys are built once from the kind; for "Symbols" they end in loadSymbols,
		 * useProjBinaryForSymbols, symbolsFileName and symbolsOffset.
		 */
		private final String loadKey;
		private final String projectBinaryKey;
		private final String fileKey;
		private final String offsetKey;
		private final String kind;
		private Button loadButton;
		private Button projectBinaryButton;
		private Button fileButton;
		private Text fileText;
		private Text offsetText;

		LoadGroup(String kind) {
			this.kind = kind;
			loadKey = JTAG + "load" + kind; //$NON-NLS-1$
			projectBinaryKey = JTAG + "useProjBinaryFor" + kind; //$NON-NLS-1$
			// Only the file and offset keys use the lowercased kind, because in them the kind
			// starts the key rather than following a verb.
			fileKey = JTAG + kind.toLowerCase() + "FileName"; //$NON-NLS-1$
			offsetKey = JTAG + kind.toLowerCase() + "Offset"; //$NON-NLS-1$
		}

		/**
		 * Fills the four-column group row by row, with spans adding up to four: the load check
		 * alone, the project radio alone, then file radio plus text, then offset label plus text.
		 */
		void createControl(Composite parent) {
			Group group = createGroup(parent, "StartupTab." + kind + "Group"); //$NON-NLS-1$ //$NON-NLS-2$
			loadButton = createCheck(group, "StartupTab.Load" + kind + "Button", 4); //$NON-NLS-1$ //$NON-NLS-2$
			projectBinaryButton = createButton(group, SWT.RADIO, "StartupTab.ProjectBinaryButton", 4); //$NON-NLS-1$
			fileButton = createButton(group, SWT.RADIO, "StartupTab.ImageFileButton", 1); //$NON-NLS-1$
			fileText = createText(group, 3);
			createLabel(group, "StartupTab.OffsetLabel"); //$NON-NLS-1$
			offsetText = createText(group, 3);
		}

		/**
		 * The file text needs three conditions: the group enabled, loading on, and the file radio
		 * chosen rather than the project binary.
		 */
		void updateEnablement(boolean enabled) {
			boolean load = enabled && loadButton.getSelection();
			projectBinaryButton.setEnabled(load);
			fileButton.setEnabled(load);
			fileText.setEnabled(load && !projectBinaryButton.getSelection());
		}

		void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
			configuration.setAttribute(loadKey, true);
			configuration.setAttribute(projectBinaryKey, true);
			configuration.setAttribute(fileKey, ""); //$NON-NLS-1$
			configuration.setAttribute(offsetKey, ""); //$NON-NLS-1$
		}

		/**
		 * SWT radios only exclude each other on user clicks, not on setSelection, so the file
		 * radio is set explicitly to the opposite of the project binary radio.
		 */
		void initializeFrom(ILaunchConfiguration configuration) throws CoreException {
			loadButton.setSelection(configuration.getAttribute(loadKey, true));
			projectBinaryButton.setSelection(configuration.getAttribute(projectBinaryKey, true));
			fileButton.setSelection(!projectBinaryButton.getSelection());
			fileText.setText(configuration.getAttribute(fileKey, "")); //$NON-NLS-1$
			offsetText.setText(configuration.getAttribute(offsetKey, "")); //$NON-NLS-1$
		}

		/**
		 * Only the project binary choice is stored; the file radio is implied as its opposite when
		 * the settings are read back.
		 */
		void performApply(ILaunchConfigurationWorkingCopy configuration) {
			configuration.setAttribute(loadKey, loadButton.getSelection());
			configuration.setAttribute(projectBinaryKey, projectBinaryButton.getSelection());
			configuration.setAttribute(fileKey, fileText.getText().trim());
			configuration.setAttribute(offsetKey, offsetText.getText().trim());
		}
	}

	/**
	 * Both groups share one class and differ only in kind, which picks their labels and attribute
	 * keys.
	 */
	private final LoadGroup symbols = new LoadGroup("Symbols"); //$NON-NLS-1$
	private final LoadGroup image = new LoadGroup("Image"); //$NON-NLS-1$

	// Runtime options
	private Button setPcButton;
	private Text pcText;
	private Button stopAtButton;
	private Text stopAtText;
	private Button continueButton;
	private Button attachButton;
	private Text runCommandsText;

	// Semihosting
	private Button semihostingButton;
	private Button telnetButton;
	private Text telnetPortText;
	private Button gdbClientButton;
	private Button semihostingConsoleButton;

	@Override
	public String getName() {
		return Messages.getString("StartupTab.TabName"); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		setControl(comp);

		symbols.createControl(comp);
		image.createControl(comp);

		// Rows of the runtime group: PC check plus text, stop-at check plus text, then the
		// continue and attach checks each on a full row.
		Group group = createGroup(comp, "StartupTab.RuntimeGroup"); //$NON-NLS-1$
		setPcButton = createCheck(group, "StartupTab.PcButton", 1); //$NON-NLS-1$
		pcText = createText(group, 3);
		stopAtButton = createCheck(group, "StartupTab.StopAtButton", 1); //$NON-NLS-1$
		stopAtText = createText(group, 3);
		continueButton = createCheck(group, "StartupTab.ContinueButton", 4); //$NON-NLS-1$
		attachButton = createCheck(group, "StartupTab.AttachToRunning", 4); //$NON-NLS-1$
		Label label = createLabel(group, "StartupTab.RunCommandsLabel"); //$NON-NLS-1$
		((GridData) label.getLayoutData()).horizontalSpan = 4;
		// The run commands field fills the rest of the group in both directions with a height hint
		// of 60 pixels; its text is stored untrimmed.
		runCommandsText = new Text(group, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		gd.heightHint = 60;
		runCommandsText.setLayoutData(gd);
		runCommandsText.addModifyListener(e -> updateLaunchConfigurationDialog());

		group = createGroup(comp, "StartupTab.SemihostingGroup"); //$NON-NLS-1$
		semihostingButton = createCheck(group, "StartupTab.SemihostingEnableButton", 4); //$NON-NLS-1$
		telnetButton = createCheck(group, "StartupTab.SemihostingTelnetButton", 1); //$NON-NLS-1$
		telnetPortText = createText(group, 3);
		// Rejects any typed or pasted text containing a non-digit, while deletions, whose text is
		// empty, still pass; the field thus holds only digits or nothing, which performApply
		// relies on.
		telnetPortText.addVerifyListener(e -> e.doit = e.text.matches("\\d*")); //$NON-NLS-1$
		gdbClientButton = createCheck(group, "StartupTab.SemihostingGdbClientButton", 4); //$NON-NLS-1$
		semihostingConsoleButton = createCheck(group, "StartupTab.SemihostingConsoleButton", 4); //$NON-NLS-1$
	}

	private Group createGroup(Composite parent, String key) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString(key));
		// Every group uses four unequal columns, the grid the span values passed to the other
		// helpers are counted against.
		group.setLayout(new GridLayout(4, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	private Button createButton(Composite parent, int style, String key, int span) {
		Button button = new Button(parent, style);
		button.setText(Messages.getString(key));
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, span, 1));
		// Every check and radio runs updateEnablement on selection, which also ends by refreshing
		// the dialog.
		button.addListener(SWT.Selection, e -> updateEnablement());
		return button;
	}

	private Button createCheck(Composite parent, String key, int span) {
		return createButton(parent, SWT.CHECK, key, span);
	}

	private Label createLabel(Composite parent, String key) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.getString(key));
		label.setLayoutData(new GridData());
		return label;
	}

	private Text createText(Composite parent, int span) {
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
		// Text edits only refresh the dialog so it can track unsaved changes; they never change
		// enablement.
		text.addModifyListener(e -> updateLaunchConfigurationDialog());
		return text;
	}

	/** Enables each field only while the option it belongs to is on. */
	private void updateEnablement() {
		// Symbols can always be set, but the image group is disabled while attaching to a running
		// target.
		symbols.updateEnablement(true);
		image.updateEnablement(!attachButton.getSelection());
		pcText.setEnabled(setPcButton.getSelection());
		stopAtText.setEnabled(stopAtButton.getSelection());
		boolean semihosting = semihostingButton.getSelection();
		telnetButton.setEnabled(semihosting);
		// The telnet port needs both semihosting and the telnet client turned on; for example with
		// semihosting off it stays disabled whatever the telnet check shows.
		telnetPortText.setEnabled(semihosting && telnetButton.getSelection());
		gdbClientButton.setEnabled(semihosting);
		semihostingConsoleButton.setEnabled(semihosting);
		updateLaunchConfigurationDialog();
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		symbols.setDefaults(configuration);
		image.setDefaults(configuration);
		// PC and stop-at settings go under the jtag prefix so they use the same names as the CDT
		// jtag attributes.
		configuration.setAttribute(JTAG + "setPcRegister", false); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "pcRegister", ""); //$NON-NLS-1$ //$NON-NLS-2$
		configuration.setAttribute(JTAG + "setStopAt", ConfigurationAttributes.DO_STOP_AT_DEFAULT); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "stopAt", ConfigurationAttributes.STOP_AT_NAME_DEFAULT); //$NON-NLS-1$
		configuration.setAttribute(ConfigurationAttributes.DO_CONTINUE, ConfigurationAttributes.DO_CONTINUE_DEFAULT);
		configuration.setAttribute(ConfigurationAttributes.OTHER_RUN_COMMANDS, ConfigurationAttributes.OTHER_RUN_COMMANDS_DEFAULT);
		configuration.setAttribute(ConfigurationAttributes.ATTACH_TO_RUNNING, ConfigurationAttributes.ATTACH_TO_RUNNING_DEFAULT);
		configuration.setAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING, ConfigurationAttributes.ENABLE_SEMIHOSTING_DEFAULT);
		configuration.setAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_TELNET,
				ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_TELNET_DEFAULT);
		configuration.setAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT,
				ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT_DEFAULT);
		configuration.setAttribute(ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER,
				ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER_DEFAULT);
		configuration.setAttribute(ConfigurationAttributes.DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE,
				ConfigurationAttributes.DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE_DEFAULT);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {
			symbols.initializeFrom(configuration);
			image.initializeFrom(configuration);
			setPcButton.setSelection(configuration.getAttribute(JTAG + "setPcRegister", false)); //$NON-NLS-1$
			pcText.setText(configuration.getAttribute(JTAG + "pcRegister", "")); //$NON-NLS-1$ //$NON-NLS-2$
			stopAtButton.setSelection(configuration.getAttribute(JTAG + "setStopAt", ConfigurationAttributes.DO_STOP_AT_DEFAULT)); //$NON-NLS-1$
			stopAtText.setText(configuration.getAttribute(JTAG + "stopAt", ConfigurationAttributes.STOP_AT_NAME_DEFAULT)); //$NON-NLS-1$
			continueButton.setSelection(configuration.getAttribute(ConfigurationAttributes.DO_CONTINUE, ConfigurationAttributes.DO_CONTINUE_DEFAULT));
			runCommandsText.setText(configuration.getAttribute(ConfigurationAttributes.OTHER_RUN_COMMANDS,
					ConfigurationAttributes.OTHER_RUN_COMMANDS_DEFAULT));
			attachButton.setSelection(configuration.getAttribute(ConfigurationAttributes.ATTACH_TO_RUNNING,
					ConfigurationAttributes.ATTACH_TO_RUNNING_DEFAULT));
			semihostingButton.setSelection(configuration.getAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING,
					ConfigurationAttributes.ENABLE_SEMIHOSTING_DEFAULT));
			telnetButton.setSelection(configuration.getAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_TELNET,
					ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_TELNET_DEFAULT));
			// The stored port is an integer and is shown as its decimal text.
			telnetPortText.setText(Integer.toString(configuration.getAttribute(ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER,
					ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER_DEFAULT)));
			gdbClientButton.setSelection(configuration.getAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT,
					ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT_DEFAULT));
			semihostingConsoleButton.setSelection(configuration.getAttribute(
					ConfigurationAttributes.DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE,
					ConfigurationAttributes.DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE_DEFAULT));
		} catch (CoreException e) {
			// On a read error the message is shown and the widgets not yet reached keep their
			// previous values.
			setErrorMessage(e.getMessage());
		}
		// Runs even after an error, because setSelection fires no selection event and enablement
		// would otherwise not match the values just loaded.
		updateEnablement();
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		symbols.performApply(configuration);
		image.performApply(configuration);
		configuration.setAttribute(JTAG + "setPcRegister", setPcButton.getSelection()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "pcRegister", pcText.getText().trim()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "setStopAt", stopAtButton.getSelection()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "stopAt", stopAtText.getText().trim()); //$NON-NLS-1$
		configuration.setAttribute(ConfigurationAttributes.DO_CONTINUE, continueButton.getSelection());
		configuration.setAttribute(ConfigurationAttributes.OTHER_RUN_COMMANDS, runCommandsText.getText());
		configuration.setAttribute(ConfigurationAttributes.ATTACH_TO_RUNNING, attachButton.getSelection());
		configuration.setAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING, semihostingButton.getSelection());
		configuration.setAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_TELNET, telnetButton.getSelection());
		// An empty port field falls back to the default port; any other text holds only digits, so
		// "2345" is stored as 2345.
		String port = telnetPortText.getText().trim();
		configuration.setAttribute(ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER,
				port.isEmpty() ? ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER_DEFAULT : Integer.parseInt(port));
		configuration.setAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT, gdbClientButton.getSelection());
		configuration.setAttribute(ConfigurationAttributes.DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE,
				semihostingConsoleButton.getSelection());
	}
}
