/*
 * Lets the user edit advanced flash-programming options for a debug launch: the flash algorithm,
 * an extra initialization script, JTAG daisy-chain settings, the erase mode, three preserved
 * memory ranges, a trim value and a partition code. initializeFrom copies launch attributes into
 * storedConfig and into each MemoryRange's config without touching any widget. createDialogArea
 * then builds the widgets and ends with updateDialog, which loads those values into the widgets
 * and fills the algorithm and erase lists from the device's DDF INI file. okPressed copies the
 * widgets back through ConfigurationClass.update, and performApply writes the stored values to the
 * launch configuration. Widget listeners call errorCheck, which shows error decorations and
 * disables OK while any enabled value is invalid.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import com.pridefen.debug.gdbjtag.pne.Activator;
import com.pridefen.debug.gdbjtag.pne.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ini4j.Config;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

/**
 * Modal JFace dialog owned by a TabDebugger. Its values live in storedConfig and in the
 * MemoryRange configs, so they outlive the widgets between openings.
 */
public class AdvancedProgrammingDialog extends Dialog {

	/**
	 * Owning tab. Its deviceString locates the DDF and algorithm files, and its localLaunchButton
	 * and swdButton decide which controls are enabled.
	 */
	TabDebugger parentDialog;

	// Flash Algorithm
	Combo algorithmSelectCombo;
	/**
	 * Toggles the browse button and the file-name label, then rebuilds the erase list, because
	 * that list depends on whether the built-in algorithm is in use.
	 */
	Button alternativeAlgorithmButton;
	Button algorithmBrowseButton;
	/**
	 * Shows only the file name of storedConfig.alternativeAlgorithmPath; the full path is kept in
	 * storedConfig alone.
	 */
	Label selectedAlgorithm;

	// Initialization Scripts
	Button macScriptButton;
	Button macScriptBrowseButton;
	Button macScriptVariablesButton;
	/**
	 * The path may hold string-variable expressions from the variables button;
	 * getGdbServerCommandLineArray resolves them when the server command is built.
	 */
	Text macScriptText;

	// UseDaisyChain
	Button useDaisyChainButton;
	/**
	 * Digits only, through NumericVerifier; update reads empty text as 0.
	 */
	Text jtagTapNumberText;
	Text jtagPreIrNumberText;

	// Program & Verify Options
	Label programTrimDefaultLabel;
	/**
	 * programTrimDefaultLabel and this label are filled by updateDynamicLabels from the DDF trim
	 * entries.
	 */
	Label programTrimRangeLabel;
	Button programTrimButton;
	Button customTrimButton;
	/**
	 * Decimal text with at most one '.', stored as hundredths in customTrimFrequency.
	 */
	Text customTrimText;

	// Partition FlexNVM
	Label partionEepromLabel;
	Label partitionFlexnvmLabel;
	Button enablePartitionButton;
	/**
	 * Up to four hex digits: isPartitionValid reads the high byte as the EEPROM value and the low
	 * byte as the FlexNVM value.
	 */
	Text partitionParameterText;
	Button preservePartitionButton;

	// Erase Options
	Combo eraseOptionSelectCombo;

	/**
	 * Pixel width hint shared by the short numeric and hex fields.
	 */
	private final static int TEXT_FIELD_WIDTH_HINT = 60;

	// Global Variables
	private static boolean MacPathExists = false;
	/**
	 * Static. Set by getGdbServerCommandLineArray from the saved macScriptEnable attribute and
	 * read back through getInitScriptPath.
	 */
	private static boolean use_init_script = false;

	// Keep the embedded class with the dialog for gets/sets
	ConfigurationClass storedConfig;

	/**
	 * Error markers on the partition and custom-trim checkboxes; errorCheck and updateDialog show
	 * or hide them.
	 */
	private ControlDecoration partitionWarning;
	private ControlDecoration trimWarning;

	/**
	 * Stored option values kept apart from the widgets. initializeFrom fills them from the launch
	 * configuration, updateDialog pushes them into the widgets, update pulls them back on OK, and
	 * performApply writes them out.
	 */
	class ConfigurationClass {

		// Erase Options
		int eraseOptionIndex;
		boolean eraseOptionEnabled;
		/**
		 * Maps a position in the erase combo to a command code: 0 erases the object file, 1 erases
		 * the module, 2 erases the object and unlocks. performApply turns the code into the
		 * eraseCommandParam and executeUnlockCommand attributes. The map stays empty until
		 * updateEraseOptions first runs.
		 */
		private HashMap<Integer, Integer> eraseComboToCommand = new HashMap<Integer, Integer>();
		{
			eraseOptionIndex = 0;
		}

		// Flash Algorithm
		int algorithmIndex;
		boolean useAlternativeAlgorithm;
		String alternativeAlgorithmPath;

		// Initialization Scripts
		boolean macScriptEnabled;
		String macScriptPath;

		// UseDaisyChain
		boolean useDaisyChain;
		int jtagTapNumber;
		int jtagPreIrNumber;

		// Program & Verify Options
		boolean programTrim;
		boolean useCustomTrim;
		int customTrimFrequency;

		// Partition FlexNVM
		boolean enablePartitioning;
		int partitionParam;
		boolean preserveParition;

		/**
		 * Reads every widget, so it must run while they are still alive. Fields that are empty
		 * count as 0, except the preserve-range "to" field, which counts as 3. When the DDF file
		 * could not be read, the widgets that it fills stayed empty, and their values are kept.
		 */
		public void update() {
			// updateDialog adds algorithm items only after the DDF loads, so an empty combo shows
			// that the load failed.
			boolean ddfRead = algorithmSelectCombo.getItemCount() > 0;
			if (ddfRead) {
				algorithmIndex = algorithmSelectCombo.getSelectionIndex();
				useAlternativeAlgorithm = alternativeAlgorithmButton.getSelection();
			}
			macScriptEnabled = macScriptButton.getSelection();
			macScriptPath = macScriptText.getText();
			useDaisyChain = useDaisyChainButton.getSelection();
			String param = jtagTapNumberText.getText();
			jtagTapNumber = param.isEmpty() ? 0 : Integer.parseInt(param);
			param = jtagPreIrNumberText.getText();
			jtagPreIrNumber = param.isEmpty() ? 0 : Integer.parseInt(param);
			if (ddfRead) {
				eraseOptionIndex = eraseOptionSelectCombo.getSelectionIndex();
				eraseOptionEnabled = eraseOptionSelectCombo.getEnabled();
			}

			// Each range's text is parsed as hex; the 8-character limit keeps the value within a
			// long.
			for (MemoryRange memRange : preserveRangeArray) {
				memRange.config.preserveRange = memRange.preserveRangeButton
						.getSelection();
				param = memRange.fromText.getText();
				param = param.isEmpty() ? "0" : param;
				memRange.config.fromValue = Long.parseLong(param, 16);
				param = memRange.toText.getText();
				param = param.isEmpty() ? "3" : param;
				memRange.config.toValue = Long.parseLong(param, 16);
			}

			if (!ddfRead)
				return;
			programTrim = programTrimButton.getSelection();
			useCustomTrim = customTrimButton.getSelection();
			param = customTrimText.getText();
			// The custom trim is kept as an integer in hundredths: "12.34" becomes 1234 and an
			// empty field becomes 0. The decimal point moves exactly and digits past the second
			// decimal are dropped, so "1.15" becomes 115 and "12.345" becomes 1234.
			int trim = param.isEmpty() ? 0 : BigDecimal.valueOf(Double.parseDouble(param)).movePointRight(2).intValue();
			customTrimFrequency = trim;
			enablePartitioning = enablePartitionButton.getSelection();
			param = partitionParameterText.getText();
			// Parsed as hex, so four digits give at most 0xffff.
			int partition = param.isEmpty() ? 0 : Integer.parseInt(param,
					16);
			partitionParam = partition;
			preserveParition = preservePartitionButton.getSelection();

		}
	}

