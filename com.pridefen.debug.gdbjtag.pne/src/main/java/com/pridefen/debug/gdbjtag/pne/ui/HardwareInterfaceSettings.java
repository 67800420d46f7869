/*
 * Keeps a separate set of debug-probe settings for every interfaceType value and moves them
 * between an Eclipse launch configuration, an in-memory map and the widgets owned by a
 * TabDebugger. Each interface's settings are stored under configuration keys made of its own
 * prefix plus a fixed suffix, so one interface's values never overwrite another's. initializeFrom
 * loads every interface and the saved selection, then fills the panel; hardwareContextSwitch saves
 * the panel into the outgoing interface before showing the new one; performApply saves the panel
 * once more and writes every interface back. The panel shows only the interface held in current,
 * and the widget contents are that interface's live values until they are stored.
 */
package com.pridefen.debug.gdbjtag.pne.ui;

import com.pridefen.debug.gdbjtag.pne.ConfigurationAttributes;
import com.pridefen.debug.gdbjtag.pne.api.IPridefenUtil.interfaceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class HardwareInterfaceSettings
{
    /**
     * Owning tab whose widget fields are read and written directly; every panel method here needs
     * those widgets to exist already.
     */
    private TabDebugger parent;

    /**
     * Set to the first enum value at construction and replaced from the configuration in
     * initializeFrom.
     */
    private interfaceType current;//The interface currently shown in the panel

    /**
     * Holds exactly one entry per interfaceType value, filled in the constructor; no method adds
     * or removes entries, so get returns an entry for any enum value.
     */
    private Map<interfaceType, HardwareInterface> interfaces;

    private static class HardwareInterface //Everything stored here in a hw interface specific context
    {

        /**
         * Per-interface constants set in the constructor from the three parallel arrays below; the
         * two defaults apply when a configuration holds no delay for this interface.
         */
        String attributeHeader;
        String defaultPowerDownDelay;
        String defaultPowerUpDelay;

        /**
         * Position in this interface's detected port list, which is also the item index of
         * probeAddressCombo; 0 is the first port.
         */
        int hardwarePortIndex;
        
        boolean useCycloneIp; //"SPECIFY_IP"
        String cycloneIp; //"CYCLONE_IP"
        /**
         * Network card option, saved under SPECIFY_NETWORK_CARD and NETWORK_CARD_IP.
         */
        boolean useNicIp;
        String nicIp;

        boolean doMassErase; //ALWAYS_ERASE
        boolean useSwd;
        boolean doProvidePower;
        boolean doPowerOff;
        int voltageOutputIndex; //REGULATOR_VOLTAGE
        /**
         * Delays, frequency and reset delay are kept as raw text exactly as typed in the panel,
         * with no parsing or range check here.
         */
        String powerDownDelay;
        String powerUpDelay;

        String shiftFrequency;

        boolean useResetDelay;
        String resetDelay;

        /**
         * Every configuration key for this interface is this prefix plus a suffix such as
         * SPECIFY_IP, which keeps the interfaces' values apart inside one configuration.
         */
        public String getAttributeHeader()
        {
            // The result is a key prefix. With ".ml." it is "com.pridefen.debug.gdbjtag.pne.ml.",
            // and adding "INTERFACE_PORT" gives "com.pridefen.debug.gdbjtag.pne.ml.INTERFACE_PORT".
            return "com.pridefen.debug.gdbjtag.pne"+attributeHeader;
        }
    }

    /**
     * Key segments, one per interface in the order of interfaceType.values(); the constructor and
     * the static getAttributeHeader both index it by that position, so reordering the enum or this
     * array moves settings to other keys.
     */
    private static final String[] attributeHeaders =
        {
            ".ml.",
            ".cyc_ser.",
            ".cyc_usb.",
            ".cyc_eth.",
            ".trc_usb.",
            ".trc_eth.",
            ".sda."
        };

/**
 * Power-down defaults by the same position as attributeHeaders; the last entry is empty, so that
 * interface gets an empty delay text when none is stored.
 */
private static final String[] defaultPowerDownDelays =
        {
            "250", //ml
            "250", //cyc_ser
            "250", //cyc_usb
            "250", //cyc_eth
            "250", //trc_usb
            "250", //trc_eth
            ""     //sda
        };
/**
 * Power-up defaults in the same order; only the first entry differs from the power-down defaults,
 * 1000 instead of 250.
 */
private static final String[] defaultPowerUpDelays =
    {
            "1000",  //ml
            "250", //cyc_ser
            "250", //cyc_usb
            "250", //cyc_eth
            "250", //trc_usb
            "250", //trc_eth
            ""     //sda
    };

    /**
     * Maps a position to its enum constant, so 0 gives the first declared interface; an index
     * outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    private static interfaceType getInterfaceType(int index)
    {
        return interfaceType.values()[index];
    }

    HardwareInterfaceSettings(TabDebugger parent)
    {
        this.parent = parent;
        this.current = getInterfaceType(0);

        this.interfaces = new HashMap<interfaceType, HardwareInterface>();
        // index walks the three arrays in step with values(), so the n-th enum constant gets the
        // n-th prefix and the n-th defaults.
        int index = 0;
        for(interfaceType hw : interfaceType.values())
        {
            HardwareInterface iface = new HardwareInterface();
            iface.attributeHeader = attributeHeaders[index];
            iface.defaultPowerDownDelay = defaultPowerDownDelays[index];
            iface.defaultPowerUpDelay = defaultPowerUpDelays[index];
            index++;

            // These start at the same values setDefaults writes; powerDownDelay and powerUpDelay
            // are not set here and are filled by initializeFrom from the configuration or the
            // per-interface defaults.
            iface.hardwarePortIndex = 0;

            iface.useCycloneIp = false;
            iface.cycloneIp = "";

            iface.useNicIp = false;
            iface.nicIp = "";

            iface.doMassErase = false;
            iface.useSwd = true;
            iface.doProvidePower = true;
            iface.doPowerOff = false;

            iface.voltageOutputIndex = 0;
            iface.shiftFrequency = ConfigurationAttributes.SHIFT_FREQ_DEFAULT;

            iface.useResetDelay = false;
            iface.resetDelay = "0";

            this.interfaces.put(hw, iface);
        }
    }

    /**
     * Writes the starting value of every key for every interface into the working copy without
     * touching the in-memory map; map iteration order does not matter because each interface
     * writes only its own prefixed keys, and the selected-interface key is not written here.
     */
    public void setDefaults(final ILaunchConfigurationWorkingCopy configuration)
    {
        for(Entry<interfaceType, HardwareInterface> hw : this.interfaces.entrySet())
        {
            HardwareInterface iface = hw.getValue();
            String attributeHeader = iface.getAttributeHeader();

            configuration.setAttribute(attributeHeader+"INTERFACE_PORT", 0);
            configuration.setAttribute(attributeHeader+"INTERFACE_PORT_STRING", "");

            configuration.setAttribute(attributeHeader+"SPECIFY_IP", false);
            configuration.setAttribute(attributeHeader+"CYCLONE_IP", "");

            configuration.setAttribute(attributeHeader+"SPECIFY_NETWORK_CARD", false);
            configuration.setAttribute(attributeHeader+"NETWORK_CARD_IP", "");

            configuration.setAttribute(attributeHeader+"ALWAYS_ERASE", false);
            configuration.setAttribute(attributeHeader+"STARTUP_USE_SWD", true);
            configuration.setAttribute(attributeHeader+"PROVIDE_POWER", true);
            configuration.setAttribute(attributeHeader+"POWER_OFF", false);

            configuration.setAttribute(attributeHeader+"REGULATOR_VOLTAGE", 0);
            configuration.setAttribute(attributeHeader+"POWER_DOWN_DELAY", iface.defaultPowerDownDelay);
            configuration.setAttribute(attributeHeader+"POWER_UP_DELAY", iface.defaultPowerUpDelay);
            configuration.setAttribute(attributeHeader+"SHIFT_FREQ", ConfigurationAttributes.SHIFT_FREQ_DEFAULT);

            configuration.setAttribute(attributeHeader+"DO_RESET_DELAY", false);
            configuration.setAttribute(attributeHeader+"RESET_DELAY", "0");
        }
    }

    /**
     * Replaces every interface's in-memory values with those in the configuration, falling back to
     * the same defaults setDefaults uses when a key is absent, then selects the saved interface
     * and refreshes the panel.
     */
    public void initializeFrom(final ILaunchConfiguration configuration)
    {
        for(Entry<interfaceType, HardwareInterface> hw : this.interfaces.entrySet())
        {
            HardwareInterface iface = hw.getValue();
            String attributeHeader = iface.getAttributeHeader();
            // A CoreException stops reading this interface at the failing key: earlier fields keep
            // the new values, later ones keep what they held before, and the loop goes on to the
            // next interface.
            try
            {
                iface.hardwarePortIndex = configuration.getAttribute(attributeHeader+"INTERFACE_PORT", 0);
                iface.useCycloneIp = configuration.getAttribute(attributeHeader+"SPECIFY_IP", false);
                iface.cycloneIp = configuration.getAttribute(attributeHeader+"CYCLONE_IP", "");
                iface.useNicIp = configuration.getAttribute(attributeHeader+"SPECIFY_NETWORK_CARD", false);
                iface.nicIp = configuration.getAttribute(attributeHeader+"NETWORK_CARD_IP", "");
                iface.doMassErase = configuration.getAttribute(attributeHeader+"ALWAYS_ERASE", false);
                iface.useSwd = configuration.getAttribute(attributeHeader+"STARTUP_USE_SWD", true);
                iface.doProvidePower = configuration.getAttribute(attributeHeader+"PROVIDE_POWER", true);
                iface.doPowerOff = configuration.getAttribute(attributeHeader+"POWER_OFF", false);
                iface.voltageOutputIndex = configuration.getAttribute(attributeHeader+"REGULATOR_VOLTAGE", 0);
                iface.powerDownDelay = configuration.getAttribute(attributeHeader+"POWER_DOWN_DELAY", iface.defaultPowerDownDelay);
                iface.powerUpDelay = configuration.getAttribute(attributeHeader+"POWER_UP_DELAY", iface.defaultPowerUpDelay);
                iface.shiftFrequency = configuration.getAttribute(attributeHeader+"SHIFT_FREQ", ConfigurationAttributes.SHIFT_FREQ_DEFAULT);
                iface.useResetDelay = configuration.getAttribute(attributeHeader+"DO_RESET_DELAY", false);
                iface.resetDelay = configuration.getAttribute(attributeHeader+"RESET_DELAY", "0");
            }
            catch (CoreException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            // The saved selection is a position in interfaceType.values(); with no stored value it
            // is 0, the first interface, and if reading fails current keeps its previous value.
            int hwIndex = configuration.getAttribute("com.pridefen.debug.gdbjtag.pne.PE.HARDWARE_INTERFACE", 0);
            this.current = interfaceType.values()[hwIndex];
        }
        catch (CoreException e)
        {
            e.printStackTrace();
        }

        // Runs after current is set so the widgets show the chosen interface's loaded values;
        // nothing is stored from the panel first, so whatever it held is discarded.
        this.updatePanel();
    }

    /**
     * Writes all interfaces, not just the shown one, so settings made for interfaces the user
     * switched away from are saved too.
     */
    public void performApply(final ILaunchConfigurationWorkingCopy configuration)
    {
        // Without this, edits made to the shown interface since the last context switch would
        // exist only in the widgets and would not be written.
        this.storePanelContext(this.current);//Capture the panel values of the current interface first

        for(Entry<interfaceType, HardwareInterface> hw : this.interfaces.entrySet())
        {
            HardwareInterface iface = hw.getValue();
            String attributeHeader = iface.getAttributeHeader();

            configuration.setAttribute(attributeHeader+"INTERFACE_PORT", iface.hardwarePortIndex);

            // The enum position also indexes TabDebugger.detectedHardwareInterfaces, which has to
            // hold one entry per interface in the same order.
            int hwIndex = hw.getKey().ordinal();
            ArrayList<String> hwPorts = TabDebugger.detectedHardwareInterfaces.get(hwIndex).ports;
            String portString;
            // The port name is saved next to its index; when the index is out of range, for
            // example index 2 with only two detected ports, an empty string is stored while index
            // 2 is still written.
            if(iface.hardwarePortIndex < hwPorts.size() && iface.hardwarePortIndex >= 0)
                portString = hwPorts.get(iface.hardwarePortIndex);
            else
                portString = "";
            configuration.setAttribute(attributeHeader+"INTERFACE_PORT_STRING", portString);

            configuration.setAttribute(attributeHeader+"SPECIFY_IP", iface.useCycloneIp);
            configuration.setAttribute(attributeHeader+"CYCLONE_IP", iface.cycloneIp);

            configuration.setAttribute(attributeHeader+"SPECIFY_NETWORK_CARD", iface.useNicIp);
            configuration.setAttribute(attributeHeader+"NETWORK_CARD_IP", iface.nicIp);

            configuration.setAttribute(attributeHeader+"ALWAYS_ERASE", iface.doMassErase);
            configuration.setAttribute(attributeHeader+"STARTUP_USE_SWD", iface.useSwd);
            configuration.setAttribute(attributeHeader+"PROVIDE_POWER", iface.doProvidePower);
            configuration.setAttribute(attributeHeader+"POWER_OFF", iface.doPowerOff);

            configuration.setAttribute(attributeHeader+"REGULATOR_VOLTAGE", iface.voltageOutputIndex);
            configuration.setAttribute(attributeHeader+"POWER_DOWN_DELAY", iface.powerDownDelay);
            configuration.setAttribute(attributeHeader+"POWER_UP_DELAY", iface.powerUpDelay);
            configuration.setAttribute(attributeHeader+"SHIFT_FREQ", iface.shiftFrequency);

            configuration.setAttribute(attributeHeader+"DO_RESET_DELAY", iface.useResetDelay);
            configuration.setAttribute(attributeHeader+"RESET_DELAY", iface.resetDelay);
        }
    }

    //----Panel interface
    public void updatePanel()
    {
        // Selections have to be set before enables, because several enable states are read back
        // from the check boxes just set, such as specifyIPButton and delayAfterResetButton.
        this.updatePanelSelections();
        this.updatePanelEnables();
    }

    /**
     * Only the two ethernet interfaces allow IP and network-card entry, MULTILINK keeps the power
     * options but not the voltage combo, OPENSDA disables all power and frequency fields, and the
     * reset-delay text follows its check box in every case.
     */
    private void updatePanelEnables()
    {
        //Enable specify IP box for ethernet versions of cyclone and tracelink
        switch(current)
        {
            case MULTILINK:
                parent.specifyIPButton.setEnabled(false);
                parent.specifyIPText.setEnabled(false);

                parent.specifyNetworkCardButton.setEnabled(false);
                parent.specifyNetworkCardText.setEnabled(false);

                parent.providePowerButton.setEnabled(true);
                parent.powerOffButton.setEnabled(true);
                parent.voltageCombo.setEnabled(false);
                parent.powerDownDelayText.setEnabled(true);
                parent.powerUpDelayText.setEnabled(true);
                parent.freqText.setEnabled(true);

                parent.delayAfterResetText.setEnabled(parent.delayAfterResetButton.getSelection());
                break;
            case CYCLONE_ETHERNET:
            case TRACELINK_ETHERNET:
                parent.specifyIPButton.setEnabled(true);
                // The text field follows the check box state read at the moment this runs.
                parent.specifyIPText.setEnabled(parent.specifyIPButton.getSelection());

                parent.specifyNetworkCardButton.setEnabled(true);
                parent.specifyNetworkCardText.setEnabled(parent.specifyNetworkCardButton.getSelection());

                parent.providePowerButton.setEnabled(true);
                parent.powerOffButton.setEnabled(true);
                parent.voltageCombo.setEnabled(true);
                parent.powerDownDelayText.setEnabled(true);
                parent.powerUpDelayText.setEnabled(true);
                parent.freqText.setEnabled(true);

                parent.delayAfterResetText.setEnabled(parent.delayAfterResetButton.getSelection());
                break;
            case CYCLONE_USB:
            case CYCLONE_SERIAL:
            case TRACELINK_USB:
                parent.specifyIPButton.setEnabled(false);
                parent.specifyIPText.setEnabled(false);

                parent.specifyNetworkCardButton.setEnabled(false);
                parent.specifyNetworkCardText.setEnabled(false);

                parent.providePowerButton.setEnabled(true);
                parent.powerOffButton.setEnabled(true);
                parent.voltageCombo.setEnabled(true);
                parent.powerDownDelayText.setEnabled(true);
                parent.powerUpDelayText.setEnabled(true);
                parent.freqText.setEnabled(true);

                parent.delayAfterResetText.setEnabled(parent.delayAfterResetButton.getSelection());
                break;
            case OPENSDA:
                parent.specifyIPButton.setEnabled(false);
                parent.specifyIPText.setEnabled(false);

                parent.specifyNetworkCardButton.setEnabled(false);
                parent.specifyNetworkCardText.setEnabled(false);

                parent.providePowerButton.setEnabled(false);
                parent.powerOffButton.setEnabled(false);
                parent.voltageCombo.setEnabled(false);
                parent.powerDownDelayText.setEnabled(false);
                parent.powerUpDelayText.setEnabled(false);
                parent.freqText.setEnabled(false);

                parent.delayAfterResetText.setEnabled(parent.delayAfterResetButton.getSelection());
                break;
        }
    }

    //Updates the panel to the currently selected interface
    private void updatePanelSelections()
    {
        // Reads the map entry for current, so the panel shows stored values rather than whatever
        // the widgets held before.
        HardwareInterface iface = this.interfaces.get(current);

        //Set the auto detected hardware list
        parent.probeAddressCombo.setItems(TabDebugger.detectedHardwareInterfaces.get(current.ordinal()).getComboString());
        // Items are replaced before selecting, so the saved index refers to this interface's port
        // list; SWT ignores an out-of-range index, leaving no selection, which storePanelContext
        // then records as 0.
        parent.probeAddressCombo.select(iface.hardwarePortIndex);

        //Init our users selected value
        parent.specifyIPButton.setSelection(iface.useCycloneIp);
        parent.specifyIPText.setText(iface.cycloneIp);

        parent.specifyNetworkCardButton.setSelection(iface.useNicIp);
        parent.specifyNetworkCardText.setText(iface.nicIp);

        //Show our users options
        parent.eraseButton.setSelection(iface.doMassErase);
        parent.swdButton.setSelection(iface.useSwd);
        parent.providePowerButton.setSelection(iface.doProvidePower);
        parent.powerOffButton.setSelection(iface.doPowerOff);
        parent.voltageCombo.select(iface.voltageOutputIndex);
        parent.powerDownDelayText.setText(iface.powerDownDelay);
        parent.powerUpDelayText.setText(iface.powerUpDelay);
        parent.freqText.setText(iface.shiftFrequency);
        parent.delayAfterResetButton.setSelection(iface.useResetDelay);
        parent.delayAfterResetText.setText(iface.resetDelay);
    }

    /**
     * Takes the position of the chosen interface, for example 3 gives the fourth value of
     * interfaceType.values(); a position out of range throws.
     */
    public void hardwareContextSwitch(final int newInterface)
    {
        //Simply convert to our type
        interfaceType hw = interfaceType.values()[newInterface];
        this.hardwareContextSwitch(hw);
    }

    public void hardwareContextSwitch(interfaceType newInterface)
    {
        // Storing has to happen before current is reassigned: the widgets still show the outgoing
        // interface, and storing afterwards would copy them into the new one.
        this.storePanelContext(this.current);
        this.current = newInterface;
        this.updatePanel();
    }

    //Stores the current panel contents into the interface passed
    private void storePanelContext(interfaceType hw)
    {
        // The target entry is passed in rather than taken from current, so callers decide which
        // interface receives the widget contents.
        HardwareInterface iface = this.interfaces.get(hw);

        int hwIndex = parent.probeAddressCombo.getSelectionIndex();
        // SWT reports -1 when no item is selected; that is saved as port 0, the first detected
        // port.
        hwIndex = hwIndex == -1 ? 0 : hwIndex;
        iface.hardwarePortIndex = hwIndex;

        iface.useCycloneIp = parent.specifyIPButton.getSelection();
        iface.cycloneIp = parent.specifyIPText.getText();

        iface.useNicIp = parent.specifyNetworkCardButton.getSelection();
        iface.nicIp = parent.specifyNetworkCardText.getText();

        //Get our users options
        iface.doMassErase = parent.eraseButton.getSelection();
        iface.useSwd = parent.swdButton.getSelection();
        iface.doProvidePower = parent.providePowerButton.getSelection();
        iface.doPowerOff = parent.powerOffButton.getSelection();
        iface.voltageOutputIndex = parent.voltageCombo.getSelectionIndex();
        // Text fields are copied verbatim, including empty strings.
        iface.powerDownDelay = parent.powerDownDelayText.getText();
        iface.powerUpDelay = parent.powerUpDelayText.getText();
        iface.shiftFrequency = parent.freqText.getText();
        iface.useResetDelay = parent.delayAfterResetButton.getSelection();
        iface.resetDelay = parent.delayAfterResetText.getText();
    }

    //--- Utility
    public static String getAttributeHeader(int index)
    {
        // Static counterpart of HardwareInterface.getAttributeHeader for callers without an
        // instance: index 1 gives the fixed prefix followed by ".cyc_ser.", using the same
        // position rule as the constructor.
        return "com.pridefen.debug.gdbjtag.pne"+attributeHeaders[index];
    }
}
