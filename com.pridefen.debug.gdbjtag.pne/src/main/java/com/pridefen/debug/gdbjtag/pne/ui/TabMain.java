package com.pridefen.debug.gdbjtag.pne.ui;

import com.pridefen.debug.gdbjtag.pne.ConfigurationAttributes;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.gdb.internal.ui.launching.CMainTab;
import org.eclipse.cdt.dsf.gdb.launching.LaunchMessages;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Launch configuration tab to specify Project and C/C++ Application 
 */
public class TabMain extends CMainTab {

	/*
	 * Multiple ELF support
	 */
	private ElfFileEntry[] elfFileEntryArray;
	private int numberElfEntries;
	private Label numberEntriesLabel;
	private Text numberEntriesText;
	private Button generateElfFieldsButton;
	private ScrolledComposite scrolledelfComp;
	private Composite elfComp;
	private Label errorLabel;
	
	 public TabMain() {
		super(10);
	}

	/**
	 * One row of the additional ELF area: a label, a path field, a Browse button and a Variables
	 * button. They fill the five columns of elfComp: the label spans 5, the text spans 3 and each
	 * button takes 1.
	 */
	class ElfFileEntry {
		Label elfLabel;
		Text elfText;
		Button browseForElf;
		Button variableButton;
		
		protected void createElfEntry(Composite parent, final int index) {
	           // Additional Elf file label
    		elfLabel = new Label(parent, SWT.LEFT);
    		// index is 1-based as passed by generateAdditionalElfEntries, so the first row is
    		// labelled 1.
    		elfLabel.setText(String.format(Messages.getString("MainTab.ElfLabel"), index));
    		GridData gd = new GridData();
    		gd.horizontalSpan = 5;
    		elfLabel.setLayoutData(gd);
    		
    		// Text field for path
    		elfText = new Text(parent, SWT.SINGLE | SWT.BORDER);
    		gd = new GridData(GridData.FILL_HORIZONTAL);
    		gd.horizontalSpan = 3;
    		elfText.setLayoutData(gd);
    		elfText.addModifyListener(new ModifyListener() {
    			public void modifyText(ModifyEvent e) {
    				// Every edit refreshes the launch dialog so that performApply picks up the
    				// changed path.
    				updateLaunchConfigurationDialog();
    			}
    		});

	        // Browse button for elf 
	        browseForElf = createPushButton(parent, LaunchMessages.getString("Launch.common.Browse_3"), null); //$NON-NLS-1$
	        browseForElf.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent evt) {
	                String text = handleBrowseButtonSelected(String.format(Messages.getString("MainTab.ElfBrowser"), index)); //$NON-NLS-1$
	                // A canceled file dialog gives null or "" and keeps the path.
	                if (text != null && !text.isEmpty())
	                	elfText.setText(text);
					updateLaunchConfigurationDialog();
	            }
	        });
	        
	        // Variables button for elf
	        variableButton = createPushButton(parent, Messages.getString("MainTab.ClientVariablesButton"), null); //$NON-NLS-1$
	        variableButton.addSelectionListener(new SelectionAdapter() {
	            /* (non-Javadoc)
	             * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	             */
	            public void widgetSelected(SelectionEvent e) {
	                variablesButtonSelected(elfText);
	            }
	        });  
		}
		
		/**
		 * Disposes only this row's widgets. The entry object is dropped when elfFileEntryArray is
		 * replaced.
		 */
		protected void close() {
			elfLabel.dispose();
			elfText.dispose();
			browseForElf.dispose();
			variableButton.dispose();
		}
	}

	/**
	 * Opens a dialog to insert variables into ELF file paths.
	 * 
	 * @param text the text box to which selected variables are added
	 */
	private void variablesButtonSelected(Text text) {
		StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(getShell());
		if (dialog.open() == Window.OK) {
			text.insert(dialog.getVariableExpression());
		}
	}

	/**
	 * Get array of additional Elf File Paths
	 * 
	 * @return paths of the additional Elf files
	 */
	public String[] getAdditionalElfFiles() {

		// The result always has numberElfEntries slots. If no rows have been built, those slots
		// stay null.
		String[] additionalElvesToProgram = new String[numberElfEntries];
		
		// Collect the path from each entry
		if ((elfFileEntryArray != null) && (numberElfEntries > 0)) {
			for (int i = 0; i < numberElfEntries; ++i) {
				additionalElvesToProgram[i] = elfFileEntryArray[i].elfText.getText();
			}
		} else {
			return additionalElvesToProgram;
		}
		return additionalElvesToProgram;
	}
	
	/**
	 * Populate the Elf entry box with n elf entries according to the input parameter
	 * 
	 * @param numberEntriesString to determine how many Elf input fields to create
	 */
    protected void generateAdditionalElfEntries(String numberEntriesString) {

    	// Remove the old elf entries
    	if ((elfFileEntryArray != null) && (numberElfEntries > 0)) {
    		// Only the previous rows are disposed here. If the parse below fails, numberElfEntries
    		// keeps its old value and that many rows are rebuilt.
    		for (ElfFileEntry elfEntry : elfFileEntryArray) {
    			elfEntry.close();
    		}
    	}

    	// Use string to create entries
    	try {
    		numberElfEntries = Integer.parseInt(numberEntriesString);
    	} catch (NumberFormatException e) {
    		e.printStackTrace();
    	}

    	elfFileEntryArray = new ElfFileEntry[numberElfEntries];
    	for (int i = 0; i < numberElfEntries; ++i) {
    		elfFileEntryArray[i] = new ElfFileEntry();
    		elfFileEntryArray[i].createElfEntry(elfComp, i + 1);
    	}
    	// The minimum size has to be recomputed after rows change, or the scroll bar will not
    	// reach the new rows.
    	scrolledelfComp.setMinSize(elfComp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    	scrolledelfComp.layout(true);
    	elfComp.layout(true);
	}
  
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		super.performApply(config);

		String[] additionalElvesToProgram = this.getAdditionalElfFiles();
		List<String> addElvesList = new ArrayList<String>();
		for(String additionalElf : additionalElvesToProgram) {
			addElvesList.add(additionalElf);
		}
		
		// Store the paths to be loaded in the configuration
		config.setAttribute("com.pridefen.debug.gdbjtag.pne.ELVES", addElvesList);
		// The count is stored apart from the list because initializeFrom rebuilds rows from the
		// count, not from the list size.
		config.setAttribute("com.pridefen.debug.gdbjtag.pne.NUMBER_ELVES", numberElfEntries);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
        super.initializeFrom(configuration);

		int numberelves = 0;
		List<String> addElvesList = new ArrayList<String>();
		try {
			// If the attributes are absent, this gives zero rows and ADDITIONAL_ELVES_DEFAULT. On
			// a CoreException it keeps 0 and an empty list.
			numberelves = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.NUMBER_ELVES", 0);
			addElvesList = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.ELVES", ConfigurationAttributes.ADDITIONAL_ELVES_DEFAULT);
		} catch (CoreException e) {
			e.printStackTrace();
		}

		// Rows must exist before paths are written into them, because this call replaces
		// elfFileEntryArray.
		generateAdditionalElfEntries(Integer.toString(numberelves));
		numberEntriesText.setText(Integer.toString(numberelves));
		
		if (addElvesList.isEmpty()) {
			return;
		} else {
			// Expects the list to hold at least numberElfEntries paths. performApply writes both
			// from the same array, so they match when saved by this tab.
			for (int i = 0; i < numberElfEntries; ++i) {
				elfFileEntryArray[i].elfText.setText(addElvesList.get(i));;
			}
		}
	}
	
	/**
	 * Overridden method to add the additional Elf fields
	 */
	@Override
	protected void createProjectGroup(Composite parent, int colSpan) {
		super.createProjectGroup(parent, colSpan);
			
		// Scrolled composite allows for scrolling if the number of elf paths is greater than displayable
		scrolledelfComp = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.BORDER);
		scrolledelfComp.setLayout(new GridLayout());
		scrolledelfComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolledelfComp.setExpandVertical(true);
		scrolledelfComp.setExpandHorizontal(true);
		scrolledelfComp.setAlwaysShowScrollBars(true);

		// Create a composite which scrolled composite is placed
		elfComp = new Composite(scrolledelfComp, SWT.NONE);
		// Five columns fit both kinds of row. The header row is label 1 + count field 1 + button 2
		// + error label 1, and each ELF row is 5 + 3 + 1 + 1 laid out over two lines.
		GridLayout elfLayout = new GridLayout(2, false);
		elfLayout.numColumns = 5;
		elfLayout.marginHeight = 0;
		elfLayout.marginWidth = 0;
		elfLayout.marginLeft = 5;
		elfLayout.marginTop = 5;
		elfLayout.marginBottom = 5;
		elfComp.setLayout(elfLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		elfComp.setLayoutData(gd);

		// 'Number of additional Elfs' label
		numberEntriesLabel = new Label(elfComp, SWT.NONE);
		numberEntriesLabel.setText(Messages.getString("MainTab.ElfFieldGeneratorLabel"));
		
		// Text field to specify number of entries
		numberEntriesText = new Text(elfComp, SWT.RIGHT | SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 50;
		numberEntriesText.setLayoutData(gd);
		numberEntriesText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				// Blocks any insertion that contains a non-digit unless the key is Backspace or
				// Delete. A deletion arrives with empty text, so the loop does not run. The field
				// can hold only digits or be empty.
				char[] chars = e.text.toCharArray();
				for (char c : chars) {
					if (!(c >= '0' && c <= '9')) {
						if (!(e.character == SWT.BS)) {// check BACKSPACE
							if (!(e.character == SWT.DEL)) {// check DELETE
								e.doit = false;
								break;
							}
						}
					}
				}
			}
		});
		
		// Button to populate Elf fields with the desired number of entries
		generateElfFieldsButton = new Button(elfComp, SWT.LEFT);
		generateElfFieldsButton.setText(Messages.getString("MainTab.ElfFieldGeneratorButton"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		generateElfFieldsButton.setLayoutData(gd);
		generateElfFieldsButton.addSelectionListener(new SelectionAdapter() {
	           public void widgetSelected(SelectionEvent evt) {
	               String currentNumberEntries = numberEntriesText.getText();
	               
	               // Check for invalid input
	               try {
	            	   // Above 16, the field is reset to "16" and all rows are cleared. Emptying
	            	   // currentNumberEntries skips the rebuild below. An empty field throws here
	            	   // and is skipped below. A digit string too large for int also throws, then
	            	   // reaches generateAdditionalElfEntries, which keeps the old count.
	            	   if (Integer.parseInt(currentNumberEntries) > 16 ) {
	            		   numberEntriesText.setText("16");
	            		   currentNumberEntries = "";
	            		   generateAdditionalElfEntries("0");
	            		   errorLabel.setText("You must select 16 ELF entries or less");
	            	   }
	               } catch (NumberFormatException e) {
	            	   e.printStackTrace();
	               }
	                
	               // The error text is cleared only when rows are actually rebuilt, so the over-16
	               // message survives that case.
	               if (!(currentNumberEntries.isEmpty())) {
	            	   errorLabel.setText("");
	            	   generateAdditionalElfEntries(currentNumberEntries);
	               }
	               updateLaunchConfigurationDialog();
	           }
	       });
		
		// Warning label
		errorLabel = new Label(elfComp, SWT.CENTER);
		
		// Pass composite to the scrolled composite
		scrolledelfComp.setContent(elfComp);
		// Sets an initial minimum size. generateAdditionalElfEntries replaces it with the natural
		// size each time rows change.
		scrolledelfComp.setMinSize(elfComp.computeSize(0,0));
	}
}