	/**
	 * One preservable address range. It owns a checkbox, the From and To hex fields and an error
	 * marker, and its own config holds the persisted values. Every change revalidates the whole
	 * dialog through the parent's errorCheck.
	 */
	public class MemoryRange {
		AdvancedProgrammingDialog parentDialog;
		Button preserveRangeButton;
		Text fromText;
		Text toText;
		ControlDecoration preserveWarning;
		/**
		 * Sizes preserveRangeArray and gives the 0-based suffixes of the preserveMemory,
		 * preserveMemoryFrom and preserveMemoryTo attributes.
		 */
		public final static int NUM_PRESERVE_RANGES = 3;

		/**
		 * Persisted range values. The launch configuration stores them as hex strings.
		 */
		class ConfigurationClass {
			boolean preserveRange;
			long fromValue;
			long toValue;
		}

		ConfigurationClass config;

		/**
		 * Widgets are not built here, so initializeFrom can fill config before the dialog opens.
		 */
		MemoryRange(AdvancedProgrammingDialog parent) {
			this.parentDialog = parent;
			config = new ConfigurationClass();
		}

		/**
		 * Builds a four-column row: a checkbox across all columns, then the From label and field
		 * and the To label and field. index is substituted into the checkbox's format string.
		 */
		public void createDialogArea(Composite parent, int index) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout gridLayout = new GridLayout(4, false);
			composite.setLayout(gridLayout);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			composite.setLayoutData(data);

