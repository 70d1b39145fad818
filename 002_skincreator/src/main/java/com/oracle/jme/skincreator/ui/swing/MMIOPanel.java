/*
 * Edits memory-mapped I/O devices and each device's memory regions in two stacked tables, with a
 * hardware emulation panel above them and four buttons below. The devices model keeps one memory
 * model per device row, in a list aligned by index with its entity rows. Selecting exactly one
 * device swaps that device's memory model into the lower table. Any other selection swaps in an
 * empty model that belongs to no device. getErrorMessage and saveTo both read the device rows and
 * that parallel list by the same model index.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.ByteOrdering;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.MMIODevice;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.MMIOMemory;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.MemoryType;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.RowSorter.SortKey;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

public class MMIOPanel extends ImpngPanel {

    /**
     * Its model is always an MMIODevicesTableModel, which getErrorMessage and saveTo cast back to.
     * The constructor's selection listener reads its selection to pick the memory model.
     */
    private JTable devicesTable;
    private ImpngHardwareEmulationPanel hwEmulationPanel;

    public MMIOPanel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {

        // Reads the devicesTable field when it runs, not when it is created, so it works even
        // though the field is assigned only afterwards.
        final Runnable repaintDevicesTable = new Runnable() {

            @Override
            public void run() {
                devicesTable.repaint();
            }
        };

        final MMIODevicesTableModel devicesTableModel = new MMIODevicesTableModel(skin, repaintDevicesTable, skinEditor);
        devicesTable = createImpngTable(devicesTableModel);
        devicesTable.getAccessibleContext().setAccessibleName(UIUtils.getUIString("Table.MMIO.Devices.A11Y_Name"));

        // The memory table starts with a model that has no device, because no device row is
        // selected yet.
        final MMIOMemoryTableModel unselectedMemoryTableModel =
                new MMIOMemoryTableModel(null, devicesTableModel, null, skinEditor);
        final JTable memoryTable = createImpngTable(unselectedMemoryTableModel, false, repaintDevicesTable);
        memoryTable.getAccessibleContext().setAccessibleName(UIUtils.getUIString("Table.MMIO.Memory.A11Y_Name"));

        // A null skin gives the emulation panel a null handler, matching the empty devices model
        // built from a null skin.
        hwEmulationPanel =
                new ImpngHardwareEmulationPanel(devicesTableModel.entityUIKey(),
                        skin == null ? null : skin.getMMIOHandler(), skinEditor);

        // Spans all five grid columns, which the filler plus the four buttons on row 2 occupy.
        this.add(hwEmulationPanel,
                new GridBagConstraints(0, 0, 5, 1, 1., 0., GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
                createTablePanel(devicesTable), createTablePanel(memoryTable));
        splitPane.setBorder(null);
        // A weight of 0.5 gives the devices and memory tables equal shares of any extra or lost
        // height.
        splitPane.setResizeWeight(0.5);
        this.add(splitPane,
                new GridBagConstraints(0, 1, 5, 1, 1., 1., GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        final AbstractAction addDevice = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                addRow(devicesTable);
            }
        };
        SwingUIUtils.initAction(addDevice, "Action.AddDevice");
        final AbstractAction addMemory = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                addRow(memoryTable);
            }
        };
        SwingUIUtils.initAction(addMemory, "Action.AddMemory");
        final AbstractAction removeDevice = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                removeRows(devicesTable);
            }
        };
        SwingUIUtils.initAction(removeDevice, "Action.RemoveDevice");
        final AbstractAction removeMemory = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                removeRows(memoryTable);
            }
        };
        SwingUIUtils.initAction(removeMemory, "Action.RemoveMemory");

        JButton addDeviceButton = new JButton(addDevice);
        final JButton removeDeviceButton = new JButton(removeDevice);
        final JButton addMemoryButton = new JButton(addMemory);
        final JButton removeMemoryButton = new JButton(removeMemory);

        // Start disabled.
        removeDeviceButton.setEnabled(false);
        // Adding memory needs exactly one selected device, and removing needs a selected row, so
        // with nothing selected all three start off.
        addMemoryButton.setEnabled(false);
        removeMemoryButton.setEnabled(false);

        devicesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Enable/disable devices buttons.
                removeDeviceButton.setEnabled(devicesTable.getSelectedRowCount() > 0);

                // Change the model associated with the memory table
                boolean singleSelected = devicesTable.getSelectedRowCount() == 1;
                addMemoryButton.setEnabled(singleSelected);
                // The memory table is about to receive another model, so any memory selection
                // belongs to the old model and must not keep the remove button active.
                removeMemoryButton.setEnabled(false);

                MMIOMemoryTableModel memoryModel;
                if (singleSelected) {
                    // The table may be sorted, so the view index is converted to the model index
                    // before indexing the parallel memory-model list. For example, if view row 0
                    // is model row 2, then memoryTableModels.get(2) is used.
                    final int selectedRow = devicesTable.convertRowIndexToModel(devicesTable.getSelectedRow());
                    memoryModel = devicesTableModel.getMemoryTableModels().get(selectedRow);
                } else {
                    // With zero or several devices selected, a fresh empty model is shown. It
                    // reuses the skin editor of the current memory model, and rows added to it are
                    // not attached to any device.
                    memoryModel =
                            new MMIOMemoryTableModel(null, devicesTableModel, null,
                                    ((MMIOMemoryTableModel) memoryTable.getModel()).getSkinEditor());
                }
                // Only needs switching off once. After that, later model swaps reuse the columns
                // and their settings instead of rebuilding them.
                if (memoryTable.getAutoCreateColumnsFromModel()) {
                    // Keep the existing columns when the model is replaced.
                    memoryTable.setAutoCreateColumnsFromModel(false);
                }
                // Preserve the sort keys across the model change
                List<? extends SortKey> sortKeys = memoryTable.getRowSorter().getSortKeys();
                // Sort keys were read before the swap so that they can be applied to the sorter
                // the table holds afterwards. Setting sortsOnUpdates keeps the memory rows
                // re-sorted as cells are edited.
                memoryTable.setModel(memoryModel);
                TableRowSorter<?> rowSorter = (TableRowSorter<?>) memoryTable.getRowSorter();
                rowSorter.setSortKeys(sortKeys);
                rowSorter.setSortsOnUpdates(true);
            }
        });

        memoryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Removing memory needs at least one selected memory row. Adding memory is driven
                // only by the devices selection.
                removeMemoryButton.setEnabled(memoryTable.getSelectedRowCount() > 0);
            }
        });

        AbstractSkinEditor.adjustButtonsWidths(addDeviceButton, removeDeviceButton, addMemoryButton,
                removeMemoryButton);

        // Horizontal glue with weight 1 in column 0 takes all spare width, which pushes the four
        // buttons to the right edge.
        Component filler = Box.createHorizontalGlue();
        this.add(filler, new GridBagConstraints(0, 2, 1, 1, 1, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(addDeviceButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        this.add(removeDeviceButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        this.add(addMemoryButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        this.add(removeMemoryButton, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

    }

    /**
     * An error from the emulation panel takes priority. The devices model is consulted only when
     * the emulation panel reports none.
     */
    @Override
    public String getErrorMessage() {
        String errorMessage = hwEmulationPanel.getErrorMessage();
        if (errorMessage == null) {
            MMIODevicesTableModel devicesTableModel = (MMIODevicesTableModel) devicesTable.getModel();
            errorMessage = devicesTableModel.getErrorMessage();
        }
        return errorMessage;
    }

    /**
     * Writes the handler, then walks the device rows in model order, refilling each device's
     * memory map from the memory model with the same index. Devices are put into the skin's map by
     * name, but this method does not remove existing entries from that map.
     */
    @Override
    public void saveTo(ImpngDeviceSkin skin) {

        skin.setMMIOHandler(hwEmulationPanel.getImplementation());

        // Collect device and its memory
        MMIODevicesTableModel devicesTableModel = (MMIODevicesTableModel) devicesTable.getModel();
        List<MMIODevice> devices = devicesTableModel.getEntities();
        for (int i = 0; i < devicesTableModel.getRowCount(); ++i) {

            MMIODevice device = devices.get(i);

            // Update device memory
            Map<String, MMIOMemory> memory = device.getMemory();
            // The device's map is rebuilt from scratch, so memory rows deleted in the table do not
            // survive in it.
            memory.clear();
            List<MMIOMemory> deviceMemory = devicesTableModel.getMemoryTableModels().get(i).getEntities();
            for (MMIOMemory deviceMemoryObj : deviceMemory) {
                // Keys are lowercased, so names such as "RAM" and "ram" collide, and the later row
                // in model order replaces the earlier one.
                memory.put(deviceMemoryObj.getName().toLowerCase(), deviceMemoryObj);
            }

            // Save device
            skin.getMMIODevices().put(device.getName().toLowerCase(), device);
        }
    }

    /**
     * Device rows, each paired with the MMIOMemoryTableModel at the same index in
     * memoryTableModels. addRow and removeRow update that list before calling the base model, so
     * the two stay aligned.
     */
    private static class MMIODevicesTableModel extends ImpngTableModel<MMIODevice> {

        private List<MMIOMemoryTableModel> memoryTableModels = new ArrayList<>();
        private Runnable repaintOnMemoryRowRemoved;

        protected MMIODevicesTableModel(ImpngDeviceSkin skin, Runnable repaintOnMemoryRowRemoved,
                ImpngSkinEditor skinEditor) {
            // A null skin passes a null collection to the base model. The memory-model loop below
            // then runs only for as many rows as the base model reports.
            super(skin == null ? null : skin.getMMIODevices().values(), skinEditor);
            this.repaintOnMemoryRowRemoved = repaintOnMemoryRowRemoved;
            // Builds one memory model per loaded device, in entity order, so index i here matches
            // row i.
            for (int i = 0; i < getRowCount(); ++i) {
                memoryTableModels.add(new MMIOMemoryTableModel(getEntities().get(i), this, repaintOnMemoryRowRemoved,
                        skinEditor));
            }
        }

        @Override
        public int getColumnCount() {
            // Columns 3 (byte ordering) and 4 (events supported) are handled in this class. Lower
            // columns fall through to the base model.
            return 5;
        }

        @Override
        public String entityUIKey() {
            return "MMIO.Devices";
        }

        @Override
        public MMIODevice newEntity(boolean copy, MMIODevice device) {
            // Returns a blank device whether or not copy is requested, so no fields of the source
            // device are carried over.
            return new MMIODevice();
        }

        @Override
        public String entityNameTemplate() {
            return "Device";
        }

        @Override
        public int addRow(int rowToCopy) {
            // The list grows before the base model adds the row, so anything reacting to the new
            // row can already find its memory model. A new device always starts with empty memory,
            // even when it is a copy.
            memoryTableModels.add(new MMIOMemoryTableModel(null, this, repaintOnMemoryRowRemoved, getSkinEditor()));
            return super.addRow(rowToCopy);
        }

        @Override
        public void removeRow(int row) {
            // Removes the paired memory model first, so that the list is already aligned again
            // when the base model reports the removed row.
            memoryTableModels.remove(row);
            super.removeRow(row);
        }

        public List<MMIOMemoryTableModel> getMemoryTableModels() {
            return memoryTableModels;
        }

        /** Override to add check for memory model underneath (child). */
        @Override
        public String getErrorMessage(int row, int column) {
            // A device row reports an error from its own cells first. Only if there is none does
            // it report the first error of its memory model.
            String superFailure = super.getErrorMessage(row, column);
            if (superFailure != null) {
                return superFailure;
            }
            // See if any memory model was left with bad value/s
            MMIOMemoryTableModel memoryTableModel = memoryTableModels.get(row);
            return memoryTableModel.getErrorMessage();
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Out-of-range rows yield null rather than throwing.
            if (row >= getRowCount() || row < 0) {
                return null;
            }
            MMIODevice device = getEntities().get(row);
            switch (column) {
                case 3:
                    // The enum is wrapped in ImpngPanel.SortableEnum, as the memory model's type
                    // column also is.
                    return new ImpngPanel.SortableEnum<ByteOrdering>(device.getByteOrdering());
                case 4:
                    return device.areEventsSupported();
                default:
                    return super.getValueAt(row, column);
            }
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {
            // Out-of-range writes are silently dropped, as in getValueAt.
            if (row >= getRowCount() || row < 0) {
                return;
            }
            MMIODevice device = getEntities().get(row);
            switch (column) {
                case 3:
                    device.setByteOrdering((ByteOrdering) aValue);
                    break;
                case 4:
                    device.setEventsSupported((Boolean) aValue);
                    break;
                default:
                    super.setValueAt(aValue, row, column);
            }
        }
    }

    /**
     * Memory regions of one device, or of none when shown for an empty selection. The
     * back-reference to the devices model lets newEntity scan the memory of every device.
     */
    private static class MMIOMemoryTableModel extends ImpngTableModel<MMIOMemory> {

        private MMIODevicesTableModel devicesTableModel;
        private Runnable repaintOnRowRemoved;

        protected MMIOMemoryTableModel(MMIODevice device, MMIODevicesTableModel devicesTableModel,
                Runnable repaintOnRowRemoved, ImpngSkinEditor skinEditor) {
            // A null device gives the base model a null collection. The model built for a device
            // wraps that device's memory map values.
            super(device == null ? null : device.getMemory().values(), skinEditor);
            this.devicesTableModel = devicesTableModel;
            this.repaintOnRowRemoved = repaintOnRowRemoved;
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String entityUIKey() {
            return "MMIO.Memory";
        }

        /**
         * On copy, the new region is placed at the highest end address across all devices. For
         * example, regions at 0x1000 of size 0x100 and at 0x2000 of size 0x10 give 0x2010. The sum
         * is computed in long to avoid int overflow. It is then clamped so that address plus the
         * new entry's size stays within Integer.MAX_VALUE.
         */
        @Override
        public MMIOMemory newEntity(boolean copy, MMIOMemory memory) {
            MMIOMemory mem = new MMIOMemory();
            if (copy) {
                // Place the new memory after the highest end address of all devices' memory
                long address = 0L;
                List<MMIOMemoryTableModel> memoryTableModels = devicesTableModel.getMemoryTableModels();
                for (int i = 0; i < memoryTableModels.size(); ++i) {
                    MMIOMemoryTableModel memoryTableModel = memoryTableModels.get(i);
                    List<MMIOMemory> deviceMemory = memoryTableModel.getEntities();
                    for (MMIOMemory m : deviceMemory) {
                        address = Math.max(address, (long) m.getAddress() + m.getSize());
                    }
                }
                mem.setAddress((int) Math.min(address, Integer.MAX_VALUE - mem.getSize()));
            }
            return mem;
        }

        @Override
        public String entityNameTemplate() {
            return "Memory";
        }

        @Override
        public void removeRow(int row) {
            // The devices-table repaint is deferred with invokeLater so that it runs after the
            // current event finishes. A device row's error state depends on its memory, so the row
            // must be redrawn after the removal.
            super.removeRow(row);
            if (repaintOnRowRemoved != null) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        repaintOnRowRemoved.run();
                    }
                });
            }
        }

        /** This table supports value range check for the size and address columns. */
        @Override
        public boolean cellAcceptsIntValue(int value, int row, int column) {
            // Size (column 2) must be positive and must not push address plus size past
            // Integer.MAX_VALUE. For example, at address 0x7FFFFF00 the largest size is 255.
            // Address (column 3) must be at least 0 and at most Integer.MAX_VALUE minus the size.
            // Other columns and out-of-range rows defer to the base check.
            if (row < getRowCount() && row >= 0) {
                int maxValue;
                if (column == 2) { // Size
                    MMIOMemory memory = getEntities().get(row);
                    maxValue = Integer.MAX_VALUE - memory.getAddress();
                    return value > 0 && value <= maxValue;
                } else if (column == 3) { // Address
                    MMIOMemory memory = getEntities().get(row);
                    maxValue = Integer.MAX_VALUE - memory.getSize();
                    return value >= 0 && value <= maxValue;
                }
            }
            return super.cellAcceptsIntValue(value, row, column);
        }

        @Override
        public boolean cellAcceptsEnumValue(Enum<?> value, int row, int column) {
            // Picking a type is allowed only if that type's size fits above the row's current
            // address without passing Integer.MAX_VALUE.
            if (row < getRowCount() && row >= 0 && column == 1 && value instanceof MemoryType) { // Type
                MemoryType selectedType = (MemoryType) value;
                return selectedType.getSize() <= Integer.MAX_VALUE - getEntities().get(row).getAddress();
            }
            return super.cellAcceptsEnumValue(value, row, column);
        }

        /**
         * Size and address are returned as raw ints. Only the type column is wrapped for sorting.
         */
        @Override
        public Object getValueAt(int row, int column) {
            if (row >= getRowCount() || row < 0) {
                return null;
            }
            MMIOMemory memory = getEntities().get(row);
            switch (column) {
                case 1:
                    return new ImpngPanel.SortableEnum<MemoryType>(memory.getType());
                case 2:
                    return memory.getSize();
                case 3:
                    return memory.getAddress();
                default:
                    return super.getValueAt(row, column);
            }
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {
            if (row >= getRowCount() || row < 0) {
                return;
            }
            MMIOMemory memory = getEntities().get(row);
            switch (column) {
                case 1:
                    // Switching to BLOCK keeps the current size but clamps it to fit below
                    // Integer.MAX_VALUE. The clamped value goes through column 2 as a string,
                    // because that branch parses strings.
                    MemoryType newType = (MemoryType) aValue;
                    memory.setType(newType);
                    if (newType == MemoryType.BLOCK) {
                        int segmentSize = memory.getSize();
                        // Clamp the block size so it does not extend past Integer.MAX_VALUE.
                        segmentSize = Math.min(segmentSize, Integer.MAX_VALUE - memory.getAddress());
                        if (segmentSize != memory.getSize()) {
                            setValueAt(segmentSize + "", row, 2);
                        }
                    }
                    break;
                case 2:
                    try {
                        // Size text is parsed as decimal. Non-numeric text leaves the old size
                        // unchanged.
                        memory.setSize(Integer.parseInt((String) aValue));
                    } catch (NumberFormatException e) {
                        // Invalid input is ignored.
                    }
                    break;
                case 3:
                    try {
                        // Address text is parsed as hexadecimal, so "FF" becomes 255. A "0x"
                        // prefix makes parsing fail, and the old address is kept.
                        memory.setAddress(Integer.parseInt((String) aValue, 16));
                    } catch (NumberFormatException e) {
                        // Invalid input is ignored.
                    }
                    break;
                default:
                    super.setValueAt(aValue, row, column);
            }
        }

        @Override
        public int getIntegerColumnRadix(int column) {
            // Base 16 here matches the hex parsing of the address column in setValueAt.
            if (column == 3) // Address
                return 16;
            return super.getIntegerColumnRadix(column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Size can be edited only for BLOCK rows. For other types, and for other columns, the
            // base model decides.
            if (row < getRowCount() && row >= 0 && column == 2) { // Size, editable only for blocks
                return getEntities().get(row).getType() == MemoryType.BLOCK;
            }
            return super.isCellEditable(row, column);
        }
    }
}
