package com.pridefen.debug.gdbjtag.pne.ui;

import com.pridefen.corePlugin.Server;
import com.pridefen.debug.gdbjtag.pne.Activator;
import com.pridefen.debug.gdbjtag.pne.ConfigurationAttributes;
import com.pridefen.debug.gdbjtag.pne.SharedStorage;
import com.pridefen.debug.gdbjtag.pne.Utils;
import com.pridefen.debug.gdbjtag.pne.api.PridefenUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.debug.gdbjtag.ui.GDBJtagImages;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.StringVariableSelectionDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.ini4j.Config;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The debugger tab that combines many of the configuration groups.
 */
@SuppressWarnings("restriction")
public class TabDebugger extends AbstractLaunchConfigurationTab {
  
  private static final String TAB_NAME = "Debugger";
  private static final String TAB_ID = "com.pridefen.debug.gdbjtag.pne.ui.debuggertab";
  /**
   * Used to populate the device/core selection combo boxes.
   */
  private DeviceTree deviceTreeContent;
  public String deviceString;
  private int numCores;
  /**
   * handles information coming from hardware interfaces (Multilinks, TraceLinks, etc.)
   */
  private HardwareInterfaceSettings hardwareInterfaces; 

  // Registration group
  Group registrationGroup;

  // P&E Interface group
  Combo interfaceCombo;
  Combo probeAddressCombo;
  private Button refreshButton;
  private Button selectDeviceButton;
  private ControlDecoration deviceWarning;
  private Label vendorLabel;
  private Label familyLabel;
  private Label deviceLabel;

  Button specifyIPButton;
  Text specifyIPText;
  Button specifyNetworkCardButton;
  Text specifyNetworkCardText;
  private Label selectCoreLabel;
  private Combo selectCoreCombo;  

  // Additional group
  Button eraseButton;
  Button swdButton;
  private Button advancedOptions;
  private AdvancedProgrammingDialog advancedDialog;

  // Power group
  Button providePowerButton;
  Text powerDownDelayText;
  Text powerUpDelayText;
  Button powerOffButton;
  Combo voltageCombo;
  
  // Speed group
  Text freqText;
  Button delayAfterResetButton;
  Text delayAfterResetText;
  
  // Server group
  public Button localLaunchButton;
  private Text gdbmiPortText;
  private Text serverIpText;
  private Text serverPortText;
  private Text peGdbServerOptions;
  
  // Generic Server group
  private ControlDecoration serverPortTip = null;

  // Client group
  private ControlDecoration clientWarning = null;
  private Text clientExecutableText;
  private Text clientOtherOptionsText;
  private Text clientOtherCommandsText;
  private boolean didGdbClientExecutableChange;
  
  // Progress group
  protected Button fUpdateThreadlistOnSuspend;

  protected TabDebugger() {
    // The static list is shared by every tab. It is filled with seven empty entries so it can be
    // indexed before the port query in createPeInterfaceControl replaces it.
    detectedHardwareInterfaces = new ArrayList<HardwarePorts>(7);
    for(int i=0; i<7; i++)
      detectedHardwareInterfaces.add(new HardwarePorts());

    hardwareInterfaces = new HardwareInterfaceSettings(this);
  }

  @Override
  public String getName() {
    return TAB_NAME;
  }

  // Overridden so that the registration dialog's listener, in this package, can call them.
  @Override
  protected void setWarningMessage(String message) {
    super.setWarningMessage(message);
  }

  @Override
  protected void updateLaunchConfigurationDialog() {
    super.updateLaunchConfigurationDialog();
  }

  @Override
  public Image getImage() {
    return GDBJtagImages.getDebuggerTabImage();
  }

  @Override
  public String getId() {
    return TAB_ID;
  }