			preserveRangeButton = new Button(composite, SWT.CHECK | SWT.LEFT);
			data = new GridData();
			data.horizontalSpan = 4;
			preserveRangeButton.setLayoutData(data);
			// Enables or disables the two fields to match the checkbox, then revalidates.
			// errorCheck reads widgets of sections built later; a NullPointerException it raises
			// is printed and goes no further.
			preserveRangeButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					boolean enabled = ((Button) e.getSource()).getSelection();
					setEnabled(enabled);
					try {
						parentDialog.errorCheck();
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}
				}
			});
			String preserveRangeText = String.format(
					Messages.getString("AdvancedSettings.PreserveRangeFormatString"), index); //$NON-NLS-1$
			preserveRangeButton.setText(preserveRangeText); //$NON-NLS-1$

			// Decoration at the checkbox's top right, shown while the range is enabled and fails
			// isRangeValid.
			preserveWarning = new ControlDecoration(preserveRangeButton, SWT.TOP | SWT.RIGHT);
			preserveWarning.setDescriptionText(Messages.getString("AdvancedSettings.PreserveRangeWarning"));
			FieldDecoration fieldDecoration = FieldDecorationRegistry
	                .getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
			preserveWarning.setImage(fieldDecoration.getImage());


			// fromLabel

			Label label = new Label(composite, SWT.LEFT);
			label.setText(Messages.getString("AdvancedSettings.FromString")); //$NON-NLS-1$

			fromText = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			data = new GridData();
			data.widthHint = TEXT_FIELD_WIDTH_HINT;
			fromText.setLayoutData(data);
			// At most eight hex digits, the width of a 32-bit address.
			fromText.setTextLimit(8);
			// A typed character is accepted only if it is one hex digit. Control characters such
			// as backspace always pass.
			fromText.addVerifyListener(new VerifyListener() {
				public void verifyText(VerifyEvent e) {
					if (Character.isISOControl(e.character)) {
						e.doit = true;
					} else {
						e.doit = e.text.matches("[0-9a-fA-F]"); //$NON-NLS-1$
					}
				}
			});

			// Each edit revalidates the dialog, so the OK button follows the current text.
			fromText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					try {
						parentDialog.errorCheck();
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}
				}
			});

			// toLabel

			label = new Label(composite, SWT.LEFT);
			label.setText(Messages.getString("AdvancedSettings.ToString")); //$NON-NLS-1$

			toText = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			data = new GridData();
			data.widthHint = TEXT_FIELD_WIDTH_HINT;
			toText.setLayoutData(data);
			toText.setTextLimit(8);
			toText.addVerifyListener(new VerifyListener() {
				public void verifyText(VerifyEvent e) {
					if (Character.isISOControl(e.character)) {
						e.doit = true;
					} else {
						e.doit = e.text.matches("[0-9a-fA-F]"); //$NON-NLS-1$
					}
				}
			});

			toText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					try {
						parentDialog.errorCheck();
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}
				}
			});
		}

		/**
		 * Only the two fields change state; the checkbox stays enabled.
		 */
		public void setEnabled(boolean enabled) {
			fromText.setEnabled(enabled);
			toText.setEnabled(enabled);
		}

		/**
		 * Valid when from < to, from is a multiple of 4 and to leaves remainder 3 mod 4, so the
		 * range covers whole 4-byte words. Text that does not parse, including empty text, counts
		 * as 0. Example: "1000" to "1fff" gives 4096 and 8191, and 4096 % 4 = 0 and 8191 % 4 = 3,
		 * so the range is valid. "1002" as from fails, and two empty fields give 0 >= 0, which
		 * fails.
		 */
		public boolean isRangeValid(String fromString, String toString) {
			boolean valid = true;

			int from = 0, to = 0;
			try {
				from = Integer.parseInt(fromString, 16);
			} catch (NumberFormatException e) {
				from = 0;
			}

			try {
				to = Integer.parseInt(toString, 16);
			} catch (NumberFormatException e) {
				to = 0;
			}

			if (from >= to) {
				valid = false;
			}
			if ((from % 4) != 0) {
				valid = false;
			}
			if ((to % 4) != 3) {
				valid = false;
			}

			return valid;
		}
	}

	/**
	 * Filled in the constructor, so initializeFrom can load the range configs before any widget
	 * exists.
	 */
	MemoryRange[] preserveRangeArray;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public AdvancedProgrammingDialog(TabDebugger parent, Shell parentShell) {
		super(parentShell);

		this.parentDialog = parent;
		// Created before any widget, because initializeFrom writes into it before the dialog
		// opens.
		storedConfig = new ConfigurationClass();

		preserveRangeArray = new MemoryRange[MemoryRange.NUM_PRESERVE_RANGES];
		for (int i = 0; i < MemoryRange.NUM_PRESERVE_RANGES; i++)
			preserveRangeArray[i] = new MemoryRange(this);

	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The container has two columns. The left column stacks the algorithm, script, daisy-chain
		// and erase groups. The preserve ranges sit on the right, and the trim and partition
		// groups span both columns.
		Composite container = (Composite) super.createDialogArea(parent);
		getShell().setText(Messages.getString("AdvancedSettings.WindowTitle")); //$NON-NLS-1$

		Composite stackedGroups;
		Group group;
		GridLayout layout;
		GridData data;
		Label label;
		FieldDecoration fieldDecoration;

		// Initialize the dialog layout
		layout = new GridLayout(2, false);
		container.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		container.setLayoutData(data);
		stackedGroups = new Composite(container, SWT.NONE);
		layout = new GridLayout();
		stackedGroups.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		stackedGroups.setLayoutData(data);

		// Algorithm Selection Group
		algorithmSection: {

			// Create a group for flash algorithm selection
			group = new Group(stackedGroups, SWT.NONE);
			layout = new GridLayout();
			layout.numColumns = 2;
			group.setLayout(layout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			group.setLayoutData(data);
			group.setText(Messages
					.getString("AdvancedSettings.FlashAlgorithmSelectionTitle")); //$NON-NLS-1$

			// Flash algorithm prompt label

			label = new Label(group, SWT.WRAP | SWT.LEFT);
			data = new GridData();
			data.widthHint = 300;
			data.horizontalSpan = 2;
			label.setLayoutData(data);
			label.setText(Messages
					.getString("AdvancedSettings.FlashAlgorithmPrompt")); //$NON-NLS-1$

			// Algorithm selection combo box
			algorithmSelectCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
			data = new GridData();
			data.horizontalSpan = 2;
			data.widthHint = 300;
			algorithmSelectCombo.setLayoutData(data);

			// Button for alternative enabling alternative algorithms
			alternativeAlgorithmButton = new Button(group, SWT.CHECK);
			alternativeAlgorithmButton
					.setText(Messages
							.getString("AdvancedSettings.FlashAlgorithmUseAlternative")); //$NON-NLS-1$
			alternativeAlgorithmButton
					.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							boolean enabled = ((Button) e.getSource())
									.getSelection();
							algorithmBrowseButton.setEnabled(enabled);
							selectedAlgorithm.setVisible(enabled);
							updateEraseOptions();
						}
					});

			// "Browse" button
			algorithmBrowseButton = new Button(group, SWT.NONE);
			algorithmBrowseButton
					.setText(Messages
							.getString("AdvancedSettings.FlashAlgorithmBrowseButton")); //$NON-NLS-1$
			// Opens in the folder of the stored path when it has a separator, and lists .arp
			// files. The chosen path goes straight into storedConfig rather than through update,
			// because no widget holds the full path.
			algorithmBrowseButton
					.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							FileDialog dialog = new FileDialog(getShell(),
									SWT.NONE);
							dialog.setText(Messages
									.getString("AdvancedSettings.AlgorithmBrowseTitle")); //$NON-NLS-1$

							// initializeFrom defaults this to an empty string, for which
							// lastIndexOf gives -1 and no filter path is set.
							String str = storedConfig.alternativeAlgorithmPath;
							int lastSeparatorIndex = str.lastIndexOf(File.separator);
							if (lastSeparatorIndex != -1)
								 dialog.setFilterPath(str.substring(0,
										lastSeparatorIndex));
							
							String[] algorithmFilter = { "*.arp" }; //$NON-NLS-1$
							dialog.setFilterExtensions(algorithmFilter);

							str = dialog.open();
							if (str != null) {
								 storedConfig.alternativeAlgorithmPath = str;
								 File file = new File(
										storedConfig.alternativeAlgorithmPath);
								 selectedAlgorithm.setText(file.getName());
							}

						}
					});

			// Label for selected algorithm
			selectedAlgorithm = new Label(group, SWT.LEFT);
			data = new GridData();
			data.horizontalSpan = 2;
			data.widthHint = 300;
			selectedAlgorithm.setLayoutData(data);
		}

		// Initialization Scripts
		initializationScriptsSection: {
			group = new Group(stackedGroups, SWT.NONE);
			layout = new GridLayout();
			layout.numColumns = 2;
			group.setLayout(layout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			group.setLayoutData(data);
			group.setText(Messages
					.getString("AdvancedSettings.InitializationScriptTitle"));

			// Initialization script prompt label
			label = new Label(group, SWT.WRAP | SWT.LEFT);
			data = new GridData();
			data.widthHint = 300;
			data.horizontalSpan = 2;
			label.setLayoutData(data);
			label.setText(Messages
					.getString("AdvancedSettings.InitializationScriptPrompt"));

			macScriptButton = new Button(group, SWT.CHECK | SWT.LEFT);
			data = new GridData();
			data.horizontalSpan = 2;
			macScriptButton.setLayoutData(data);
			macScriptButton
					.setText(Messages
							.getString("AdvancedSettings.InitializationScriptEnable"));
			// Enables the path field and its two buttons to match the checkbox.
			macScriptButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					boolean enabled = ((Button) e.getSource()).getSelection();
					initializationScriptSelected(enabled);

				}
			});

			// Text field for the initialization script path
			macScriptText = new Text(group, SWT.SINGLE | SWT.BORDER);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			macScriptText.setLayoutData(data);

			macScriptBrowseButton = new Button(group, SWT.NONE);
			macScriptBrowseButton
					.setText(Messages
							.getString("AdvancedSettings.InitializationScriptBrowseButton"));

			// Writes the chosen path to storedConfig and to the text field. update later reads the
			// field back, so the field holds the value that is kept.
			macScriptBrowseButton
					.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							FileDialog dialog = new FileDialog(getShell(),
									SWT.NONE);
							dialog.setText(Messages
									.getString("AdvancedSettings.InitializationScriptBrowseButton_Title"));

							String path = storedConfig.macScriptPath;
							int lastSeparatorIndex = path
									.lastIndexOf(File.separator);
							if (lastSeparatorIndex != -1)
								dialog.setFilterPath(path.substring(0,
										lastSeparatorIndex));

							path = dialog.open();
							if (path != null) {
								storedConfig.macScriptPath = path;
								macScriptText
										.setText(storedConfig.macScriptPath);
							}
						}
					});

			// Variables button
			macScriptVariablesButton = new Button(group, SWT.NONE);
			macScriptVariablesButton
					.setText(Messages
							.getString("DebuggerTab.ClientVariablesButton")); //$NON-NLS-1$
			macScriptVariablesButton
					.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							// Inserts a chosen variable expression into the script path field.
							MacScriptVariablesButtonSelected(macScriptText);
						}
					});

		}

		// JTAG Daisy Chain Options Group
		daisyChainSection: {

			// Create grouping
			group = new Group(stackedGroups, SWT.NONE);
			layout = new GridLayout(4, false);
			group.setLayout(layout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			group.setLayoutData(data);
			group.setText(Messages.getString("AdvancedSettings.JtagDaisyChainTitle")); //$NON-NLS-1$

			// Daisy chain enable checkbox
			useDaisyChainButton = new Button(group, SWT.CHECK);
			data = new GridData();
			data.horizontalSpan = 2;
			useDaisyChainButton.setLayoutData(data);
			useDaisyChainButton.setText(Messages.getString("AdvancedSettings.JtagDaisyChainEnableButton")); //$NON-NLS-1$
			// The TAP and pre-IR fields are editable only while the daisy chain is enabled.
			useDaisyChainButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					boolean enabled = ((Button) e.getSource()).getSelection();
					jtagTapNumberText.setEnabled(enabled);
					jtagPreIrNumberText.setEnabled(enabled);
				}
			});

			// JTAG help button showing the daisy chain diagram
			Button infoButton = new Button(group, SWT.NONE);
			infoButton.setText(Messages.getString("AdvancedSettings.JtagInfoButton")); //$NON-NLS-1$
			data = new GridData();
			data.horizontalSpan = 2;
			infoButton.setLayoutData(data);
			// Opens a small OK-only dialog that shows a bitmap loaded from a folder relative to
			// the GDB server path.
			infoButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Dialog dialog = new Dialog(getShell()) {
						@Override
						protected Control createDialogArea(Composite parent) {
							Composite container = (Composite) super.createDialogArea(parent);

							getShell().setText(
									Messages.getString("AdvancedSettings.DaisyChainInfoTitle")); //$NON-NLS-1$

							Image image = new Image(parent.getDisplay(),
									Utils.getGdbServerPath() + ".." //$NON-NLS-1$
											+ File.separator + "icons" //$NON-NLS-1$
											+ File.separator + "Daisy_Chain_Diagram.bmp"); //$NON-NLS-1$

							Label label = new Label(container, SWT.NONE);
							label.setImage(image);
							// An SWT Image holds native resources, so it is disposed together with
							// the label that shows it.
							label.addDisposeListener(event -> image.dispose());

							return container;
						}

						@Override
						protected void createButtonsForButtonBar(Composite parent) {
							createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
						}
					};
					dialog.open();
				}
			});

			// TAP index label
			label = new Label(group, SWT.LEFT);
			label.setText(Messages.getString("AdvancedSettings.JtagDaisyChainTapLabel")); //$NON-NLS-1$

			// TAP index textbox
			jtagTapNumberText = new Text(group, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			data = new GridData();
			data.widthHint = TEXT_FIELD_WIDTH_HINT;
			jtagTapNumberText.setLayoutData(data);
			jtagTapNumberText.addVerifyListener(new NumericVerifier());

			// Pre-IR bits label
			label = new Label(group, SWT.LEFT);
			label.setText(Messages.getString("AdvancedSettings.JtagDaisyChainPreIRLabel")); //$NON-NLS-1$

			// Pre-IR bits textbox
			jtagPreIrNumberText = new Text(group, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
			data = new GridData();
			data.widthHint = TEXT_FIELD_WIDTH_HINT;
			jtagPreIrNumberText.setLayoutData(data);
			jtagPreIrNumberText.addVerifyListener(new NumericVerifier());
		}

		// Erase Options
		eraseOptionsSection: {

			group = new Group(stackedGroups, SWT.NONE);
			layout = new GridLayout(4, false);
			group.setLayout(layout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			group.setLayoutData(data);
			group.setText(Messages.getString("AdvancedSettings.EraseOptionsTitle")); //$NON-NLS-1$

			// "Erase Options" combo box
			eraseOptionSelectCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
			data = new GridData();
			data.horizontalSpan = 2;
			data.widthHint = 300;
			eraseOptionSelectCombo.setLayoutData(data);
		}

		// Partial Preserve Regions
		preserveRegionsSection: {

			// Create a group for the preserve ranges
			group = new Group(container, SWT.NONE);
			layout = new GridLayout();
			group.setLayout(layout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			group.setLayoutData(data);
			group.setText(Messages
					.getString("AdvancedSettings.PreserveRangeTitle")); //$NON-NLS-1$

			// Preserve range prompt label
			label = new Label(group, SWT.WRAP | SWT.LEFT);
			data = new GridData();
			data.widthHint = 205;
			label.setLayoutData(data);
			label.setText(Messages
					.getString("AdvancedSettings.PreserveRangePrompt")); //$NON-NLS-1$

			// Ranges are numbered from 0 in their checkbox text.
			for (int i = 0; i < MemoryRange.NUM_PRESERVE_RANGES; i++) {
				preserveRangeArray[i].createDialogArea(group, i);
			}
		}

		// Program / Verify Options
		programVerifySection: {

			// Create grouping
			group = new Group(container, SWT.NONE);
			layout = new GridLayout(3, false);
			group.setLayout(layout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			group.setLayoutData(data);
			group.setText(Messages
					.getString("AdvancedSettings.ProgramTrimTitle")); //$NON-NLS-1$

			// Program trim checkbox
			programTrimButton = new Button(group, SWT.CHECK | SWT.LEFT);
			data = new GridData();
			data.horizontalSpan = 3;
			programTrimButton.setLayoutData(data);
			programTrimButton.setText(Messages
					.getString("AdvancedSettings.ProgramTrimAndCalculateButton")); //$NON-NLS-1$
			// The custom-trim field is enabled only while both the program-trim and custom-trim
			// boxes are checked; the dialog is then revalidated.
			programTrimButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					boolean enabled = ((Button) e.getSource()).getSelection();
					customTrimButton.setEnabled(enabled);
					customTrimText.setEnabled(enabled
							&& customTrimButton.getSelection());
					errorCheck();
				}
			});

			// Default trim label
			label = new Label(group, SWT.LEFT);
			label.setText(Messages.getString("AdvancedSettings.ProgramTrimDefaultLabel")); //$NON-NLS-1$

			// programTrimDefaultLabel
			programTrimDefaultLabel = new Label(group, SWT.LEFT);
			programTrimRangeLabel = new Label(group, SWT.LEFT);

			// Custom trim checkbox
			customTrimButton = new Button(group, SWT.CHECK | SWT.LEFT);
			customTrimButton.setText(Messages
					.getString("AdvancedSettings.ProgramTrimUseCustomTrim")); //$NON-NLS-1$
			customTrimButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					boolean enabled = ((Button) e.getSource()).getSelection();
					customTrimText.setEnabled(enabled);
					errorCheck();
				}
			});

			// Shown by errorCheck when custom trim is in use and its value lies outside the DDF
			// trim range.
			trimWarning = new ControlDecoration(customTrimButton, SWT.TOP | SWT.RIGHT);
			trimWarning.setDescriptionText(Messages.getString("AdvancedSettings.ProgramTrimWarning"));
			fieldDecoration = FieldDecorationRegistry
	                .getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
			trimWarning.setImage(fieldDecoration.getImage());

			// "Custom trim frequency text box"
			customTrimText = new Text(group, SWT.BORDER);
			data = new GridData();
			data.widthHint = TEXT_FIELD_WIDTH_HINT;
			data.horizontalIndent = 5;
			customTrimText.setLayoutData(data);
			customTrimText.addVerifyListener(new VerifyListener() {
				public void verifyText(VerifyEvent e) {

					// getText returns the field's text before this edit, so a second '.' is
					// refused while one is already present.
					String text = ((Text) e.getSource()).getText();

					// Control characters such as backspace
					if (Character.isISOControl(e.character))
						e.doit = true;

					// Accept only one '.' character
					else if (e.character == '.')
						e.doit = (!text.contains(".")); //$NON-NLS-1$

					// Verify if it's digit
					else
						e.doit = e.text.matches("\\d"); //$NON-NLS-1$
				}
			});
			customTrimText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					try {
						errorCheck();
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}
				}
			});

			label = new Label(group, SWT.LEFT);
			label.setText(Messages.getString("AdvancedSettings.ProgramTrimUnitLabel")); //$NON-NLS-1$

		}

		// Partition data flash
		partitionFlexNvmSection: {

			group = new Group(container, SWT.NONE);
			layout = new GridLayout();
			layout.numColumns = 3;
			group.setLayout(layout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			group.setLayoutData(data);
			group.setText(Messages.getString("AdvancedSettings.PartitionTitle")); //$NON-NLS-1$

			enablePartitionButton = new Button(group, SWT.CHECK | SWT.LEFT);
			enablePartitionButton
					.setText(Messages
							.getString("AdvancedSettings.PartitionDoPartitionButton"));
			enablePartitionButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					boolean enabled = ((Button) e.getSource()).getSelection();
					partitionParameterText.setEnabled(enabled);
					try {
						errorCheck();
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}
				}
			});

			// Reuses the DEC_ERROR decoration fetched in the trim section.
			partitionWarning = new ControlDecoration(enablePartitionButton, SWT.TOP | SWT.RIGHT);
			partitionWarning.setDescriptionText(Messages.getString("AdvancedSettings.PartitionWarning"));
			partitionWarning.setImage(fieldDecoration.getImage());

			partitionParameterText = new Text(group, SWT.BORDER);
			data = new GridData();
			data.widthHint = TEXT_FIELD_WIDTH_HINT;
			partitionParameterText.setLayoutData(data);
			// Four hex digits: two for EEPROM and two for FlexNVM.
			partitionParameterText.setTextLimit(4);
			partitionParameterText.addVerifyListener(new VerifyListener() {
				public void verifyText(VerifyEvent e) {

					// Control characters such as backspace
					if (Character.isISOControl(e.character))
						e.doit = true;

					// Accept only hex digits
					else
						e.doit = e.text.matches("[0-9a-fA-F]"); //$NON-NLS-1$
				}
			});

			partitionParameterText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					try {
						errorCheck();
					} catch (NullPointerException ex) {
						ex.printStackTrace();
					}
				}
			});

			label = new Label(group, SWT.NONE);
			label.setText(Messages
					.getString("AdvancedSettings.PartitionHint1")); //$NON-NLS-1$

			preservePartitionButton = new Button(group, SWT.CHECK | SWT.LEFT);
			preservePartitionButton
					.setText(Messages
							.getString("AdvancedSettings.PartitionPreservePartitionButton"));

			// Empty labels fill cells of the three-column grid, so both partition hint labels land
			// in the third column beneath the first hint.
			label = new Label(group, SWT.NONE);

			partionEepromLabel = new Label(group, SWT.LEFT);
			label = new Label(group, SWT.NONE);
			label = new Label(group, SWT.NONE);
			partitionFlexnvmLabel = new Label(group, SWT.LEFT);

		}

		// Must run last, since it writes to widgets from every section.
		updateDialog();

		return container;
	}

	/**
	 * Inserts the chosen expression at the cursor instead of replacing the field's text.
	 */
	private void MacScriptVariablesButtonSelected(Text text) {
		StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(
				getShell());
		if (dialog.open() == Dialog.OK) {
			text.insert(dialog.getVariableExpression());
		}
	}

	/**
	 * Requires exactly four characters, so "a32" fails even though "0a32" has the same value.
	 * Example: "0a32" gives EEPROM 0x0a = 10 and FlexNVM 0x32 = 50, and each must lie within its
	 * inclusive DDF range. Each call re-reads the DDF file through getDynamicRanges.
	 */
	private boolean isPartitionValid(String partition) {
		boolean valid = true;

		if (partition.length() != 4)
			valid = false;
		else {
			DynamicRanges dr = getDynamicRanges();

			int partitionInt, eeprom, flexNvm;
			try {
				partitionInt = Integer.parseInt(partition, 16);
			} catch (NumberFormatException e) {
				partitionInt = 0;
			}

			eeprom = (partitionInt & 0xff00) >> 8;
			flexNvm = (partitionInt & 0xff);

			if (eeprom < dr.partitionEepromStart
					|| eeprom > dr.partitionEepromEnd)
				valid = false;
			if (flexNvm < dr.partitionFlexNvmStart
					|| flexNvm > dr.partitionFlexNvmEnd)
				valid = false;
		}

		return valid;
	}

	/**
	 * Text that does not parse, such as "" or ".", counts as 0. The value must lie within
	 * trimBegin..trimEnd inclusive. If the DDF could not be loaded, both bounds are 0, so only 0
	 * passes.
	 */
	private boolean isTrimValid(String trim) {
		DynamicRanges dr = getDynamicRanges();

		boolean valid = true;

		double trimValue;
		try {
			trimValue = Double.parseDouble(trim);

		} catch (NumberFormatException e) {
			trimValue = 0;
		}

		if (trimValue < dr.trimBegin)
			valid = false;

		else if (trimValue > dr.trimEnd)
			valid = false;

		return valid;
	}

	/**
	 * By default the list holds only the erase-module item and stays disabled, with position 0
	 * mapped to code 1. Only when the DDF's runcontrol flashmemoryprotection is 1 and the built-in
	 * algorithm is selected is that algorithm's S-record file parsed. A running algorithm's
	 * command table then decides the items.
	 */
	private void updateEraseOptions() {
		int flashmemoryprotection = 0;
		File algorithmFile = null;
		try {
			Wini ddfIni = getDdfFile();
			String flashMemoryProtectionValue = ddfIni.get("runcontrol", "flashmemoryprotection"); //$NON-NLS-1$ //$NON-NLS-2$
			if (flashMemoryProtectionValue != null) {
				flashmemoryprotection = Integer
						.parseInt(flashMemoryProtectionValue);
			} else {
				flashmemoryprotection = 0;
			}
		} catch (IOException e) {
			flashmemoryprotection = 0;
			e.printStackTrace();
		}

		eraseOptionSelectCombo.removeAll();
		eraseOptionSelectCombo.add(Messages
				.getString("AdvancedSettings.EraseModuleItem"));
		eraseOptionSelectCombo.select(0);
		eraseOptionSelectCombo.setEnabled(false);
		// The map follows the list shown: its one item erases the module (code 1).
		storedConfig.eraseComboToCommand.clear();
		storedConfig.eraseComboToCommand.put(0, 1);

		if (flashmemoryprotection == 1 && !alternativeAlgorithmButton.getSelection()) {
			int comboIndex = algorithmSelectCombo.getSelectionIndex();
			String algorithmName = algorithmSelectCombo.getItem(comboIndex);
			// The same folder as getDdfFile, built from the first two underscore-separated parts
			// of deviceString, but the file is the algorithm named in the combo.
			String[] vfdStrings = parentDialog.deviceString.split("_"); //$NON-NLS-1$
			algorithmFile = new File(Utils.getGdbServerPath() + "gdi" + File.separator //$NON-NLS-1$
					+ "P&E" + File.separator + "supportFiles_ARM" //$NON-NLS-1$ //$NON-NLS-2$
					+ File.separator + vfdStrings[0] + File.separator
					+ vfdStrings[1] + File.separator + algorithmName);

			AlgorithmParser algParser = new AlgorithmParser();
			algParser.parseSRecords(algorithmFile);

			if (algParser.isRunningAlgorithm()) {
				byte[] cmdTable = algParser.getCommandTable();

				// The list can be changed only when the algorithm reports at least one command.
				if (cmdTable.length != 0)
					eraseOptionSelectCombo.setEnabled(true);

				eraseOptionSelectCombo.removeAll();
				String tempString;
				// Flags instead of direct adds, so a command that appears several times in the
				// table yields one item.
				boolean eraseModuleAvailable = false, eraseObjectFileAvailable = false, eraseObjectFileUnlockAvailable = false;
				for (int i = 0; i < cmdTable.length; i++) {
					switch (cmdTable[i]) {

					case 0x1f: // Erase object file
						eraseObjectFileAvailable = true;
						break;

					case 0x09: // Erase module (per options)
						eraseModuleAvailable = true;
						break;

					case 0x22: // Erase object and unlock
						eraseObjectFileUnlockAvailable = true;
						break;
					}
				}

				// Items are added in a fixed order (object file, module, object and unlock), and
				// each item's position is recorded. Example: a table holding only 0x09 and 0x22
				// gives [module, object and unlock] with the map {0→1, 1→2}.
				storedConfig.eraseComboToCommand.clear();

				if (eraseObjectFileAvailable) {
					tempString = Messages
							.getString("AdvancedSettings.EraseObjectFileItem");
					eraseOptionSelectCombo.add(tempString);
					storedConfig.eraseComboToCommand
							.put(eraseOptionSelectCombo.indexOf(tempString), 0);
				}

				if (eraseModuleAvailable) {
					tempString = Messages
							.getString("AdvancedSettings.EraseModuleItem");
					eraseOptionSelectCombo.add(tempString);
					storedConfig.eraseComboToCommand
							.put(eraseOptionSelectCombo.indexOf(tempString), 1);
				}

				if (eraseObjectFileUnlockAvailable) {
					tempString = Messages
							.getString("AdvancedSettings.EraseObjectFileUnlockItem");
					eraseOptionSelectCombo.add(tempString);
					storedConfig.eraseComboToCommand
							.put(eraseOptionSelectCombo.indexOf(tempString), 2);
				}
			    // The stored index is applied to the rebuilt list. It addresses the position in
			    // the list, not a command code. An index past the list's end selects the first item.
			    eraseOptionSelectCombo.select(storedConfig.eraseOptionIndex);
			    if (eraseOptionSelectCombo.getSelectionIndex() < 0)
			    	eraseOptionSelectCombo.select(0);
			}
		}
	}

	/**
	 * Pushes storedConfig into the widgets, with enablement taken from the parent tab. The
	 * algorithm, erase, trim and partition sections are set only after the DDF loads. If it fails,
	 * those widgets keep their freshly built state.
	 */
	private void updateDialog() {
		// Initialization Scripts
		{

			boolean localServerEnabled = parentDialog.localLaunchButton.getSelection();
			boolean run_script = storedConfig.macScriptEnabled;
			macScriptButton.setSelection(run_script);
			macScriptButton.setEnabled(localServerEnabled);
			macScriptText.setText(storedConfig.macScriptPath);
			// The script path controls are enabled only when the script is on and the GDB server
			// is launched locally.
			initializationScriptSelected(run_script && localServerEnabled);

		}

		// Daisy Chain
		{

			useDaisyChainButton.setSelection(storedConfig.useDaisyChain);

			// Disable option basen on debug port and connection type
			boolean enabled = ( !parentDialog.swdButton.getSelection() ) && parentDialog.localLaunchButton.getSelection();
			useDaisyChainButton.setEnabled(enabled);
			enabled = enabled && storedConfig.useDaisyChain;
			jtagTapNumberText.setEnabled(enabled);
			jtagPreIrNumberText.setEnabled(enabled);

			jtagTapNumberText.setText(String
					.valueOf(storedConfig.jtagTapNumber));
			jtagPreIrNumberText.setText(String
					.valueOf(storedConfig.jtagPreIrNumber));
		}

		
		// Values are shown in hex, for example 4096 as "1000". setText fires the modify listeners,
		// which run errorCheck; the OK button does not exist yet here, and errorCheck allows for
		// that.
		for (MemoryRange memRange : preserveRangeArray) {
			
			boolean enabled = memRange.config.preserveRange;
			memRange.preserveRangeButton.setSelection(enabled);
			
			memRange.fromText.setText(Long.toHexString(memRange.config.fromValue));
			memRange.toText.setText(Long.toHexString(memRange.config.toValue));
			memRange.setEnabled(enabled);
			if (enabled) {
				if (memRange.isRangeValid(memRange.fromText.getText(), memRange.toText.getText())) {
					memRange.preserveWarning.hide();
				}
				else
					memRange.preserveWarning.show();
			}
			else
				memRange.preserveWarning.hide();
		}
		
		// Flash Selection and Options
		try {
			String algorithm;
			int numAlgs;
			Wini ddfIni = getDdfFile();
			// Sections were lower-cased on load by getDdfFile's Config, so the device section must
			// be looked up in lower case.
			algorithm = ddfIni.get(parentDialog.deviceString.toLowerCase(), "flashalg"); //$NON-NLS-1$
			numAlgs = ddfIni.get(parentDialog.deviceString.toLowerCase(), "numaltalgs", int.class); //$NON-NLS-1$
			// The base flashalg becomes item 0, and flashalg1..flashalgN follow, so the stored
			// algorithmIndex is a position in that order.
			algorithmSelectCombo.add(algorithm);

			if (numAlgs > 0) {
				for (int i = 1; i <= numAlgs; i++) {
					algorithm = ddfIni.get(parentDialog.deviceString.toLowerCase(), "flashalg" + i); //$NON-NLS-1$
					algorithmSelectCombo.add(algorithm);
				}
			}
			// SWT ignores an out-of-range index here and leaves nothing selected.
			algorithmSelectCombo.select(storedConfig.algorithmIndex);

			alternativeAlgorithmButton
					.setSelection(storedConfig.useAlternativeAlgorithm);

			{
				File file = new File(storedConfig.alternativeAlgorithmPath);
				selectedAlgorithm.setText(file.getName());
			}

			algorithmSelectCombo.setEnabled(parentDialog.localLaunchButton.getSelection());
			alternativeAlgorithmButton.setEnabled(parentDialog.localLaunchButton.getSelection());
			boolean enabled = parentDialog.localLaunchButton.getSelection() && storedConfig.useAlternativeAlgorithm;
			algorithmBrowseButton.setEnabled(enabled);
			selectedAlgorithm.setVisible(enabled);

			// Must follow the algorithm list and the alternative checkbox, because
			// updateEraseOptions reads both.
			updateEraseOptions();

			// Program Trim Section
			enabled = storedConfig.programTrim;
			
			programTrimButton.setSelection(enabled);

			customTrimButton.setEnabled(enabled);
			customTrimButton.setSelection(storedConfig.useCustomTrim);
			
			enabled = enabled && storedConfig.useCustomTrim;
			
			// Converts stored hundredths back to decimal text: 1234 becomes "12.34", and 0 becomes
			// "0.0".
			double param = storedConfig.customTrimFrequency;
			
			param = param / 100.0;
			customTrimText.setText(String.valueOf(param));
			customTrimText.setEnabled(enabled);
			
			if (enabled) {
				if (isTrimValid(customTrimText.getText()))
					trimWarning.hide();
				else
					trimWarning.show();
			}
			else
				trimWarning.hide();

			// Partition EEPROM
			enabled = storedConfig.enablePartitioning;
			
			enablePartitionButton.setSelection(enabled);
			
			// Four digits, as isPartitionValid requires, so a stored value reopens valid.
			partitionParameterText.setText(String.format("%04x", storedConfig.partitionParam)); //$NON-NLS-1$
			partitionParameterText.setEnabled(enabled);
			
			if (enabled) {
				if (isPartitionValid(partitionParameterText.getText()))
					partitionWarning.hide();
				else
					partitionWarning.show();
			}
			else
				partitionWarning.hide();
			preservePartitionButton
					.setSelection(storedConfig.preserveParition);

			// Runs after the enable settings above, because it may disable the trim and partition
			// controls when the DDF offers neither.
			updateDynamicLabels();

		} catch (InvalidFileFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the path field and its two buttons change; the checkbox keeps its own state.
	 */
	private void initializationScriptSelected(boolean enabled) {
		macScriptText.setEnabled(enabled);
		macScriptBrowseButton.setEnabled(enabled);
		macScriptVariablesButton.setEnabled(enabled);
	}

	/**
	 * Needs deviceString to have at least three underscore-separated parts. Example: "A_B_C" gives
	 * …supportFiles_ARM/A/B/C.DDF under the GDB server's gdi folder. Section names are lower-cased
	 * on load, so callers look sections up in lower case.
	 */
	private Wini getDdfFile() throws IOException, InvalidFileFormatException {
		String[] vfdStrings = parentDialog.deviceString.split("_"); //$NON-NLS-1$
		File ddfFile = new File(Utils.getGdbServerPath() + "gdi" + File.separator //$NON-NLS-1$
				+ "P&E" + File.separator + "supportFiles_ARM" //$NON-NLS-1$ //$NON-NLS-2$
				+ File.separator + vfdStrings[0] + File.separator
				+ vfdStrings[1] + File.separator + vfdStrings[2] + ".DDF");

		Wini ddfIni = new Wini();
		Config config = new Config();
		config.setLowerCaseSection(true);
		ddfIni.setConfig(config);
		ddfIni.load(ddfFile);

		return ddfIni;
	}

	/**
	 * Accepts single digits and control characters; the JTAG fields use it.
	 */
	class NumericVerifier implements VerifyListener {
		public void verifyText(VerifyEvent e) {
			// Control characters such as backspace
			if (Character.isISOControl(e.character))
				e.doit = true;

			// Verify if it's digit
			else
				e.doit = e.text.matches("\\d"); //$NON-NLS-1$
		}
	}

	/**
	 * Limits read from the DDF. Every field stays 0 when the file cannot be loaded.
	 */
	private class DynamicRanges {
		double trimDefault;
		double trimBegin;
		double trimEnd;
		int partitionEepromStart;
		int partitionEepromEnd;
		int partitionFlexNvmStart;
		int partitionFlexNvmEnd;
	}

	/**
	 * Re-reads the DDF on every call. partition_begin and partition_end are four hex characters,
	 * split into an EEPROM byte and a FlexNVM byte: "0a20" gives an EEPROM start of 10 and a
	 * FlexNVM start of 32. A missing entry becomes "0000", which makes both bytes 0.
	 */
	private DynamicRanges getDynamicRanges() {
		DynamicRanges out = new DynamicRanges();

		try {
			Wini ddfIni = getDdfFile();

			// A missing trim or partition entry reads as 0, as for a file that cannot be loaded.
			out.trimDefault = ddfIni.get("runcontrol", "trim_default", double.class); //$NON-NLS-1$ //$NON-NLS-2$
			out.trimBegin = ddfIni.get("runcontrol", "trim_begin", double.class); //$NON-NLS-1$ //$NON-NLS-2$
			out.trimEnd = ddfIni.get("runcontrol", "trim_end", double.class); //$NON-NLS-1$ //$NON-NLS-2$
			String partitionStart = Objects.requireNonNullElse(ddfIni.get("runcontrol", "partition_begin"), "0000"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String partitionEnd = Objects.requireNonNullElse(ddfIni.get("runcontrol", "partition_end"), "0000"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			out.partitionEepromStart = Integer.parseInt(partitionStart.substring(0, 2), 16);
			out.partitionEepromEnd = Integer.parseInt(partitionEnd.substring(0, 2), 16);
			out.partitionFlexNvmStart = Integer.parseInt(partitionStart.substring(2), 16);
			out.partitionFlexNvmEnd = Integer.parseInt(partitionEnd.substring(2), 16);

		} catch (InvalidFileFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return out;

	}

	/**
	 * Only disables controls; enabling is left to updateDialog, which runs first. A trimDefault of
	 * 0 turns off the trim controls, and a partitionEepromEnd of 0 turns off the partition
	 * controls. The labels still show the values read, zeros included.
	 */
	private void updateDynamicLabels() {

		DynamicRanges dr = getDynamicRanges();
		String value;

		// Only allow programTrim if trim applies
		if (dr.trimDefault == 0) {
			programTrimButton.setEnabled(false);
			customTrimButton.setEnabled(false);
			customTrimText.setEnabled(false);
		}

		programTrimDefaultLabel.setText(Double.toString(dr.trimDefault));
		value = String.format(
				Messages.getString("AdvancedSettings.ProgramTrimValidRange"),
				Double.toString(dr.trimBegin), Double.toString(dr.trimEnd));
		programTrimRangeLabel.setText(value);

		// Only allow FlexNVM options if applies
		if (dr.partitionEepromEnd == 0) {
			enablePartitionButton.setEnabled(false);
			partitionParameterText.setEnabled(false);
			preservePartitionButton.setEnabled(false);
		}

		value = Messages.getString("AdvancedSettings.PartitionHint2");
		value = String.format(value, dr.partitionEepromStart,
				dr.partitionEepromEnd);
		partionEepromLabel.setText(value);
		value = Messages.getString("AdvancedSettings.PartitionHint3");
		value = String.format(value, dr.partitionFlexNvmStart,
				dr.partitionFlexNvmEnd);
		partitionFlexnvmLabel.setText(value);
	}

	/* Dialog Automated */

	@Override
	protected void okPressed() {
		// update must run before super.okPressed, which closes the dialog and disposes the widgets
		// that update reads.
		storedConfig.update();
		super.okPressed();
	}

	/* Public Methods to read out variables */

	public static boolean getMacPathExist() {
		// Reflects the most recent getGdbServerCommandLineArray call in any instance, and false
		// before the first call.
		return MacPathExists;
	}

	public static boolean getInitScriptPath() {
		// Returns whether the most recent command-line build had the init script enabled, not a
		// path.
		return use_init_script;
	}

	/* Default values for the launch configuration */

	public static void setDefaults(ILaunchConfigurationWorkingCopy configuration) {

		// Initialization Scripts
		configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.macScript",
				""); //$NON-NLS-1$ //$NON-NLS-2$

		// These defaults match the fallbacks in initializeFrom. eraseOptionIndex is not written
		// here, so initializeFrom reads it as 0.
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.macScriptEnable", false); //$NON-NLS-1$

		// Daisy Chain
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.useDaisyChain", false); //$NON-NLS-1$
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.jtagTapNumber", 0); //$NON-NLS-1$
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.jtagPreIrBits", 0); //$NON-NLS-1$

		// PartialPreserveRegions
		for (int i = 0; i < MemoryRange.NUM_PRESERVE_RANGES; i++) {
			// Each range defaults to 0..3, the smallest range that isRangeValid accepts.
			configuration.setAttribute(
					"com.pridefen.debug.gdbjtag.pne.preserveMemory" + i, false);

			configuration.setAttribute(
					"com.pridefen.debug.gdbjtag.pne.preserveMemoryFrom" + i, "0");

			configuration.setAttribute(
					"com.pridefen.debug.gdbjtag.pne.preserveMemoryTo" + i, "3");
		}
		// Flash Selection
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.algorithmIndex", 0); //$NON-NLS-1$
		configuration
				.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.useAlternativeAlgorithm", false); //$NON-NLS-1$
		configuration
				.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.alternativeAlgorithmPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Program Trim
		configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.programtrim",
				false); // $NON-NLS-1$
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.useCustomTrim", false); //$NON-NLS-1$
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.customTrimFrequency", 0); //$NON-NLS-1$

		// Partition EEPROM
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.doPartitioning", false); //$NON-NLS-1$
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.partitionParam", 0); //$NON-NLS-1$
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.preservePartioning", false); //$NON-NLS-1$

		// Erase Options
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.eraseOptionsenabled", false);
		// "EM" with no unlock matches code 1 (erase module) in performApply.
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.eraseCommandParam", "EM");
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.executeUnlockCommand", false);
	}

	/**
	 * Fills only stored values and touches no widget, so it must run before the dialog opens for
	 * updateDialog to show them. One try covers every read, so a CoreException leaves the later
	 * fields at their previous values.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		try {

			storedConfig.macScriptEnabled = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.macScriptEnable", //$NON-NLS-1$
							false);

			storedConfig.macScriptPath = configuration.getAttribute(
					"com.pridefen.debug.gdbjtag.pne.macScript", ""); //$NON-NLS-1$ //$NON-NLS-2$

			storedConfig.useDaisyChain = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.useDaisyChain", false); //$NON-NLS-1$

			storedConfig.jtagTapNumber = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.jtagTapNumber", 0); //$NON-NLS-1$

			storedConfig.jtagPreIrNumber = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.jtagPreIrBits", 0); //$NON-NLS-1$

			for (int i = 0; i < MemoryRange.NUM_PRESERVE_RANGES; i++) {
				preserveRangeArray[i].config.preserveRange = 
						configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.preserveMemory" + i,
								false);

				String param = 
						configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.preserveMemoryFrom" + i,
								"0");
				// Ranges are stored as hex strings, which performApply writes with
				// Long.toHexString.
				preserveRangeArray[i].config.fromValue = Long.parseLong(param,
						16);

				param = 
						configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.preserveMemoryTo" + i,
								"3");
				
				preserveRangeArray[i].config.toValue = Long.parseLong(param, 16);
			}

			storedConfig.algorithmIndex = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.algorithmIndex", 0); //$NON-NLS-1$

			storedConfig.useAlternativeAlgorithm = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.useAlternativeAlgorithm", //$NON-NLS-1$
							false);

			storedConfig.alternativeAlgorithmPath = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.alternativeAlgorithmPath", ""); //$NON-NLS-1$ //$NON-NLS-2$

			storedConfig.programTrim = configuration.getAttribute(
					"com.pridefen.debug.gdbjtag.pne.programtrim", false);

			storedConfig.useCustomTrim = configuration.getAttribute(
					"com.pridefen.debug.gdbjtag.pne.useCustomTrim", false);

			// Kept in hundredths, as update produces it.
			int customTrimInt = configuration.getAttribute(
					"com.pridefen.debug.gdbjtag.pne.customTrimFrequency", 0);
			storedConfig.customTrimFrequency = customTrimInt;

			storedConfig.enablePartitioning = configuration.getAttribute(
					"com.pridefen.debug.gdbjtag.pne.doPartitioning", false);
			storedConfig.partitionParam = configuration.getAttribute(
					"com.pridefen.debug.gdbjtag.pne.partitionParam", 0);

			storedConfig.preserveParition = configuration.getAttribute(
					"com.pridefen.debug.gdbjtag.pne.preservePartioning", false);

			// Erase Options
			storedConfig.eraseOptionIndex = configuration.getAttribute(
					"com.pridefen.debug.gdbjtag.pne.eraseOptionIndex", 0);

		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

	/* Launch Configuration Interface Functions Here */

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {

		// Writes storedConfig, not the widgets, so edits reach the configuration only after OK has
		// run update.
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.macScriptEnable", /* $NON-NLS-1$ */
				storedConfig.macScriptEnabled);

		configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.macScript", /* $NON-NLS-1$ */
				storedConfig.macScriptPath);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.useDaisyChain", /* $NON-NLS-1$ */
				storedConfig.useDaisyChain);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.jtagTapNumber", /* $NON-NLS-1$ */
				storedConfig.jtagTapNumber);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.jtagPreIrBits", /* $NON-NLS-1$ */
				storedConfig.jtagPreIrNumber);

		for (int i = 0; i < MemoryRange.NUM_PRESERVE_RANGES; i++) {
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.preserveMemory" + i, /* $NON-NLS-1$ */
				preserveRangeArray[i].config.preserveRange);

		configuration
				.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.preserveMemoryFrom" + i, /* $NON-NLS-1$ */
						Long.toHexString(preserveRangeArray[i].config.fromValue));

		configuration
				.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.preserveMemoryTo" + i, /* $NON-NLS-1$ */
						Long.toHexString(preserveRangeArray[i].config.toValue));
		
		}
		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.algorithmIndex", /* $NON-NLS-1$ */
				storedConfig.algorithmIndex);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.useAlternativeAlgorithm", /* $NON-NLS-1$ */
				storedConfig.useAlternativeAlgorithm);

		configuration
				.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.alternativeAlgorithmPath", /* $NON-NLS-1$ */
						storedConfig.alternativeAlgorithmPath);

		configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.programtrim", /* $NON-NLS-1$ */
				storedConfig.programTrim);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.useCustomTrim", /* $NON-NLS-1$ */
				storedConfig.useCustomTrim);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.customTrimFrequency", /* $NON-NLS-1$ */
				storedConfig.customTrimFrequency);

		configuration
				.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.doPartitioning", /* $NON-NLS-1$ */
						storedConfig.enablePartitioning);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.partitionParam", /* $NON-NLS-1$ */
				storedConfig.partitionParam);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.preservePartioning", /* $NON-NLS-1$ */
				storedConfig.preserveParition);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.eraseOptionIndex", /* $NON-NLS-1$ */
				storedConfig.eraseOptionIndex);

		configuration.setAttribute(
				"com.pridefen.debug.gdbjtag.pne.eraseOptionsenabled", /* $NON-NLS-1$ */
				storedConfig.eraseOptionEnabled);

		// The map is empty until updateEraseOptions has run, so while the dialog has never opened,
		// this instance does not write the erase attributes.
		if (!storedConfig.eraseComboToCommand.isEmpty()) {
			// eraseOptionIndex is a position in the combo; the map turns it into a command code.
			// Example: with [module, object and unlock], position 1 maps to code 2, which gives
			// "EO" with unlock on.
			int eraseOptionSelected = storedConfig.eraseComboToCommand
					.get(storedConfig.eraseOptionIndex);
			switch (eraseOptionSelected) {
			case 0: // Erase Object Only
				configuration.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.eraseCommandParam",
						"EO");
				configuration.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.executeUnlockCommand",
						false);
				break;
			case 1: // Erase Module with options
				configuration.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.eraseCommandParam",
						"EM");
				configuration.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.executeUnlockCommand",
						false);
				break;
			case 2: // Erase Object and execute unlock
				configuration.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.eraseCommandParam",
						"EO");
				configuration.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.executeUnlockCommand",
						true);
				break;
			default: // Erase Module by default just in case
				configuration.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.eraseCommandParam",
						"EM");
				configuration.setAttribute(
						"com.pridefen.debug.gdbjtag.pne.executeUnlockCommand",
						false);
			}
		}
	}


	/* Take parameter list and edit the INI */
	public static List<String> getGdbServerCommandLineArray(List<String> commands,
			Wini commandIni, ILaunchConfiguration configuration) {
		// Static: it reads only saved launch attributes and writes into commandIni. The commands
		// list is returned unchanged and is checked only for "-usejtag". It also sets the two
		// static flags read by getMacPathExist and getInitScriptPath.
		int index;
		String sectionString;
		int tempInt;
		boolean tempBool;
		String param;

		sectionString = "STARTUP"; //$NON-NLS-1$

		try {
			use_init_script = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.macScriptEnable", //$NON-NLS-1$
							false);

			if (use_init_script) {
				// Registers one extra user script, whose path is written below.
				commandIni.put("SCRIPTFILE", "NUM_EXTRA_USER_SCRIPTFILES", 1); //$NON-NLS-1$ //$NON-NLS-2$
				String init_script_path = configuration
						.getAttribute(
								"com.pridefen.debug.gdbjtag.pne.macScript", ""); //$NON-NLS-1$ //$NON-NLS-2$
				MacPathExists = false;
				try {
					// Substitutes string variables and trims the path. If substitution fails, the
					// raw path is kept and still written. MacPathExists turns true only for an
					// existing regular file.
					init_script_path = VariablesPlugin.getDefault()
							.getStringVariableManager()
							.performStringSubstitution(init_script_path, false);
					init_script_path = init_script_path.trim();
					// Check to ensure that the file exists at this location
					File tempFile = new File(init_script_path);
					if (tempFile.exists() && !tempFile.isDirectory()) {
						MacPathExists = true;
					}
				} catch (CoreException e) {
					Activator.log(e);
					MacPathExists = false;
				}
				commandIni.put("SCRIPTFILE", "EXTRA_USER_SCRIPTFILE1", //$NON-NLS-1$ //$NON-NLS-2$
						init_script_path);
			}

			// Daisy-chain keys are written only when the server is started with "-usejtag"; TAP
			// and pre-IR values follow only when the chain is on.
			if (commands.contains("-usejtag")) { //$NON-NLS-1$
				tempBool = configuration
						.getAttribute(
								"com.pridefen.debug.gdbjtag.pne.useDaisyChain", false); //$NON-NLS-1$
				commandIni.put(sectionString, "jtag_use_daisy_chain", //$NON-NLS-1$
						tempBool ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
				if (tempBool) {
					commandIni.put(sectionString, "user_specified_daisy_chain", "1"); //$NON-NLS-1$ //$NON-NLS-2$

					tempInt = configuration
							.getAttribute(
									"com.pridefen.debug.gdbjtag.pne.jtagTapNumber", 0); //$NON-NLS-1$
					commandIni.put(sectionString, "jtag_tap_num", tempInt); //$NON-NLS-1$

					tempInt = configuration
							.getAttribute(
									"com.pridefen.debug.gdbjtag.pne.jtagPreIrBits", 0); //$NON-NLS-1$
					commandIni.put(sectionString, "jtag_numbits_pre_ir", tempInt); //$NON-NLS-1$
				}
			}

			sectionString = "PEDEBUG"; //$NON-NLS-1$

			index = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.algorithmIndex", 0); //$NON-NLS-1$
			// The algorithm index is always written. The alternative-algorithm keys appear only
			// when that option is on.
			commandIni.put(sectionString, "CURRENT_ALGORITHM_INDEX", //$NON-NLS-1$
					String.valueOf(index));

			tempBool = configuration
					.getAttribute(
							"com.pridefen.debug.gdbjtag.pne.useAlternativeAlgorithm", //$NON-NLS-1$
							false);
			if (tempBool) {
				commandIni.put(sectionString, "ALTERNATIVE_ALGORITHM_CHECKBOX", "1"); //$NON-NLS-1$ //$NON-NLS-2$
				param = configuration
						.getAttribute(
								"com.pridefen.debug.gdbjtag.pne.alternativeAlgorithmPath", ""); //$NON-NLS-1$ //$NON-NLS-2$
				commandIni.put(sectionString, "ALTERNATIVE_ALGORITHM_PATH", param); //$NON-NLS-1$
			}

		} catch (CoreException e) {
			e.printStackTrace();
		}

		return commands;
	}

	/**
	 * Recomputes every warning from scratch. Trim is checked only when program trim is enabled and
	 * checked and custom trim is ticked. The partition is checked only when enabled and checked. A
	 * range is checked whenever its box is ticked. OK is disabled if any check fails. The button
	 * is null while the dialog area is still being built, and then only the decorations change.
	 */
	void errorCheck() {
		boolean error_found = false;

		trimWarning.hide();
		if (programTrimButton.getEnabled() && programTrimButton.getSelection()) {
			if (customTrimButton.getSelection() && !isTrimValid(customTrimText.getText())) {
				error_found = true;
				trimWarning.show();
			}
		}

		partitionWarning.hide();
		if (enablePartitionButton.getEnabled() && enablePartitionButton.getSelection()) {
			if (!isPartitionValid(partitionParameterText.getText())) {
				error_found = true;
				partitionWarning.show();
			}
		
		}

		for (MemoryRange mr : preserveRangeArray) {
			mr.preserveWarning.hide();
			if (mr.preserveRangeButton.getSelection()) {
				if (!mr.isRangeValid(mr.fromText.getText(), mr.toText.getText())) {
					error_found = true;
					mr.preserveWarning.show();
				}
			}
		}
		
		if (getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(!error_found);
	}

}
