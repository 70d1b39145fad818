package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * A panel that provides means to add or remove slaves and edit slave info.
 */
public abstract class ImpngSlavePanel<T extends ImpngDeviceSkin.BusSlave> extends ImpngPanel {
    private javax.swing.JTable  slavesTable;

    private ImpngHardwareEmulationPanel hwEmulationPanel;

    /**
     * Constructor
     * @param skin device skin
     * @param skinEditor owner skin editor
     */
    public ImpngSlavePanel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {

        // Create slaves table with model
        ImpngSlavesTableModel model = createTableModel(skin, skinEditor);

        // The model must exist before the table and the hardware panel, since the panel takes its
        // key from model.entityUIKey().
        slavesTable = createImpngTable(model);
        slavesTable.getAccessibleContext().setAccessibleName(UIUtils.getUIString("Table.I2C-SPI.Slaves.A11Y_Name"));

        hwEmulationPanel = new ImpngHardwareEmulationPanel(model.entityUIKey(),
                skin == null ? null : getHWImplementation(skin),
                skinEditor);

        // Row 0 holds the hardware panel across all three columns. Row 1 holds the table, whose
        // weighty of 1.0 takes all extra height. Row 2 holds the glue and buttons.
        add(hwEmulationPanel,
                new java.awt.GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, java.awt.GridBagConstraints.WEST, 
                        java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(5, 5, 0, 5), 0, 0));

