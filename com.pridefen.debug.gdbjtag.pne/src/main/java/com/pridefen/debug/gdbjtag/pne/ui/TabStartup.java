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

	private static final String JTAG = "org.eclipse.cdt.debug.gdbjtag.core."; //$NON-NLS-1$

	// Load symbols
	private Button loadSymbolsButton;
	private Button symbolsProjectBinaryButton;
	private Button symbolsFileButton;
	private Text symbolsFileText;
	private Text symbolsOffsetText;

	// Load image
	private Button loadImageButton;
	private Button imageProjectBinaryButton;
	private Button imageFileButton;
	private Text imageFileText;
	private Text imageOffsetText;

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

		Group group = createGroup(comp, "StartupTab.SymbolsGroup"); //$NON-NLS-1$
		loadSymbolsButton = createCheck(group, "StartupTab.LoadSymbolsButton", 4); //$NON-NLS-1$
		symbolsProjectBinaryButton = createButton(group, SWT.RADIO, "StartupTab.ProjectBinaryButton", 4); //$NON-NLS-1$
		symbolsFileButton = createButton(group, SWT.RADIO, "StartupTab.ImageFileButton", 1); //$NON-NLS-1$
		symbolsFileText = createText(group, 3);
		createLabel(group, "StartupTab.OffsetLabel"); //$NON-NLS-1$
		symbolsOffsetText = createText(group, 3);

		group = createGroup(comp, "StartupTab.ImageGroup"); //$NON-NLS-1$
		loadImageButton = createCheck(group, "StartupTab.LoadImageButton", 4); //$NON-NLS-1$
		imageProjectBinaryButton = createButton(group, SWT.RADIO, "StartupTab.ProjectBinaryButton", 4); //$NON-NLS-1$
		imageFileButton = createButton(group, SWT.RADIO, "StartupTab.ImageFileButton", 1); //$NON-NLS-1$
		imageFileText = createText(group, 3);
		createLabel(group, "StartupTab.OffsetLabel"); //$NON-NLS-1$
		imageOffsetText = createText(group, 3);

		group = createGroup(comp, "StartupTab.RuntimeGroup"); //$NON-NLS-1$
		setPcButton = createCheck(group, "StartupTab.PcButton", 1); //$NON-NLS-1$
		pcText = createText(group, 3);
		stopAtButton = createCheck(group, "StartupTab.StopAtButton", 1); //$NON-NLS-1$
		stopAtText = createText(group, 3);
		continueButton = createCheck(group, "StartupTab.ContinueButton", 4); //$NON-NLS-1$
		attachButton = createCheck(group, "StartupTab.AttachToRunning", 4); //$NON-NLS-1$
		Label label = createLabel(group, "StartupTab.RunCommandsLabel"); //$NON-NLS-1$
		((GridData) label.getLayoutData()).horizontalSpan = 4;
		runCommandsText = new Text(group, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		gd.heightHint = 60;
		runCommandsText.setLayoutData(gd);
		runCommandsText.addModifyListener(e -> updateLaunchConfigurationDialog());

		group = createGroup(comp, "StartupTab.SemihostingGroup"); //$NON-NLS-1$
		semihostingButton = createCheck(group, "StartupTab.SemihostingEnableButton", 4); //$NON-NLS-1$
		telnetButton = createCheck(group, "StartupTab.SemihostingTelnetButton", 1); //$NON-NLS-1$
		telnetPortText = createText(group, 3);
		telnetPortText.addVerifyListener(e -> e.doit = e.text.matches("\\d*")); //$NON-NLS-1$
		gdbClientButton = createCheck(group, "StartupTab.SemihostingGdbClientButton", 4); //$NON-NLS-1$
		semihostingConsoleButton = createCheck(group, "StartupTab.SemihostingConsoleButton", 4); //$NON-NLS-1$
	}

	private Group createGroup(Composite parent, String key) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString(key));
		group.setLayout(new GridLayout(4, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	private Button createButton(Composite parent, int style, String key, int span) {
		Button button = new Button(parent, style);
		button.setText(Messages.getString(key));
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, span, 1));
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
		text.addModifyListener(e -> updateLaunchConfigurationDialog());
		return text;
	}

	/** Enables each field only while the option it belongs to is on. */
	private void updateEnablement() {
		boolean symbols = loadSymbolsButton.getSelection();
		symbolsProjectBinaryButton.setEnabled(symbols);
		symbolsFileButton.setEnabled(symbols);
		symbolsFileText.setEnabled(symbols && !symbolsProjectBinaryButton.getSelection());
		boolean image = loadImageButton.getSelection() && !attachButton.getSelection();
		imageProjectBinaryButton.setEnabled(image);
		imageFileButton.setEnabled(image);
		imageFileText.setEnabled(image && !imageProjectBinaryButton.getSelection());
		pcText.setEnabled(setPcButton.getSelection());
		stopAtText.setEnabled(stopAtButton.getSelection());
		boolean semihosting = semihostingButton.getSelection();
		telnetButton.setEnabled(semihosting);
		telnetPortText.setEnabled(semihosting && telnetButton.getSelection());
		gdbClientButton.setEnabled(semihosting);
		semihostingConsoleButton.setEnabled(semihosting);
		updateLaunchConfigurationDialog();
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(JTAG + "loadSymbols", true); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "useProjBinaryForSymbols", true); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "symbolsFileName", ""); //$NON-NLS-1$ //$NON-NLS-2$
		configuration.setAttribute(JTAG + "symbolsOffset", ""); //$NON-NLS-1$ //$NON-NLS-2$
		configuration.setAttribute(JTAG + "loadImage", true); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "useProjBinaryForImage", true); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "imageFileName", ""); //$NON-NLS-1$ //$NON-NLS-2$
		configuration.setAttribute(JTAG + "imageOffset", ""); //$NON-NLS-1$ //$NON-NLS-2$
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
			loadSymbolsButton.setSelection(configuration.getAttribute(JTAG + "loadSymbols", true)); //$NON-NLS-1$
			symbolsProjectBinaryButton.setSelection(configuration.getAttribute(JTAG + "useProjBinaryForSymbols", true)); //$NON-NLS-1$
			symbolsFileButton.setSelection(!symbolsProjectBinaryButton.getSelection());
			symbolsFileText.setText(configuration.getAttribute(JTAG + "symbolsFileName", "")); //$NON-NLS-1$ //$NON-NLS-2$
			symbolsOffsetText.setText(configuration.getAttribute(JTAG + "symbolsOffset", "")); //$NON-NLS-1$ //$NON-NLS-2$
			loadImageButton.setSelection(configuration.getAttribute(JTAG + "loadImage", true)); //$NON-NLS-1$
			imageProjectBinaryButton.setSelection(configuration.getAttribute(JTAG + "useProjBinaryForImage", true)); //$NON-NLS-1$
			imageFileButton.setSelection(!imageProjectBinaryButton.getSelection());
			imageFileText.setText(configuration.getAttribute(JTAG + "imageFileName", "")); //$NON-NLS-1$ //$NON-NLS-2$
			imageOffsetText.setText(configuration.getAttribute(JTAG + "imageOffset", "")); //$NON-NLS-1$ //$NON-NLS-2$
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
			telnetPortText.setText(Integer.toString(configuration.getAttribute(ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER,
					ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER_DEFAULT)));
			gdbClientButton.setSelection(configuration.getAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT,
					ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT_DEFAULT));
			semihostingConsoleButton.setSelection(configuration.getAttribute(
					ConfigurationAttributes.DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE,
					ConfigurationAttributes.DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE_DEFAULT));
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
		updateEnablement();
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(JTAG + "loadSymbols", loadSymbolsButton.getSelection()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "useProjBinaryForSymbols", symbolsProjectBinaryButton.getSelection()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "symbolsFileName", symbolsFileText.getText().trim()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "symbolsOffset", symbolsOffsetText.getText().trim()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "loadImage", loadImageButton.getSelection()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "useProjBinaryForImage", imageProjectBinaryButton.getSelection()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "imageFileName", imageFileText.getText().trim()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "imageOffset", imageOffsetText.getText().trim()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "setPcRegister", setPcButton.getSelection()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "pcRegister", pcText.getText().trim()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "setStopAt", stopAtButton.getSelection()); //$NON-NLS-1$
		configuration.setAttribute(JTAG + "stopAt", stopAtText.getText().trim()); //$NON-NLS-1$
		configuration.setAttribute(ConfigurationAttributes.DO_CONTINUE, continueButton.getSelection());
		configuration.setAttribute(ConfigurationAttributes.OTHER_RUN_COMMANDS, runCommandsText.getText());
		configuration.setAttribute(ConfigurationAttributes.ATTACH_TO_RUNNING, attachButton.getSelection());
		configuration.setAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING, semihostingButton.getSelection());
		configuration.setAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_TELNET, telnetButton.getSelection());
		String port = telnetPortText.getText().trim();
		configuration.setAttribute(ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER,
				port.isEmpty() ? ConfigurationAttributes.GDB_SERVER_TELNET_PORT_NUMBER_DEFAULT : Integer.parseInt(port));
		configuration.setAttribute(ConfigurationAttributes.ENABLE_SEMIHOSTING_IOCLIENT_GDBCLIENT, gdbClientButton.getSelection());
		configuration.setAttribute(ConfigurationAttributes.DO_GDB_SERVER_ALLOCATE_SEMIHOSTING_CONSOLE,
				semihostingConsoleButton.getSelection());
	}
}