  /**
   * Queries the getportlist command to find possible connections to P&E hardware. Adds the path to various data members in
   * order to keep the connections segregated depending on their type.
   * 
   * @return hw_ports a list of objects, one for each type of hardware defined, which contain a list of the port and port
   *         descriptions.
   */
  public static ArrayList<HardwarePorts> getHardwarePorts() {
    // The method always returns seven lists, one per interface index, so callers can index by the
    // interface combo selection without a size check.
    ArrayList<HardwarePorts> newPorts = new ArrayList<HardwarePorts>(7);
    for (int i = 0; i < 7; i++)
      newPorts.add(new HardwarePorts());

    try {
      String[] cmdarray = { getGdbServerCommand(), "-getportlist" };
      Process p = ProcessFactory.getFactory().exec(cmdarray);
      
      try {
        // The reader runs under a 10 second limit. On timeout the process is destroyed and all
        // seven lists stay empty, as they also do after an IOException or any other failure.
        ArrayList<String> ports = Utils.timedCall(new Callable<ArrayList<String>>() {

          @Override
          public ArrayList<String> call() throws Exception {
            ArrayList<String> ports = new ArrayList<String>();
            InputStream stdout = p.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stdout));
            String line;
      
            // we need to kill all lines until the one with the -getportlist
            while ((line = reader.readLine()) != null) {
              if(line.contains("-getportlist"))
                break;
            }
      
            // from here, the port list begins.
            while ((line = reader.readLine()) != null) {
              ports.add(line);          
            }
            
            p.waitFor();
            return ports;
          }
        }, 10, TimeUnit.SECONDS);
        
        for ( String line : ports) {
          // A blank line, or one with fewer fields, names no port.
          if (line.split(":").length < 3) //$NON-NLS-1$
            continue;
          // Each entry has the form "type:port:description", split on colons. For "USBMultilink :
          // USB1 : Link", the type maps to index 0, the port is "USB1" and the combo text is "USB1
          // - Link". A description containing a colon keeps only the part before that colon.
          Scanner s = new Scanner(line).useDelimiter(":");
          int hwIndex;
          // Type names map to the same 0 to 6 indices as the interface combo; any other type is
          // skipped.
          String inString = s.next().trim();
      
          // map the interface name to its index in the interface combo
          if (inString.equals("USBMultilink"))
            hwIndex = 0;
          else if (inString.equals("CycloneSerial"))
            hwIndex = 1;
          else if (inString.equals("CycloneUSB"))
            hwIndex = 2;
          else if (inString.equals("CycloneEthernet"))
            hwIndex = 3;
          else if (inString.equals("TracelinkUSB"))
            hwIndex = 4;
          else if (inString.equals("TracelinkEthernet"))
            hwIndex = 5;
          else if (inString.equals("OpenSDA"))
            hwIndex = 6;
          else
            hwIndex = -1;

          // skip interface types that have no slot in the list
          if (hwIndex == -1) {
            s.close();
            continue;
          }
      
          inString = s.next().trim();
          newPorts.get(hwIndex).ports.add(inString);
          newPorts.get(hwIndex).comboStrings.add(inString + " - " + s.next().trim());
      
          s.close();
        }
      } catch (TimeoutException e) {
        p.destroy();
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (ExecutionException e) {
        e.printStackTrace();
      }
      
    } catch (IOException e) {
      e.printStackTrace();
    }
    return newPorts;
  }
  
  /**
   * Gets list of possible devices supported by the PE GDBServer and updates the tree view.
   */
  private void refreshDeviceList() {
    ArrayList<String> deviceList = Utils.getAvailableDevices();
    deviceTreeContent = new DeviceTree();
    deviceTreeContent.initializeRootNode(deviceList);
  }

  @Override
  public void createControl(Composite parent) {
    ScrolledComposite sc;
    sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
    sc.setExpandHorizontal(true);
    sc.setExpandVertical(true);
    setControl(sc);

    Composite comp = new Composite(sc, SWT.NONE);
    sc.setContent(comp);

    GridLayout layout = new GridLayout();
    comp.setLayout(layout);

    createRegistrationControl(comp);
    createPeInterfaceControl(comp);
    createAdditionalControl(comp);
    createPowerControl(comp);
    createSpeedControl(comp);
    createServerControl(comp);
    createClientControl(comp);
    
    advancedDialog = new AdvancedProgrammingDialog(this, this.getShell());

    fUpdateThreadlistOnSuspend = new Button(comp, SWT.CHECK);
    GridData gd = new GridData();
    fUpdateThreadlistOnSuspend.setLayoutData(gd);
    fUpdateThreadlistOnSuspend.setText(Messages.getString("DebuggerTab.update_thread_list_on_suspend_Text")); //$NON-NLS-1$
    fUpdateThreadlistOnSuspend.setToolTipText(Messages.getString("DebuggerTab.update_thread_list_on_suspend_ToolTipText")); //$NON-NLS-1$
    fUpdateThreadlistOnSuspend.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        updateLaunchConfigurationDialog();
      }
    });
    sc.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
  }

  private void createRegistrationControl(Composite parent) {
    // The flag lives in configuration scope, so every workspace run from the same installation
    // shares it.
    IEclipsePreferences pref = ConfigurationScope.INSTANCE.getNode("com.pridefen.debug.gdbjtag.pne");
    final boolean hide = pref.getBoolean("userRegistered", false);
    
    if(!hide)
      setWarningMessage(Messages.getString("DebuggerTab.RegistrationTabWarning"));
    
    registrationGroup = new Group(parent, SWT.NONE);
    GridLayout layout = new GridLayout(2, false);
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.exclude = hide;
    
    registrationGroup.setText(Messages.getString("DebuggerTab.RegistrationGroup_Text"));
    registrationGroup.setLayout(layout);
    registrationGroup.setLayoutData(data);
    registrationGroup.setVisible(!hide);
    
    Label label = new Label(registrationGroup, SWT.LEFT);
    label.setImage(parent.getDisplay().getSystemImage(SWT.ICON_WARNING));
    
    Composite nagGroup = new Composite(registrationGroup, SWT.NONE);
    layout = new GridLayout(1, false);
    nagGroup.setLayout(layout);
    
    label = new Label(nagGroup, SWT.LEFT);
    label.setText(Messages.getString("DebuggerTab.RegistrationNagText"));
    
    Button registerButton = new Button(nagGroup, SWT.PUSH);
    registerButton.setText(Messages.getString("DebuggerTab.RegistrationButton"));
    registerButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        new RegistrationDialog(TabDebugger.this, getShell(), Messages.getString("RegistrationWindow.Title"),
            Messages.getString("RegistrationWindow.Prompt"), null, emailValidator).open();
      }
    });
  }

  /**
   * Creates the default "P&E Interface" group.
   * 
   * @param parent
   *          the parent composite that this group will be attached to
   */
  private void createPeInterfaceControl(Composite parent) {
    // Create group to hold interface information
    Group peInterfaceGroup = new Group(parent, SWT.NONE);
    peInterfaceGroup.setText(Messages.getString("DebuggerTab.PeInterfaceGroup_Text")); //$NON-NLS-1$
    GridLayout layout = new GridLayout(6, false);
    peInterfaceGroup.setLayout(layout);
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    peInterfaceGroup.setLayoutData(data);

    // label for the combo box for selecting the interface
    Label label = new Label(peInterfaceGroup, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.PeInterfaceInterfaceLabel")); //$NON-NLS-1$

    // need to set up the contents of the interface combo box and make it
    // so changes to that box handle things
    String[] peInterfaces = { "USB Multilink, USB Multilink FX, Embedded OSBDM/OSJTAG - USB Port", "Cyclone - Serial Port", "Cyclone - USB Port",
    "Cyclone - Ethernet Port", "TraceLink - USB Port", "TraceLink - Ethernet Port", "OpenSDA Embedded Debug - USB Port" };
    data = new GridData();
    data.horizontalSpan = 3;
    data.widthHint = 385;
    interfaceCombo = new Combo(peInterfaceGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
    interfaceCombo.setItems(peInterfaces);
    interfaceCombo.setLayoutData(data);
    interfaceCombo.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        Combo combo = (Combo) e.getSource();
        int hwIndex = combo.getSelectionIndex();
        // The selection index follows the same 0 to 6 order used for the port lists and the server
        // interface argument.
        hardwareInterfaces.hardwareContextSwitch(hwIndex);

        scheduleUpdateJob();
      }
    });

    // a link to the list of compatible hardware
    data = new GridData();
    data.horizontalSpan = 2;
    Link link = new Link(peInterfaceGroup, SWT.NONE);
    link.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        String osName = System.getProperty("os.name");
        String url = event.text;

        // Attempt to use the desktop to open it in the browser
        try {
          // Desktop is reached through reflection. If it fails, an OS-specific opener is tried,
          // and a message box is shown only when every attempt fails.
          Class<?> desktop = Class.forName("java.awt.Desktop");
          desktop.getDeclaredMethod("browse", new Class[] { URI.class }).invoke(
              desktop.getDeclaredMethod("getDesktop").invoke(null), new Object[] { URI.create(url) });
        } catch (Exception e) { // something went wrong
          try {
            // if we're on OSX, use the library on there
            if (osName.startsWith("Mac OS")) {
              Class.forName("com.apple.eio.FileManager").getDeclaredMethod("openURL", new Class[] { String.class })
                  .invoke(null, new Object[] { url });
            }
            // Windows folks have it
            else if (osName.startsWith("Windows"))
              Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            // Others will get some browser opening out of luck
            else {
              String[] browsers = { "google-chrome", "firefox", "opera", "epiphany", "konqueror", "conkeror", "midori", "kazehakase", "mozilla" };
              String browser = null;
              for (String b : browsers) {
                // A browser counts as found when `which` prints anything. Only the first browser
                // found in list order is launched.
                if (browser == null && Runtime.getRuntime().exec(new String[] { "which", b }).getInputStream().read() != -1)
                  Runtime.getRuntime().exec(new String[] { browser = b, url });
              }
              if (browser == null)
                throw new Exception(Arrays.toString(browsers));
            }
          } catch (Exception e1) { // Nothing worked.. just run an alert popup
            MessageBox mb = new MessageBox(new Shell());
            mb.setMessage("Error attempting to launch web browser" + "\n" + e1.toString());
            mb.open();
          }
        }
      }
    });
    link.setText(Messages.getString("DebuggerTab.PeInterfaceCompatibleHardwareLink"));
    link.setLayoutData(data);

    // label for port selection
    label = new Label(peInterfaceGroup, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.PeInterfacePortLabel")); //$NON-NLS-1$
    
    // query server for hardware and populate combo box
    detectedHardwareInterfaces = getHardwarePorts();
    
    // combo box for selection of which port to use for communication
    data = new GridData();
    data.horizontalSpan = 3;
    data.widthHint = 385;
    probeAddressCombo = new Combo(peInterfaceGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
    probeAddressCombo.setLayoutData(data);
    probeAddressCombo.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });

    // Load the list of supported devices
    refreshDeviceList();
    
    // Allow refresh of the port list
    data = new GridData();
    data.horizontalSpan = 2;
    refreshButton = new Button(peInterfaceGroup, SWT.NONE);
    refreshButton.setLayoutData(data);
    refreshButton.setText(Messages.getString("DebuggerTab.PeInterfaceRefreshButton")); //$NON-NLS-1$
    refreshButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // The shared static list is replaced first, then the previous port index is restored. If
        // nothing was selected, index 0 is used. SWT ignores an index past the end of the new
        // list, which leaves nothing selected.
        TabDebugger.detectedHardwareInterfaces = TabDebugger.getHardwarePorts();
        // set the item list
        int old_combo_index = probeAddressCombo.getSelectionIndex();
        old_combo_index = (old_combo_index == -1) ? 0 : old_combo_index;
        int currentHardwareTypeIndex = interfaceCombo.getSelectionIndex();
        probeAddressCombo.setItems(TabDebugger.detectedHardwareInterfaces.get(currentHardwareTypeIndex).getComboString());
        probeAddressCombo.select(old_combo_index);

        scheduleUpdateJob();
      }
    });

    // Select target device
    selectDeviceButton = new Button(peInterfaceGroup, SWT.NONE);
    selectDeviceButton.setText(Messages.getString("DebuggerTab.PeInterfaceSelectDeviceButton")); //$NON-NLS-1$
    selectDeviceButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        String[] buttonLabels = { "Select", "Cancel" };

        MessageDialog dialog = new MessageDialog(getShell(), Messages.getString("DebuggerTab.PeInterfaceSelectDeviceTitle"), null,
            Messages.getString("DebuggerTab.PeInterfaceSelectDeviceDescription"), SWT.NONE, buttonLabels, 0) {
          private FilteredTree deviceFilteredTree;
          private Button selectButton;
          private TreeViewer treeViewer;

          @Override
          protected Control createDialogArea(Composite parent) {
            super.createDialogArea(parent);
            PatternFilter filter = new PatternFilter() {
              @Override
              protected boolean isLeafMatch(Viewer viewer, Object element) {
                // Parent nodes never match on their own, so filter text matches only devices. A
                // vendor or family stays visible only while it has a matching device below it.
                boolean temp = super.isLeafMatch(viewer, element);
                if (DeviceTree.isParent(element)) {
                  temp = false;
                }
                return temp;
              }
            };
            // The leading wildcard lets the filter text match anywhere in a name, not only at its
            // start.
            filter.setIncludeLeadingWildcard(true);

            deviceFilteredTree = new FilteredTree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, filter, true);

            treeViewer = deviceFilteredTree.getViewer();
            treeViewer.setContentProvider(deviceTreeContent);
            treeViewer.setLabelProvider(new TreeLabelProvider());
            treeViewer.setInput(deviceTreeContent.rootNode);
            treeViewer.getTree().setItemCount(15);
            treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
              public void widgetSelected(SelectionEvent e) {
                // Select is enabled only while a device leaf is selected.
                Object selection = treeViewer.getTree().getSelection()[0].getData();
                if (DeviceTree.isParent(selection)) {
                  selectButton.setEnabled(false);
                } else {
                  selectButton.setEnabled(true);
                }
              }
            });

            return getControl();
          }

          protected void createButtonsForButtonBar(Composite parent) {
            super.createButtonsForButtonBar(parent);

            selectButton = getButton(0);
            // Button id 0 is the first label, "Select". It starts disabled until a device is
            // chosen.
            selectButton.setEnabled(false);
          }

          protected void buttonPressed(int id) {
            switch (id) {
            case 0:
              TreeViewer viewer = deviceFilteredTree.getViewer();
              // updateCoreCombo reads the DDF file and sets numCores, which updateServerPortTip
              // then reads, so these calls must stay in this order.
              DeviceTree.Node selection = (DeviceTree.Node) viewer.getTree().getSelection()[0].getData();
              updateVFDLabels(DeviceTree.constructVendorFamilyDevice(selection));
              updateCoreCombo(DeviceTree.constructVendorFamilyDevice(selection));
              updateServerPortTip();
              updateLaunchConfigurationDialog();
              scheduleUpdateJob();
              advancedOptions.setEnabled(true);
              super.buttonPressed(id);
              break;
            case 1:
              super.buttonPressed(id);
              break;
            }
          }
        };

        dialog.open();
      }
    });
    deviceWarning = new ControlDecoration(selectDeviceButton, SWT.TOP | SWT.RIGHT);
    deviceWarning.setDescriptionText(Messages.getString("DebuggerTab.PeInterfaceDeviceWarning"));
    FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
    deviceWarning.setImage(fieldDecoration.getImage());
    deviceWarning.show();
    
    // Display of selected device configuration
    Composite deviceSelect = new Composite(peInterfaceGroup, SWT.NONE);
    data = new GridData(SWT.FILL, SWT.BEGINNING, false, false, 4, 1);
    data.horizontalIndent = 3;
    layout = new GridLayout(3, true);
    deviceSelect.setLayoutData(data);
    deviceSelect.setLayout(layout);
    
    int style = SWT.LEFT;
    GridData labelData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    layout = new GridLayout(2, false);
    
    Composite info = new Composite(deviceSelect, SWT.NONE);
    info.setLayout(layout);
    info.setLayoutData(data);
    label = new Label(info, style);
    label.setText(Messages.getString("DebuggerTab.PeInterfaceVendorLabel"));
    vendorLabel = new Label(info, style);
    vendorLabel.setLayoutData(labelData);
    
    info = new Composite(deviceSelect, SWT.NONE);
    info.setLayout(layout);
    info.setLayoutData(data);
    label = new Label(info, style);
    label.setText(Messages.getString("DebuggerTab.PeInterfaceFamilyLabel"));
    familyLabel = new Label(info, style);
    familyLabel.setLayoutData(labelData);
    
    info = new Composite(deviceSelect, SWT.NONE);
    info.setLayout(layout);
    info.setLayoutData(data);
    label = new Label(info, style);
    label.setText(Messages.getString("DebuggerTab.PeInterfaceDeviceLabel"));
    deviceLabel = new Label(info, style);
    deviceLabel.setLayoutData(labelData);
    deviceLabel.setFont(FontDescriptor.createFrom(label.getFont()).setStyle(SWT.BOLD).createFont(label.getDisplay()));
    deviceLabel.addDisposeListener(e -> ((Control) e.widget).getFont().dispose());
    
    label = new Label(peInterfaceGroup, SWT.NONE);
    // Core selection
    selectCoreLabel = new Label(peInterfaceGroup, SWT.LEFT);
    selectCoreLabel.setText(Messages.getString("DebuggerTab.PeInterfaceCoreLabel")); //$NON-NLS-1$
    selectCoreCombo = new Combo(peInterfaceGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.CENTER);
    data = new GridData();
    data.horizontalSpan = 5;
    data.widthHint = 100;
    selectCoreCombo.setLayoutData(data);
    selectCoreCombo.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        scheduleUpdateJob();
      }
    }); 

    specifyIPButton = new Button(peInterfaceGroup, SWT.CHECK);
    specifyIPButton.setText(Messages.getString("DebuggerTab.PeInterfaceSpecifyIPButton"));
    specifyIPButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateLaunchConfigurationDialog();

        // if the IP button is checked...
        if (specifyIPButton.getSelection()) {
          // enable the IP text box and disable the probe address combo box
          specifyIPText.setEnabled(true);
          probeAddressCombo.setEnabled(false);
        }
        // if it isn't checked, disable the IP text box and enable the probe address box
        else {
          specifyIPText.setEnabled(false);
          probeAddressCombo.setEnabled(true);
        }
      }
    });
    data = new GridData();
    data.widthHint = 100;
    specifyIPText = new Text(peInterfaceGroup, SWT.BORDER);
    specifyIPText.setLayoutData(data);
    specifyIPText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });
    specifyIPText.addVerifyListener(new VerifyListener() {
      // only accept characters that we want (digits, "."s, "-"s, "_"s and edit commands)
      @Override
      public void verifyText(VerifyEvent e) {
        // Acceptance is judged by the typed key: digits, '.', '-', '_' and control keys pass.
        e.doit = ((Character.isDigit(e.character)) || (e.character == '.') || (e.character == '-') || (e.character == '_') || (Character
            .isISOControl(e.character)));
      }
    });

    specifyNetworkCardButton = new Button(peInterfaceGroup, SWT.CHECK);
    specifyNetworkCardButton.setText(Messages.getString("DebuggerTab.PeInterfaceSpecifyNetworkCardButton"));
    specifyNetworkCardButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateLaunchConfigurationDialog();

        // if the network card button is checked...
        if (specifyNetworkCardButton.getSelection()) {
          // enable the network card text box
          specifyNetworkCardText.setEnabled(true);
        }
        // if it isn't checked, disable the network card text box
        else {
          specifyNetworkCardText.setEnabled(false);
        }
      }
    });
    data = new GridData();
    data.widthHint = 100;
    specifyNetworkCardText = new Text(peInterfaceGroup, SWT.BORDER);
    specifyNetworkCardText.setLayoutData(data);
    specifyNetworkCardText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });
    specifyNetworkCardText.addVerifyListener(new VerifyListener() {
      // only accept characters that we want (digits, "."s, "-"s, "_"s and edit commands)
      @Override
      public void verifyText(VerifyEvent e) {
        e.doit = ((Character.isDigit(e.character)) || (e.character == '.') || (e.character == '-') || (e.character == '_') || (Character
            .isISOControl(e.character)));
      }
    });
  }
  
  /**
   * The input has the form "Vendor_Family_Device". For example, "A_B_C" reads the file
   * gdi/P&E/supportFiles_ARM/A/B/C.DDF under the server path. As a side effect this sets numCores.
   */
  private ArrayList<String> getCoresFromDDFFile(String input_text) {
    String[] delimited = input_text.split("_");
    String vendor = delimited[0];
    String family = delimited[1];
    String device = delimited[2];
    ArrayList<String> coreNames = new ArrayList<String>();

    // The server path is concatenated without a separator, here and in getGdbServerCommand, so it
    // is expected to end in one.
    String ddfFileFullPath = Utils.getGdbServerPath() +
        "gdi" +      File.separator +
        "P&E" +      File.separator +
        "supportFiles_ARM" + File.separator + 
        vendor +     File.separator +
        family +     File.separator +
        device +     ".DDF";

    Wini addIni   = new Wini();
    Config config = new Config();
    addIni.setConfig(config);
    try {
      addIni.load(new File(ddfFileFullPath));
    } catch (InvalidFileFormatException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    boolean hasCoreInfo = true;
    try {
      // A missing numcores key, or a file that could not be loaded, makes get return null.
      // parseInt rejects null with NumberFormatException, so such a file yields numCores 1 and an
      // empty list.
      numCores = Integer.parseInt(addIni.get("runControl", "numcores"));
    } catch (NumberFormatException e) {
      numCores = 1;
      hasCoreInfo = false;
      e.printStackTrace();
    }
    if(hasCoreInfo) {
      // Core keys are 1-based: numcores=2 reads core1name and core2name.
      for(int i=1; i < numCores + 1; i++) {
        coreNames.add(addIni.get("runControl", String.format("core%dname", i)));
      }
      return coreNames;
    } else {
      return coreNames;
    }
  }
  
  /**
   * numCores holds the value from the most recent DDF read.
   */
  private void updateServerPortTip() {
    // Multiple cores use multiple ports
    if(numCores > 1)
      serverPortTip.show();
    else
      serverPortTip.hide();
  }
  
  private void updateCoreCombo(String input_text) {
    // Empty input, or a device with no core list, clears the selection but keeps the old items.
    // performApply then stores core 0. On empty input numCores keeps its previous value.
    if(input_text.isEmpty()) {
      selectCoreCombo.select(-1);
      return;
    }
    ArrayList<String> cores = getCoresFromDDFFile(input_text);
    if(!cores.isEmpty()) {
      selectCoreCombo.setItems(cores.toArray(new String[cores.size()]));
      selectCoreCombo.select(0);
    } else {
      selectCoreCombo.select(-1);
    }
  }

  /**
   * Creates the default "Additional" group.
   * 
   * @param parent
   *          the parent composite that this group will be attached to
   */
  private void createAdditionalControl(Composite parent) {
    // Create group to hold start up options.
    Group group = new Group(parent, SWT.NONE);
    group.setText(Messages.getString("DebuggerTab.AdditionalGroup_Text")); //$NON-NLS-1$
    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    group.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    group.setLayoutData(gd);

    // button for whether to erase or not
    gd = new GridData();
    eraseButton = new Button(group, SWT.CHECK);
    eraseButton.setText(Messages.getString("DebuggerTab.AdditionalEraseButton")); //$NON-NLS-1$
    eraseButton.setLayoutData(gd);
    eraseButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateLaunchConfigurationDialog();
      }
    });

    // button for SWD or JTAG mode
    swdButton = new Button(group, SWT.CHECK);
    swdButton.setText(Messages.getString("DebuggerTab.AdditionalSwdButton")); //$NON-NLS-1$

    gd = new GridData();
    swdButton.setLayoutData(gd);
    swdButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateLaunchConfigurationDialog();
      }
    });

    // advanced options button
    advancedOptions = new Button(group, SWT.PUSH);
    advancedOptions.setText(Messages.getString("DebuggerTab.AdvancedOptionsButton"));
    advancedOptions.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        advancedDialog.open();
        scheduleUpdateJob();
      }
    });
  }

  /**
   * Creates the default "Power" group.
   * 
   * @param parent
   *          the parent composite that this group will be attached to
   */
  private void createPowerControl(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText(Messages.getString("DebuggerTab.PowerGroup_Text")); //$NON-NLS-1$
    GridData gd;
    Label label;

    GridLayout layout = new GridLayout(5, false);
    group.setLayout(layout);

    gd = new GridData(GridData.FILL_HORIZONTAL);
    group.setLayoutData(gd);

    providePowerButton = new Button(group, SWT.CHECK);
    providePowerButton.setText(Messages.getString("DebuggerTab.PowerProvidePowerButton")); //$NON-NLS-1$
    providePowerButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateLaunchConfigurationDialog();
      }
    });

    // label for the voltage regulator combo box
    label = new Label(group, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.PowerRegulatorLabel")); //$NON-NLS-1$
    gd = new GridData();
    gd.horizontalIndent = 5;

    // # of ms to wait after power down
    label = new Label(group, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.PowerDownDelayLabel")); //$NON-NLS-1$
    label.setLayoutData(gd);
    gd = new GridData();
    gd.widthHint = 30;
    powerDownDelayText = new Text(group, SWT.RIGHT | SWT.BORDER);
    // Four characters allow at most 9999 ms.
    powerDownDelayText.setTextLimit(4);
    powerDownDelayText.setLayoutData(gd);
    powerDownDelayText.addVerifyListener(new VerifyListener() {
      public void verifyText(VerifyEvent event) {
        char[] chars = event.text.toCharArray();
        for (char chr : chars) {
          // is this a digit or character we want for editing (delete or backspace)
          if (((chr < '0' || chr > '9') && (event.character != '\b' && event.character != (char) 127))) {
            // Every inserted character must be a digit unless the key is backspace or delete.
            // Checking the whole inserted text also covers pasted input.
            event.doit = false;
          }
        }
      }
    });
    powerDownDelayText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });
    label = new Label(group, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.PowerMsLabel")); //$NON-NLS-1$

    // button for whether or not we should power off the target after debugging
    powerOffButton = new Button(group, SWT.CHECK);
    powerOffButton.setText(Messages.getString("DebuggerTab.PowerOffButton")); //$NON-NLS-1$
    powerOffButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateLaunchConfigurationDialog();
      }
    });

    // list of possible voltages to use
    voltageCombo = new Combo(group, SWT.READ_ONLY);
    String[] regulator_voltages = { "2V", "3V", "5V" };
    voltageCombo.setItems(regulator_voltages);
    voltageCombo.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });

    // # of ms to wait after power up
    gd = new GridData();
    gd.horizontalIndent = 5;
    label = new Label(group, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.PowerUpDelayLabel")); //$NON-NLS-1$
    label.setLayoutData(gd);
    gd = new GridData();
    gd.widthHint = 30;
    powerUpDelayText = new Text(group, SWT.RIGHT | SWT.BORDER);
    powerUpDelayText.setTextLimit(4);
    powerUpDelayText.setLayoutData(gd);
    powerUpDelayText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });
    powerUpDelayText.addVerifyListener(new VerifyListener() {
      public void verifyText(VerifyEvent event) {
        char[] chars = event.text.toCharArray();
        for (char chr : chars) {
          // is this a digit or character we want for editing (delete or backspace)
          if (((chr < '0' || chr > '9') && (event.character != '\b' && event.character != (char) 127))) {
            event.doit = false;
          }
        }
      }
    });
    label = new Label(group, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.PowerMsLabel")); //$NON-NLS-1$
  }

  /**
   * Creates the default "Target Communication Speed" group.
   * 
   * @param parent
   *          the parent composite that this group will be attached to
   */
  private void createSpeedControl(Composite parent) {
    // Create group to hold frequency settings
    Group targetCommunicationSpeedGroup = new Group(parent, SWT.NONE);
    targetCommunicationSpeedGroup.setText(Messages.getString("DebuggerTab.SpeedGroup_Text")); //$NON-NLS-1$
    GridLayout layout = new GridLayout(4, false);
    targetCommunicationSpeedGroup.setLayout(layout);
    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    targetCommunicationSpeedGroup.setLayoutData(data);

    // Area where it can be set what the base debug frequency is
    Label label = new Label(targetCommunicationSpeedGroup, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.SpeedFreqLabel")); //$NON-NLS-1$
    label.setToolTipText(Messages.getString("DebuggerTab.SpeedFreqToolTip"));
    data = new GridData();
    data.horizontalAlignment = SWT.LEFT;
    data.widthHint = 100;
    data.horizontalSpan = 3;
    freqText = new Text(targetCommunicationSpeedGroup, SWT.BORDER);
    freqText.setLayoutData(data);
    freqText.addVerifyListener(new VerifyListener() {
      //only accept digits and edit commands
      @Override
      public void verifyText(final VerifyEvent event) {
        final char[] chars = event.text.toCharArray();
        for(final char chr: chars) {
          if(((chr < '0') || (chr > '9')) &&
              ((event.character != '\b') && (event.character != (char)127))) {
            event.doit = false;
          }
        }
      }
    });
    freqText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });

    // Area where it can be set what the delay after reset is
    delayAfterResetButton = new Button(targetCommunicationSpeedGroup, SWT.CHECK);
    data = new GridData();
    data.horizontalSpan = 2;
    delayAfterResetButton.setLayoutData(data);
    delayAfterResetButton.setText(Messages.getString("DebuggerTab.SpeedResetDelayButton"));
    delayAfterResetButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateLaunchConfigurationDialog();

        delayAfterResetText.setEnabled(delayAfterResetButton.getSelection());
      }
    });
    data = new GridData();
    data.widthHint = 80;
    delayAfterResetText = new Text(targetCommunicationSpeedGroup, SWT.RIGHT | SWT.BORDER);
    delayAfterResetText.setLayoutData(data);
    delayAfterResetText.addVerifyListener(new VerifyListener() {
      public void verifyText(VerifyEvent event) {
        char[] chars = event.text.toCharArray();
        for (char chr : chars) {
          // is this a digit or character we want for editing (delete or backspace)
          if (((chr < '0' || chr > '9') && (event.character != '\b' && event.character != (char) 127))) {
            event.doit = false;
          }
        }
      }
    });
    delayAfterResetText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });

    label = new Label(targetCommunicationSpeedGroup, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.PowerMsLabel")); //$NON-NLS-1$
  }

  
  private void createServerControl(Composite parent) {
    // "GDB Server control" group
    Group group = new Group(parent, SWT.NONE);
    group.setText(Messages.getString("DebuggerTab.ServerGroupText"));
    GridLayout layout = new GridLayout();
    group.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    group.setLayoutData(gd);

    Composite comp = new Composite(group, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 4;
    layout.marginHeight = 0;
    comp.setLayout(layout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    comp.setLayoutData(gd);

    /* Generic Server control area */
    // Option to launch GDBserver locally    
    localLaunchButton = new Button(comp, SWT.CHECK);
    gd = new GridData();
    gd.horizontalSpan = 2;
    localLaunchButton.setLayoutData(gd);
    localLaunchButton.setText(Messages.getString("DebuggerTab.ServerLocalLaunchButton"));
    localLaunchButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        updateLaunchConfigurationDialog();
        externalServerChanged();
      }
    });
    
    // Option to set GDBServer communication port (GDBMI)
    Label label = new Label(comp, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.GdbmiPort")); //$NON-NLS-1$
    gdbmiPortText = new Text(comp, SWT.BORDER);
    gd = new GridData();
    gd.widthHint = 50;
    gd.horizontalIndent = 5;
    gdbmiPortText.setLayoutData(gd);
    // Five digits keep the port within an int.
    gdbmiPortText.setTextLimit(5);
    gdbmiPortText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });
    gdbmiPortText.addVerifyListener(new VerifyListener() {
      // for the gdbmi port, we only will accept digits; the whole inserted text is checked, so
      // pasted text is too
      public void verifyText(VerifyEvent e) {
        e.doit = e.text.matches("\\d*"); //$NON-NLS-1$
      }
    });

    // Remote TCP server IP address (for use with external server)
    label = new Label(comp, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.ServerIpAddress"));
    serverIpText = new Text(comp, SWT.BORDER);
    gd = new GridData();
    gd.widthHint = 90;
    serverIpText.setLayoutData(gd);
    serverIpText.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });
    // The whole inserted text is checked. A deletion inserts "", which matches the pattern.
    serverIpText.addVerifyListener(new VerifyListener() {
      @Override
      public void verifyText(VerifyEvent e) {
        // only accept word characters, dashes, asterisks and dots
        e.doit = e.text.matches("(?:\\w|[-*.])*");
      }
    });

    // Option to set GDBServer communication port (Server)
    label = new Label(comp, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.ServerPortLabel")); //$NON-NLS-1$
    serverPortTip = new ControlDecoration(label, SWT.TOP | SWT.RIGHT);
    serverPortTip.setDescriptionText(Messages.getString("DebuggerTab.ServerPortTip"));
    FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION);
    serverPortTip.setImage(fieldDecoration.getImage());
    serverPortText = new Text(comp, SWT.BORDER);
    gd = new GridData();
    gd.widthHint = 50;
    gd.horizontalIndent = 5;
    serverPortText.setLayoutData(gd);
    serverPortText.setTextLimit(5);
    serverPortText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });
    serverPortText.addVerifyListener(new VerifyListener() {
      // for the server port, we only will accept digits, typed or pasted
      public void verifyText(VerifyEvent e) {
        e.doit = e.text.matches("\\d*"); //$NON-NLS-1$
      }
    });
    
    // "GDB Server parameters" control section
    label = new Label(comp, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.ServerParametersLabel")); //$NON-NLS-1$
    gd = new GridData();
    gd.widthHint = 342;
    gd.horizontalSpan = 3;
    peGdbServerOptions = new Text(comp, SWT.BORDER);
    peGdbServerOptions.setLayoutData(gd);
    peGdbServerOptions.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });
  }
  
  /**
   * Creates the "gdb client" control group.
   */
  private void createClientControl(Composite parent) {
    // "gdb client control" group
    Group group = new Group(parent, SWT.NONE);
    group.setText(Messages.getString("DebuggerTab.ClientGroupText"));//$NON-NLS-1$
    GridLayout layout = new GridLayout();
    group.setLayout(layout);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    group.setLayoutData(gd);
    
    // Create a new container so that children of parent don't align.
    Composite comp = new Composite(group, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 2;
    layout.marginHeight = 0;
    comp.setLayout(layout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    comp.setLayoutData(gd);

    // "gdb client executable" control
    Label label = new Label(comp, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.ClientExecutableLabel")); //$NON-NLS-1$
    label.setToolTipText(Messages.getString("DebuggerTab.ClientExecutableToolTip"));
    
    clientWarning = new ControlDecoration(label, SWT.TOP | SWT.RIGHT);
    clientWarning.setDescriptionText(Messages.getString("DebuggerTab.ClientExecutableWarning"));
    FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
    clientWarning.setImage(fieldDecoration.getImage());
    clientWarning.show();

    Composite local = new Composite(comp, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 3;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    local.setLayout(layout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    local.setLayoutData(gd);

    clientExecutableText = new Text(local, SWT.SINGLE | SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    clientExecutableText.setLayoutData(gd);
    clientExecutableText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        String newClientExecutable = ((Text) e.getSource()).getText();
        // The warning is visible exactly while the executable field is empty.
        if(newClientExecutable.isEmpty()) {
          clientWarning.show();
        } else {
          clientWarning.hide();
        }
        didGdbClientExecutableChange = true;
        scheduleUpdateJob();
      }
    });
    didGdbClientExecutableChange = false;

    Button browseButton = new Button(local, SWT.NONE);
    browseButton.setText(Messages.getString("DebuggerTab.ClientBrowseButton")); //$NON-NLS-1$
    browseButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        browseButtonSelected(Messages.getString("DebuggerTab.gdbCommandBrowse_Title"), clientExecutableText); //$NON-NLS-1$
      }
    });
    
    Button variableButton = new Button(local, SWT.NONE);
    variableButton.setText(Messages.getString("DebuggerTab.ClientVariablesButton")); //$NON-NLS-1$
    variableButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        variablesButtonSelected(clientExecutableText);
      }
    });
    
    label = new Label(comp, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.ClientOtherOptionsLabel")); //$NON-NLS-1$
    label.setToolTipText(Messages.getString("DebuggerTab.ClientOtherOptionsToolTip"));
    gd = new GridData();
    label.setLayoutData(gd);

    clientOtherOptionsText = new Text(comp, SWT.SINGLE | SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    clientOtherOptionsText.setLayoutData(gd);
    clientOtherOptionsText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        scheduleUpdateJob();
      }
    });
    
    label = new Label(comp, SWT.NONE);
    label.setText(Messages.getString("DebuggerTab.ClientOtherCommandsLabel")); //$NON-NLS-1$
    label.setToolTipText(Messages.getString("DebuggerTab.ClientOtherCommandsToolTip"));
    gd = new GridData();
    gd.verticalAlignment = SWT.TOP;
    label.setLayoutData(gd);

    clientOtherCommandsText = new Text(comp, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.heightHint =  60;
    clientOtherCommandsText.setLayoutData(gd);
    clientOtherCommandsText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        updateLaunchConfigurationDialog();
      }
    });
  }
  
  /**
   * Accepts a well-formed e-mail address in the registration dialogs.
   */
  private final IInputValidator emailValidator = new IInputValidator() {

          @Override
          public String isValid(String newText) {
            // A null return accepts the text; any string is shown as the validation message.
            if(newText.matches("([\\w\\.\\-_]+)?\\w+@[\\w-_]+(\\.\\w+){1,}"))
              return null;
            else 
              return Messages.getString("RegistrationWindow.Validation");
          } 
        };

  private void openRegistrationDialog() {
    InputDialog dialog = new InputDialog(
        getShell(),
        Messages.getString("RegistrationWindow.Title"),
        Messages.getString("RegistrationWindow.Prompt"),
        null,
        emailValidator) {

      @Override
      protected void buttonPressed(int buttonId) {
        // InputDialog keeps OK disabled while the validator returns a message, so reaching OK
        // means the text matched. The preference is flushed to disk at once. The group is then
        // disposed and the parent laid out again to reclaim its space, and the tab warning is
        // cleared.
        if(buttonId == IDialogConstants.OK_ID) {
          // Remember the registration and hide the registration group
          try {
            IEclipsePreferences pref = ConfigurationScope.INSTANCE.getNode("com.pridefen.debug.gdbjtag.pne");
            pref.putBoolean("userRegistered", true);
            pref.flush();
          } catch (BackingStoreException e) {
            e.printStackTrace();
          }

          Composite registrationParent = registrationGroup.getParent();
          registrationGroup.dispose();
          registrationParent.layout(true, true);
          setWarningMessage(null);
        }
        super.buttonPressed(buttonId);
      }
    };
    
    dialog.open();
  }

  /**
   * Opens a file open dialog for searching and choosing a binary
   * 
   * @param title
   *            the title of the dialog
   * @param text
   *            the text control to populate with the selected file
   */
  private void browseButtonSelected(String title, Text text) {
    FileDialog dialog = new FileDialog(getShell(), SWT.NONE);
    dialog.setText(title);
    String path = text.getText().trim();
    // The dialog opens in the folder of the current path. Cancelling leaves the text unchanged.
    int lastSeparatorIndex = path.lastIndexOf(File.separator);
    if (lastSeparatorIndex != -1) {
      dialog.setFilterPath(path.substring(0, lastSeparatorIndex));
    }
    path = dialog.open();
    if (path != null) {
      text.setText(path);
    }
  }

  private void variablesButtonSelected(Text text) {
    StringVariableSelectionDialog dialog = new StringVariableSelectionDialog(getShell());
    if (dialog.open() == Window.OK) {
      // The variable expression is inserted at the caret, not replacing the field.
      text.insert(dialog.getVariableExpression());
    }
  }

  private void externalServerChanged() {
    // When checked, the server is launched locally. The probe, power, speed and server option
    // controls are enabled and the IP field is disabled; unchecking reverses this. Core selection,
    // advanced options and the two port fields are not touched.
    boolean selected = localLaunchButton.getSelection();
    
    peGdbServerOptions.setEnabled(selected);

    interfaceCombo.setEnabled(selected);
    probeAddressCombo.setEnabled(selected);
    specifyIPButton.setEnabled(selected);
    specifyIPText.setEnabled(selected);
    specifyNetworkCardButton.setEnabled(selected);
    specifyNetworkCardText.setEnabled(selected);
    eraseButton.setEnabled(selected);
    swdButton.setEnabled(selected);
    providePowerButton.setEnabled(selected);
    powerOffButton.setEnabled(selected);
    voltageCombo.setEnabled(selected);
    powerDownDelayText.setEnabled(selected);
    powerUpDelayText.setEnabled(selected);
    freqText.setEnabled(selected);
    delayAfterResetButton.setEnabled(selected);
    delayAfterResetText.setEnabled(selected);
    refreshButton.setEnabled(selected);

    serverIpText.setEnabled(!selected);

    if(selected) {
      hardwareInterfaces.updatePanel();
      // Setting the text fires the IP field's modify listener, which schedules an update.
      serverIpText.setText("localhost");
    }
  }

  /**
   * The input is either empty or three underscore-separated fields; deviceString keeps the whole
   * string.
   */
  private void updateVFDLabels(String vendorFamilyDevice) {
    deviceString = vendorFamilyDevice;

    if(vendorFamilyDevice.isEmpty()) {
      deviceWarning.show();
      vendorLabel.setText("");
      familyLabel.setText("");
      deviceLabel.setText("");
    } else {
      deviceWarning.hide();
      String[] delimited = vendorFamilyDevice.split("_");
      vendorLabel.setText(delimited[0]);
      familyLabel.setText(delimited[1]);
      deviceLabel.setText(delimited[2]);
    }
  }
  
  /**
   * This is the inverse of updateVFDLabels: vendor "A", family "B" and device "C" give "A_B_C". An
   * empty vendor label gives "".
   */
  private String getDeviceName() {
    String deviceName = "";
    // Combine vendor, family and device separated by underscores
    if (!vendorLabel.getText().isEmpty()) {
      deviceName = vendorLabel.getText();
      deviceName = deviceName.concat("_").concat(familyLabel.getText());
      deviceName = deviceName.concat("_").concat(deviceLabel.getText());
    }
    return deviceName;
  }

  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    hardwareInterfaces.setDefaults(configuration);

    // P&E interface
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.HARDWARE_INTERFACE", 0);
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", "");
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.USE_EXTERNAL_SERVER", true);
    configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", "localhost");
    // These default ports must match the fallbacks in initializeFrom, performApply and
    // getGdbServerCommandLineArray.
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.gdbmiPortNumber", ConfigurationAttributes.ATTR_GDBMI_PORT_NUMBER_DEFAULT);
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.serverPortNumber", ConfigurationAttributes.ATTR_SERVER_PORT_NUMBER_DEFAULT);
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.GDB_OPTIONS", "");

    // Client settings
    String gdb_client_path = Utils.getDefaultGdbClientPath();
    configuration.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", gdb_client_path);
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.gdbClientOtherOptions", "");
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.gdbClientOtherCommands",
        "set mem inaccessible-by-default off\nset tcp auto-retry on\nset tcp connect-timeout 240\nset remotetimeout 60\n");
    configuration.setAttribute("org.eclipse.cdt.dsf.gdb.UPDATE_THREADLIST_ON_SUSPEND", false);
    configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.jtagDevice", "GNU ARM PrideFen Interface");
    configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useRemoteTarget", true);
    configuration.setAttribute("org.eclipse.cdt.dsf.gdb.UPDATE_THREADLIST_ON_SUSPEND", false);

    // Advanced dialog
    AdvancedProgrammingDialog.setDefaults(configuration);
  }

  /**
   * Initialize the dialog elements based on whatever is in the config object
   * 
   * @param configuration
   *          the configuration object
   */
  public void initializeFrom(ILaunchConfiguration configuration) {
    hardwareInterfaces.initializeFrom(configuration);
    try {
      // set up the hardware interface combo box and make it appropriate to the
      // save hardware interface
      int hwIndex = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.HARDWARE_INTERFACE", 0);
      interfaceCombo.select(hwIndex);
      
      // Get input data, and take care of backwards compatibility
      String input_text = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", "");
      // Each rewrite of a legacy name is saved back through a working copy, so the change persists
      // even if the launch dialog is cancelled.
      if(input_text.contains("Freescale")) {
        input_text = input_text.replace("Freescale", "NXP");

        ILaunchConfigurationWorkingCopy tmp = configuration.getWorkingCopy();
        tmp.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", input_text);
        tmp.doSave();
      }
      // A name without an underscore is treated as a bare device name. It gets the fixed vendor
      // prefix and the family from PridefenUtil, becoming "Vendor_Family_Name".
      if(!input_text.contains("_") && !input_text.isEmpty()) {
        input_text = "NXP_" + PridefenUtil.getPridefenFamily(input_text) + "_" + input_text;

        ILaunchConfigurationWorkingCopy tmp = configuration.getWorkingCopy();
        tmp.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", input_text);
        tmp.doSave();
      }
      // Advanced options stay disabled until a device is known.
      advancedOptions.setEnabled(!input_text.isEmpty());

      // Populate core list and update server port tip
      updateCoreCombo(input_text);
      updateServerPortTip();

      // Restore core choice
      int coreNumber = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.selectedCoreNumber", 1);
      // This must follow updateCoreCombo, which replaces the items and the selection. The stored
      // core number is 1-based. A stored 0 gives select(-1), which SWT ignores, so the first core
      // chosen by updateCoreCombo stays selected.
      selectCoreCombo.select(coreNumber - 1);
      
      // To present device information
      updateVFDLabels(input_text);

      // GDBServer control
      localLaunchButton.setSelection(configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.USE_EXTERNAL_SERVER", true));

      // Set remote TCP server IP
      String tcpAddress = configuration.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", "localhost");
      // externalServerChanged later overwrites this with "localhost" when local launch is checked.
      // A stored address therefore shows only for a remote server.
      serverIpText.setText(tcpAddress);
      
      // GDBMI port text field
      int port = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.gdbmiPortNumber", ConfigurationAttributes.ATTR_GDBMI_PORT_NUMBER_DEFAULT);
      gdbmiPortText.setText(Integer.toString(port));
      
      // Generic server port text field
      port = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.serverPortNumber", ConfigurationAttributes.ATTR_SERVER_PORT_NUMBER_DEFAULT);
      serverPortText.setText(Integer.toString(port));
      
      // Generic server parameters text field
      peGdbServerOptions.setText(configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.GDB_OPTIONS", ""));

      // Update UI
      externalServerChanged();

      // gdb client generic options
      String gdb_client_path = Utils.getDefaultGdbClientPath();
      String gdbCommandAttr = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", gdb_client_path);
      clientExecutableText.setText(gdbCommandAttr);
      // setText fires the modify listener, which sets the flag. Resetting it here keeps loading
      // the configuration from counting as a user edit.
      didGdbClientExecutableChange = false;
      if(gdbCommandAttr.isEmpty()) {
        clientWarning.show();
      } else {
        clientWarning.hide();
      }
      
      clientOtherOptionsText.setText(configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.gdbClientOtherOptions", ""));
      // This default command block must stay identical to the one written in setDefaults.
      clientOtherCommandsText.setText(configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.gdbClientOtherCommands",
          "set mem inaccessible-by-default off\nset tcp auto-retry on\nset tcp connect-timeout 240\nset remotetimeout 60\n"));

      // Progress
      fUpdateThreadlistOnSuspend.setSelection(configuration.getAttribute("org.eclipse.cdt.dsf.gdb.UPDATE_THREADLIST_ON_SUSPEND", false));

      // Advanced dialog
      advancedDialog.initializeFrom(configuration);

    } catch (CoreException e) {
      Activator.getDefault().getLog().log(e.getStatus());
    }
  }

  /**
   * Commits any outstanding changes to the config object.
   * 
   * @param configuration
   *          the configuration object
   */
  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    // Reference information to save hardware interface settings
    hardwareInterfaces.performApply(configuration);

    // P&E interface
    // current port selection
    int index = interfaceCombo.getSelectionIndex();   
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.HARDWARE_INTERFACE", index);

    // Save header for last attribute
    String input_text = HardwareInterfaceSettings.getAttributeHeader(index);
    // The header is stored for the interface index selected at apply time.
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.LAST_ATTRIBUTE_HEADER", input_text);
    
    // Device name
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", getDeviceName());

    // Core selection
    int cores = selectCoreCombo.getSelectionIndex() + 1;
    // The core number is stored 1-based. With no core selected, 0 is stored.
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.selectedCoreNumber", cores);

    // GDBServer control
    boolean inputBool = localLaunchButton.getSelection();
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.USE_EXTERNAL_SERVER", inputBool);

    // Set remote TCP server IP
    input_text = serverIpText.getText().trim();
    configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.ipAddress", input_text);
    
    // GDBMI port number
    assert(cores >= 1):"Core number is invalid.";
    int port = ConfigurationAttributes.ATTR_GDBMI_PORT_NUMBER_DEFAULT;
    input_text = gdbmiPortText.getText().trim();
    if(!input_text.isEmpty()) {
      // An empty field falls back to 6224 or 7224. The verify listeners admit only digits.
      port = Integer.valueOf(input_text);
    }
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.gdbmiPortNumber", port);

    // Generic server port number
    port = ConfigurationAttributes.ATTR_SERVER_PORT_NUMBER_DEFAULT;
    input_text = serverPortText.getText().trim();
    if(!input_text.isEmpty()) {
      port = Integer.valueOf(input_text);
    }
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.serverPortNumber", port);
    
    // Generic server parameters
    input_text = peGdbServerOptions.getText().trim();
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.PE.GDB_OPTIONS", input_text);
    
    // gdb client general
    String clientExecutable = clientExecutableText.getText().trim();
    configuration.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", clientExecutable);

    // Shared storage is updated only when the user edited the executable since the last load or
    // apply.
    if(didGdbClientExecutableChange) {
      SharedStorage.putGdbClientExecutable(clientExecutable);
      didGdbClientExecutableChange = false;
      SharedStorage.update();
    }
    
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.gdbClientOtherOptions", clientOtherOptionsText.getText().trim());
    configuration.setAttribute("com.pridefen.debug.gdbjtag.pne.gdbClientOtherCommands", clientOtherCommandsText.getText().trim());
    
    // Progress group
    configuration.setAttribute("org.eclipse.cdt.dsf.gdb.UPDATE_THREADLIST_ON_SUSPEND", fUpdateThreadlistOnSuspend.getSelection());
    
    // Advanced dialog
    advancedDialog.performApply(configuration);
    
    // Always use the PrideFen JTAG device with a remote target
    configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.jtagDevice", "GNU ARM PrideFen Interface");
    // These two attributes are written on every apply, whatever setDefaults put there.
    configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.useRemoteTarget", true);

  }

  /**
   * Returns the command used to execute the GDB server.
   * 
   * @return the path of the GDB server
   */
  public static String getGdbServerCommand() {  
    String executable = null;

    executable = Utils.getGdbServerPath() + "pegdbserver_console";

    executable = executable.trim();
    if (executable.length() == 0) {
      return null;
    }

    return executable;
  }

  /**
   * Returns the gdb server command line string.
   * 
   * @param configuration
   *          the configuration object
   * @return the path of GDB server plus arguments
   */
  public static String getGdbServerCommandLine(ILaunchConfiguration configuration) {
    String[] cmdLineArray = getGdbServerCommandLineArray(configuration);
    return Utils.join(cmdLineArray, " ");
  }

  /**
   * Error code set in getGdbServerCommandLineArray indicating whether the CORBA identifier could not be obtained.
   * 
   * @return Returns 1 if there is an error and 0 if there isn't.
   */
  public static int getCorbaError() {
    return TabDebugger.corbaError;
  }

  /**
   * Returns as an array all of the parameters needed (path included) for executing the GDB server.
   * 
   * @param configuration
   *          the configuration object
   * @return an array of command parts
   */
  public static String[] getGdbServerCommandLineArray(ILaunchConfiguration configuration) {
    List<String> lst = new ArrayList<String>();
    String param;
    Wini configIni;
    File configFile;

    try {
      // configFile path.
      String sectionString = "STARTUP";
      String configPath = Activator.getDefault().getStateLocation().toString();
      configPath += '/' + "config.ini";
      // The ini file lives in the plugin state location and is deleted and recreated on every
      // call. No key from an earlier launch survives; each launch sees only the keys put below.
      configFile = new File(configPath);

      // If config file exists, remove it.
      if (configFile.exists()) {
        configFile.delete();
      }

      // Create file instance and load with config ini Wini object.
      configFile.createNewFile();
      configIni = new Wini(configFile);
      Config config = new Config();
      // With a strict operator and escaping turned off, ini4j writes plain key=value lines with
      // values exactly as given.
      config.setStrictOperator(true);
      config.setEscape(false);
      configIni.setConfig(config);

      // add path to the server
      String executable = getGdbServerCommand();
      if (executable == null || executable.length() == 0) {
        return null;
      }
      lst.add(executable);

      // Add potential gdb options
      param = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.GDB_OPTIONS", "");
      // This option string is split on runs of spaces with no quote handling, unlike the client
      // options, which go through splitOptions. Empty options add nothing.
      if (!param.trim().isEmpty())
        lst.addAll(Arrays.asList(param.trim().split(" +"))); //$NON-NLS-1$

      // Save the GDBServer command line arguments (so GDBServer knows who
      // we are connecting to)
      param = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.DEVICE_NAME", "");
      lst.add("-device=" + param);
      
      lst.add("-startserver");
      lst.add("-singlesession");
      
      // Should GDB attach to running program
      boolean attach = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.attachToRunning", false);
      if(attach) {
        // Attaching is passed to the server only through the ini file, not on the command line.
        configIni.put("CWDBG", "Connect", "1"); // Backdoor to avoid reset on connect.
      }
 
      // Server port
      int port = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.serverPortNumber", ConfigurationAttributes.ATTR_SERVER_PORT_NUMBER_DEFAULT);
      lst.add("-serverport=" + Integer.toString(port));

      // GDB-MI port
      port = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.gdbmiPortNumber", ConfigurationAttributes.ATTR_GDBMI_PORT_NUMBER_DEFAULT);
      lst.add("-gdbmiport=" + Integer.toString(port));

      // Get interface type
      int hwIndex = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.HARDWARE_INTERFACE", 0);
      // These indices must match the order of the interface combo items and the mapping in
      // getHardwarePorts. Indices 1 to 3 share CYCLONE and 4 to 5 share TRACELINK.
      switch (hwIndex) {
      case 0: // multilinkusb/multilinkusbfx
        param = "USBMULTILINK";
        break;

      case 1: // CycloneSerial
      case 2: // CycloneUSB
      case 3: // CycloneEthernet
        param = "CYCLONE";
        break;

      case 4: // TraceLink USB
      case 5: // TraceLink TCPIP
          param = "TRACELINK";
          break;

      case 6: // Open SDA Embedded Debug - USB Port
          param = "OPENSDA";
          break;
          
      default:
        break;
      }
      lst.add("-interface=" + param);

      // Following relies on implicit relation between user indices and interface settings codes
      String attributeHeader = HardwareInterfaceSettings.getAttributeHeader(hwIndex);
      
      // Speed
      param = configuration.getAttribute(attributeHeader+"SHIFT_FREQ", ConfigurationAttributes.SHIFT_FREQ_DEFAULT);
      // Per-interface attributes are read with the prefix from getAttributeHeader, so each
      // interface index keeps its own speed, power and port settings. The speed falls back to
      // "5000" when unset.
      lst.add("-speed=" + param);

      // SWD or JTAG
      param = Boolean.toString(configuration.getAttribute(attributeHeader+"STARTUP_USE_SWD", true));
      // A missing attribute means SWD; -usejtag is added only when the stored value is false.
      if(param.equals("false")) {
        lst.add("-usejtag");
      }

      // may set a post-reset delay...
      boolean useCustomPostResetDelay = configuration.getAttribute(attributeHeader+"DO_RESET_DELAY", false);
      if (useCustomPostResetDelay) {
        param = configuration.getAttribute(attributeHeader+"RESET_DELAY", "0");
        lst.add("-resetdelay=" + param);
      }

      /** 
       * Interface port:
       * If we're in Ethernet mode, the user may have input
       * an interface and an IP address... we should set
       * this appropriately.
       */
      boolean portSet = false;
      // Only indices 3 and 5, the Ethernet items, consult the IP and network-card settings. When
      // both are enabled, two -port= arguments are added, the IP first. portSet keeps the generic
      // INTERFACE_PORT_STRING from being added as well.
      if ((hwIndex == 3 || hwIndex == 5)) {
        // specify an IP address?
        if(configuration.getAttribute(attributeHeader+"SPECIFY_IP", false)) {
          param = configuration.getAttribute(attributeHeader+"CYCLONE_IP", "");
          configIni.put(sectionString, "SPECIFY_IP", param);
          configIni.put(sectionString, "SPECIFY_IP_ENABLED", "1");
          lst.add("-port=" + param);
          portSet = true;
        } else {
          // For Ethernet interfaces both _ENABLED keys are always written as 0 or 1, so the server
          // sees an explicit off.
          configIni.put(sectionString, "SPECIFY_IP_ENABLED", "0");
        }

        // what about a network card?
        if(configuration.getAttribute(attributeHeader+"SPECIFY_NETWORK_CARD", false)) {
          param = configuration.getAttribute(attributeHeader+"NETWORK_CARD_IP", "");
          configIni.put(sectionString, "SPECIFY_NETWORKCARD", param);
          configIni.put(sectionString, "SPECIFY_NETWORKCARD_ENABLED", "1");
          lst.add("-port=" + param);
          portSet = true;
        } else {
          configIni.put(sectionString, "SPECIFY_NETWORKCARD_ENABLED", "0");
        }
      }

      // Generic port setting
      if(!portSet) {
        param = configuration.getAttribute(attributeHeader+"INTERFACE_PORT_STRING", "");
        lst.add("-port=" + param);
      }

      // power off on exit?
      boolean powerOff = configuration.getAttribute(attributeHeader+"POWER_OFF", false);
      if(powerOff) {
        lst.add("-CyclonePro_poweroffonexit=1");
      }

      // Allowed to provide power?
      if (configuration.getAttribute(attributeHeader+"PROVIDE_POWER", true)) {
        // If we are providing power
        configIni.put(sectionString, "USE_CYCLONEPRO_RELAYS", "1");

        // are we in one of the Cyclone or TraceLink modes?
        if ((hwIndex == 1) || (hwIndex == 2) || (hwIndex == 3) || (hwIndex == 4) || (hwIndex == 5)) {
          // Set power down delay
          param = configuration.getAttribute(attributeHeader+"POWER_DOWN_DELAY", "0");
          // Delays and the regulator voltage are written only for indices 1 to 5. Index 0 gets
          // only the delays, under the Multilink keys. Index 6 gets only the relay flag.
          configIni.put(sectionString, "CyclonePro_PowerDownDelay", param);

          // Set power up delay
          param = configuration.getAttribute(attributeHeader+"POWER_UP_DELAY", "0");
          configIni.put(sectionString, "CyclonePro_PowerUpDelay", param);

          // set voltage regulator setting
          int regVoltage = configuration.getAttribute(attributeHeader+"REGULATOR_VOLTAGE", 0);
          // The stored combo index 0, 1 or 2 is written as 0, 128 or 255. Any other value is
          // written unchanged.
          switch (regVoltage) {
          case 0: // 2V
            regVoltage = 0;
            break;
          case 1: // 3V
            regVoltage = 128;
            break;
          case 2: // 5V
            regVoltage = 255;
            break;
          default:
            break;
          }
          configIni.put(sectionString, "CyclonePro_currentvoltage", regVoltage);
        }
        // Are we using USB multilink (or variants)
        else if (hwIndex == 0) {
          // Set power down delay
          param = configuration.getAttribute(attributeHeader+"POWER_DOWN_DELAY", "0");
          configIni.put(sectionString, "Multilink_PowerDownDelay", param);

          // Set power up delay
          param = configuration.getAttribute(attributeHeader+"POWER_UP_DELAY", "0");
          configIni.put(sectionString, "Multilink_PowerUpDelay", param);
        }
      } else {
        configIni.put(sectionString, "USE_CYCLONEPRO_RELAYS", "0");
      }

      // determine whether we should erase before starting up
      if (configuration.getAttribute(attributeHeader+"ALWAYS_ERASE", false)) {
        configIni.put(sectionString, "FORCE_MASS_ERASE", "1");
      } else {
        configIni.put(sectionString, "FORCE_MASS_ERASE", "0");
      }

      // Check for and deal with booleans specific to the advanced panel.
      lst = AdvancedProgrammingDialog.getGdbServerCommandLineArray(lst, configIni, configuration);
      
      // grab the corba identifier and place it into the config file
      String corbaIdentifier = Server.getCorbaIdentifier();
      // An empty identifier leaves both keys out of the file and sets the flag read by
      // getCorbaError to 1. Any other value resets it to 0, so the flag reflects only the most
      // recent call.
      if (corbaIdentifier.isEmpty()) {
        TabDebugger.corbaError = 1;
      } else {
        TabDebugger.corbaError = 0;
        // The identifier is split at character 255 across two keys. For a 300-character
        // identifier, the first 255 characters go to CORBA_IDENTIFIER0 and the remaining 45 go to
        // CORBA_IDENTIFIER1; a shorter one leaves CORBA_IDENTIFIER1 empty.
        int split = Math.min(255, corbaIdentifier.length());
        configIni.put("GENERAL", "CORBA_IDENTIFIER0", corbaIdentifier.substring(0, split));
        configIni.put("GENERAL", "CORBA_IDENTIFIER1", corbaIdentifier.substring(split));
      }

      // Save config file and load it into command line parameters
      configIni.store();
      lst.add("-configfile="+configPath);

    } catch (CoreException e) {
      Activator.log(e);
      return null;
    } catch (IOException e) {
      // On IOException the arguments gathered so far are returned without -configfile. On
      // CoreException the method returns null instead.
      e.printStackTrace();
    }

    return lst.toArray(new String[0]);
  }

  /**
   * This differs from getGdbClientCommand only in skipping resolution against the build
   * configuration.
   */
  public static String getGdbClientCommandNoBuild(ILaunchConfiguration configuration) {
    String executable = null;
    try {
      String defaultGdbCommand = Platform
        .getPreferencesService()
        .getString("org.eclipse.cdt.dsf.gdb", "defaultGdbCommand", "gdb", null); //$NON-NLS-1$
      executable = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", defaultGdbCommand);
      executable = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(executable, false).trim();

      return executable;     
    } catch (CoreException e) {
      Activator.log(e);
      return null;
    }
  }
  
  /**
   * Returns the command used to execute the gdb client.
   * @param configuration
   *          the configuration object
   * @return the path of the gdb client
   */
  public static String getGdbClientCommand(ILaunchConfiguration configuration) {
    String executable = null;
    try {
      String defaultGdbCommand = Platform
          .getPreferencesService()
          .getString("org.eclipse.cdt.dsf.gdb", "defaultGdbCommand", "gdb", null); //$NON-NLS-1$
      executable = configuration.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", defaultGdbCommand);
      executable = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(executable, false).trim();
      
      // Build-configuration resolution applies only when the launch has a build configuration;
      // otherwise the substituted string is returned as is.
      ICConfigurationDescription buildConfig = Utils.getBuildConfig(configuration);
      if (buildConfig != null) {
        executable = Utils.resolveAll(executable, buildConfig);
      }
      return executable;      
    } catch (CoreException e) {
      Activator.log(e);
      return null;
    }
  }

  /**
   * Returns the gdb client command line string.
   * 
   * @param configuration
   *          the configuration object
   * @return the path of the gdb client plus arguments
   */
  public static String getGdbClientCommandLine(ILaunchConfiguration configuration) {
    String[] cmdLineArray = getGdbClientCommandLineArray(configuration);
    return Utils.join(cmdLineArray, " ");
  }

  /**
   * Returns as an array all of the parameters needed (path included) for executing the gdb client.
   * @param configuration
   *          the configuration object
   * @return an array of command parts
   */
  public static String[] getGdbClientCommandLineArray(ILaunchConfiguration configuration) {
    List<String> lst = new ArrayList<String>();

    // add path to the client
    String executable = getGdbClientCommand(configuration);
    if (executable == null || executable.length() == 0) {
      return null;
    }
    lst.add(executable);

    // Use the MI interpreter and skip the gdb init files
    lst.add("--interpreter=mi2");
    lst.add("--nx");

    try {
      String other = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.gdbClientOtherOptions", "").trim();
      if (other.length() > 0) {
        lst.addAll(splitOptions(other));
      }
    } catch (CoreException e) {
      Activator.log(e);
    }

    return lst.toArray(new String[0]);
  }

  /**
   * Splits an option string on spaces, keeping double-quoted strings in one argument.
   * 
   * @param input
   *          the option string
   * @return the list of options
   */
  private static List<String> splitOptions(String input) {
    // Quotes are recognised only at the start of a token. For example, `-ex "set var x" -q` yields
    // "-ex", "set var x" and "-q". Runs of spaces produce no empty arguments. An unterminated
    // quote takes the rest of the input as one argument.
    List<String> lst = new ArrayList<String>();
    State state = State.None;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < input.length(); i++) {
      char ch = input.charAt(i);
      switch (state) {
      case None:
        if (ch == '"') {
          sb.setLength(0); // reset the buffer
          state = State.InString;
        } else if (ch != ' ') {
          sb.setLength(0); // reset the buffer
          sb.append(ch);
          state = State.InOption;
        }
        break;
      case InOption:
        if (ch == ' ') {
          lst.add(sb.toString());
          state = State.None;
        } else {
          sb.append(ch);
        }
        break;
      case InString:
        if (ch == '"') {
          lst.add(sb.toString());
          state = State.None;
        } else {
          sb.append(ch);
        }
        break;
      }
    }
    if (state == State.InOption || state == State.InString) {
      lst.add(sb.toString());
    }
    return lst;
  }

  /**
   * A container class for the hardware ports
   */
  public static class HardwarePorts {
    public ArrayList<String> ports;
    public ArrayList<String> comboStrings;

    public HardwarePorts() {
      this.ports = new ArrayList<String>();
      this.comboStrings = new ArrayList<String>();
    }

    public String[] getComboString() {
      String[] comboStringArray = new String[this.comboStrings.size()];
      this.comboStrings.toArray(comboStringArray);

      return comboStringArray;
    }
  }

  private enum State {
    None, InOption, InString
  };

  /**
   * Stores a list of the connections to some P&E HW. There will be seven of these - one for each possible connection type
   * that P&E supports through their GDBServer.
   */
  static ArrayList<HardwarePorts> detectedHardwareInterfaces;
  private static int corbaError;
}