        add(createTablePanel(slavesTable),
                new java.awt.GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, java.awt.GridBagConstraints.WEST,
                        java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        AbstractAction addAction = new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                addRow(slavesTable);
            }
        };

        SwingUIUtils.initAction(addAction, "Action.Add");

        final AbstractAction removeAction = new AbstractAction() {

            public void actionPerformed(ActionEvent ae) {
                removeRows(slavesTable);
            }
        };

        SwingUIUtils.initAction(removeAction, "Action.Remove");

        javax.swing.JButton addButton = new javax.swing.JButton(addAction);
        javax.swing.JButton removeButton = new javax.swing.JButton(removeAction);

        // Remove starts disabled, because nothing is selected yet. The listener below enables it
        // only while at least one row is selected.
        removeAction.setEnabled(false);

        slavesTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent lse) {
                removeAction.setEnabled(slavesTable.getSelectedRowCount() > 0);
            }
        });

        AbstractSkinEditor.adjustButtonsWidths(addButton, removeButton);

        // The glue takes the horizontal slack in column 0, which pushes Add and Remove to the
        // right edge.
        add(javax.swing.Box.createHorizontalGlue(), new java.awt.GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, 
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        add(addButton, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(5, 5, 5, 0), 0, 0));
        add(removeButton, new java.awt.GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 
                java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(5, 5, 5, 6), 0, 0));
    }

    /**
     * Obtain the error message.
     * @return the error message or null if there is no error.
     */
    public String getErrorMessage() {

        // Errors from the hardware emulation panel take precedence over table errors.
        String errorMessage = hwEmulationPanel.getErrorMessage();

        if (errorMessage == null) {
            errorMessage = castTableModel(slavesTable.getModel()).getErrorMessage();
        }

        return errorMessage;
    }

    /**
     * Saves the settings from the model to the device skin.
     * @param skin the device skin.
     */
    public void saveTo(ImpngDeviceSkin skin) {

        setHWImplementation(skin, hwEmulationPanel.getImplementation());

        for (T slave : castTableModel(slavesTable.getModel()).getEntities()) {
            // Keyed by the lower-cased name, so names that differ only in case share one entry and
            // the later slave wins.
            getSlaves(skin).put(slave.getName().toLowerCase(), slave);
        }
    }

    /**
     * Get slaves list hash map of a particular type for a skin
     * @param skin the device skin
     * @return slaves list hash map
     */
    protected abstract Map<String, T> getSlaves(ImpngDeviceSkin skin);

    /**
     * Cast table model to a proper sub-type
     * @param model the table model
     * @return a table model that should be of the proper sub-type
     */
    protected abstract ImpngSlavesTableModel castTableModel(javax.swing.table.TableModel model);

    /**
     * Create a table model
     * @param skin the device skin
     * @param skinEditor the skinEditor
     * @return the instance of proper table model
     */
    protected abstract ImpngSlavesTableModel createTableModel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor);

    /**
     * Get hardware implementation for a skin
     * @param skin device skin
     * @return hardware implementation
     */
    protected abstract ImpngDeviceSkin.HWImplementation getHWImplementation(ImpngDeviceSkin skin);

    /**
     * Set hardware implementation for a skin
     * @param skin device skin
     * @param hwImpl hardware implementation
     */
    protected abstract void setHWImplementation(ImpngDeviceSkin skin, ImpngDeviceSkin.HWImplementation hwImpl);

    /**
     * Model of the table with slaves list.
     */
    public abstract class ImpngSlavesTableModel extends ImpngTableModel<T> {
        /**
         * Maps bus number to a map of address to how many slaves use that pair. Entries are
         * removed when their count drops to zero, so an empty bus never lingers and is never
         * picked by Collections.max in newEntity.
         */
        private Map<Integer, Map<Integer, Integer>> usedAddresses = new HashMap<Integer, Map<Integer, Integer>>();

        /**
         * Constructor
         * @param skin ImpngDeviceSkin from which slaves info should be used, can be null
         * @param skinEditor this model owner
         */
        protected ImpngSlavesTableModel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {

            super(skin == null ? null : getSlaves(skin).values(), skinEditor);

            // Seeds the duplicate counts from the slaves loaded from the skin, so a duplicate
            // bus-address pair already in the skin is flagged right away.
            for (ImpngDeviceSkin.BusSlave slave : getEntities()) {
                increaseUsedAddresses(slave.getBusNumber(), slave.getAddress());
            }
        }

        /**
         * Obtain the number of slaves having the same bus-address pair
         * @param busNumber bus number
         * @param address address
         */
        private int getUsedAddressesCount(int busNumber, int address) {
            Map<Integer, Integer> addressesToCountMap =
                usedAddresses.get(busNumber);

            if (addressesToCountMap == null) {
                return 0;
            }
            else {
                return addressesToCountMap.containsKey(address) ? addressesToCountMap.get(address) : 0;
            }
        }

        /**
         * Record usage of the pair bus-address
         * @param busNumber bus number
         * @param address address
         */
        private void increaseUsedAddresses(int busNumber, int address) {

            Map<Integer, Integer> addressesToCountMap =
                usedAddresses.get(busNumber);

            if (addressesToCountMap == null) {
                addressesToCountMap = new HashMap<Integer, Integer>();
                usedAddresses.put(busNumber, addressesToCountMap);
            }

            Integer usedTimes = addressesToCountMap.get(address);
            addressesToCountMap.put(address, (usedTimes == null) ? 1 : usedTimes + 1);
        }

        /**
         * Remove record about usage of the pair bus-address
         * @param busNumber bus number
         * @param address address
         */
        private void decreaseUsedAddresses(int busNumber, int address) {

            Map<Integer, Integer> addressesToCountMap =
                usedAddresses.get(busNumber);

            // Decreasing a pair that was never recorded does nothing, so the counts never go
            // negative.
            if (addressesToCountMap == null) {
                return;
            }

            Integer usedTimes = addressesToCountMap.get(address);

            if (usedTimes == null) {
                return;
            }

            usedTimes = usedTimes-1;

            // Drops the address entry at zero, and the bus entry once it holds no addresses, so
            // that getUsedAddressesCount returns 0 and newEntity no longer sees the bus.
            if (usedTimes == 0) {
                addressesToCountMap.remove(address);

                if (addressesToCountMap.isEmpty()) {
                    usedAddresses.remove(busNumber);
                }
            }
            else {
                addressesToCountMap.put(address, usedTimes);
            }
        }

        public String entityNameTemplate() {
            return "Slave";
        }

        /**
         * Adjust the address of the slave if it occupies more space than possible
         * @param row row that should be adjusted
         */
        protected void adjustAddress(int row) {

            if ((row >= this.getRowCount()) || (row < 0)) {
                return;
            }

            ImpngDeviceSkin.BusSlave slave = getEntities().get(row);

            int address = slave.getAddress();
            // Only lowers the address. For example, address 0x90 with a maximum of 0x7F becomes
            // 0x7F.
            int adjustedAddress = Math.min(address, slave.getMaxAddress());

            if (adjustedAddress != address) {
                // Written as a hex string through setValueAt, which parses it in radix 16, so the
                // duplicate counts stay in step with the new address.
                this.setValueAt(""+ Integer.toHexString(adjustedAddress), row, this.getAddressColumnIndex());
            }
        }

        /**
         * Obtain the index of the address column
         * @return the index of the address column
         */
        protected int getAddressColumnIndex() {
            // Column 3 holds the bus number and this column holds the address. Subclasses may move
            // the address column by overriding this.
            return 4;
        }

        @Override
        public boolean cellAcceptsIntValue(int value, int row, int column) {
            if (column == 3) {
                // Bus numbers only need to be non-negative. Addresses are also capped by the
                // slave's own maximum.
                return value >= 0;
            }
            else if (column == this.getAddressColumnIndex()) {
                if ((row >= this.getRowCount()) || (row < 0)) {
                    return false;
                }

                ImpngDeviceSkin.BusSlave slave = getEntities().get(row);
                return (value >= 0) && (value <= slave.getMaxAddress());
            }

            return super.cellAcceptsIntValue(value, row, column);
        }

        @Override
        public int getIntegerColumnRadix(int column) {
            if (column == this.getAddressColumnIndex()) {
                // Addresses are shown and parsed in hex, matching the radix 16 used in setValueAt
                // and adjustAddress.
                return 16;
            }

            return super.getIntegerColumnRadix(column);
        }

        /**
         * {@inheritDoc}
         */
        public T newEntity(boolean valid, T currentEntity) {

            ImpngDeviceSkin.BusSlave slave = newSlave(valid);

            if (valid) {
                // With no current entity, the new slave goes on the highest bus in use, or on bus
                // 0 when nothing is in use.
                slave.setBusNumber(currentEntity == null ?
                    (usedAddresses.isEmpty() ? 0 : Collections.max(usedAddresses.keySet())) :
                    currentEntity.getBusNumber());
                Map<Integer, Integer> addresses = usedAddresses.get(slave.getBusNumber());

                if (addresses == null) {
                    addresses = Collections.emptyMap();
                }

                // Starts after the highest used address. An empty bus gives -1, so the first slave
                // gets address 0.
                int firstAvailableAddress = addresses.isEmpty() ? -1 : Collections.max(addresses.keySet());

                // For example, with used addresses {0, 1, 5} and a maximum of 7, the new slave
                // gets 6.
                if (firstAvailableAddress < slave.getMaxAddress()) {
                    firstAvailableAddress++;
                }
                else if (addresses.size() < slave.getMaxAddress()+1L) {
                    // The highest address is taken, but there is a free one below it
                    firstAvailableAddress = 0;

                    while(addresses.containsKey(firstAvailableAddress)) {
                        firstAvailableAddress++;
                    }
                }

                // When every address from 0 to the maximum is used, neither branch changes the
                // value, and the new slave keeps the highest address. The duplicate is then
                // reported by getErrorMessage(row, column).
                slave.setAddress(firstAvailableAddress);
            }

            return (T) slave;
        }

        /**
         * Create new slave/magnetometer
         * @param valid true if the new slave should correspond to some board hardware
         * @return new slave/magnetometer
         */
        protected abstract T newSlave(boolean valid);

        @Override
        public Object getValueAt(int row, int column) {
            if ((row >= this.getRowCount()) || (row < 0)) {
                return null;
            }

            ImpngDeviceSkin.BusSlave slave = getEntities().get(row);

            if (column == 3) {
                // Returned as Integer so that the renderer right-aligns the value and formats it
                // with getIntegerColumnRadix.
                return slave.getBusNumber();
            }
            else if (column == this.getAddressColumnIndex()) {
                return slave.getAddress();
            }

            return super.getValueAt(row, column);
        }

        @Override
        protected T addEntity(T entity) {

            ImpngDeviceSkin.BusSlave slave = (ImpngDeviceSkin.BusSlave) super.addEntity(entity);
            // Every added row is counted here, so addRow cannot bypass the duplicate tracking.
            increaseUsedAddresses(slave.getBusNumber(), slave.getAddress());

            return (T) slave;
        }

        @Override
        protected T removeEntity(int row) {

            ImpngDeviceSkin.BusSlave slave = (ImpngDeviceSkin.BusSlave) super.removeEntity(row);

            if (slave != null) {
                // The count is released only for a row that was actually removed.
                decreaseUsedAddresses(slave.getBusNumber(), slave.getAddress());
            }

            return (T) slave;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {

            if ((row >= this.getRowCount()) || (row < 0)) {
                return;
            }

            ImpngDeviceSkin.BusSlave slave = getEntities().get(row);

            if (column == 3) {

                try {
                    // Parsing comes first, so bad input leaves both the counts and the slave
                    // untouched. The count must move before setBusNumber, because
                    // decreaseUsedAddresses needs the old bus.
                    int busNumber = Integer.parseInt((String) value);
                    decreaseUsedAddresses(slave.getBusNumber(), slave.getAddress());
                    increaseUsedAddresses(busNumber, slave.getAddress());
                    slave.setBusNumber(busNumber);

                    // Re-validates the skin, because moving one slave can create or clear a
                    // duplicate on two buses.
                    getSkinEditor().validateSkin();
                }
                catch (NumberFormatException e) {
                    // ignore
                }

            }
            else if (column == this.getAddressColumnIndex()) {

                try {
                    // Parsed as hex, the same radix the renderer uses to display it. The old pair
                    // is released before the slave's address changes.
                    int address = Integer.parseInt((String) value ,16);
                    decreaseUsedAddresses(slave.getBusNumber(), slave.getAddress());
                    increaseUsedAddresses(slave.getBusNumber(), address);
                    slave.setAddress(address);

                    getSkinEditor().validateSkin();
                }
                catch (NumberFormatException e) {
                    // ignore
                }
            }
            else {
                super.setValueAt(value, row, column);
            }
        }

        @Override
        public String getErrorMessage(int row, int column) {

            String errorMessage = super.getErrorMessage(row, column);

            if ((errorMessage == null) && (row < this.getRowCount()) && (row >= 0)) {

                ImpngDeviceSkin.BusSlave slave = getEntities().get(row);

                if ((column == this.getAddressColumnIndex()) &&
                        (getUsedAddressesCount(slave.getBusNumber(), slave.getAddress()) > 1)) {
                    errorMessage = MessageFormat.format(
                        UIUtils.getUIString("Error.Table." +
                            entityUIKey() + ".BusAddress.Duplicate"), slave.getBusNumber());
                }
            }

            return errorMessage;
        }
    }
}
