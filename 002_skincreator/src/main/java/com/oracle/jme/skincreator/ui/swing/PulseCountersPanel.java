/*
 * Edits a device skin's pulse counters in a table, with Add and Remove buttons below it. The inner
 * table model loads the counters from the skin and keeps two indexes in step with its rows: how
 * many counters use each counter number, which drives the duplicate-number error, and which
 * counters are bound to each lower-cased pin name. Pin choices and pin checks read a GPIO pins
 * model, so setPinsTableModel must be called before column 5 values are built or adjustBoundPin
 * runs. saveTo writes the rows back into the skin's counter map.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.GPIOPin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.PulseCounter;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.PulseCounterType;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;

public class PulseCountersPanel extends ImpngPanel {

    private JTable countersTable;
    private PulseCountersTableModel pulseCountersTableModel;

    public PulseCountersPanel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {
        super();
        pulseCountersTableModel = new PulseCountersTableModel(skin, skinEditor);
        countersTable = createImpngTable(pulseCountersTableModel);
        countersTable.getAccessibleContext().setAccessibleName(
                UIUtils.getUIString("Table.Pulse.Counters.A11Y_Name"));
        // The table spans all three grid columns of row 0 and has weight 1 both ways, so it takes
        // all spare space; the glue and the buttons share row 1.
        add(createTablePanel(countersTable), new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

        AbstractAction addCounterAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addRow(countersTable);
            }
        };
        SwingUIUtils.initAction(addCounterAction, "Action.Add");

        final AbstractAction removeCounterAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeRows(countersTable);
            }
        };
        SwingUIUtils.initAction(removeCounterAction, "Action.Remove");

        JButton addCounter = new JButton(addCounterAction);
        JButton removeCounter = new JButton(removeCounterAction);
        // Nothing is selected at first, so Remove starts disabled; the selection listener turns it
        // on only while at least one row is selected.
        removeCounterAction.setEnabled(false);
        countersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                removeCounterAction.setEnabled(countersTable.getSelectedRowCount() > 0);
            }
        });
        AbstractSkinEditor.adjustButtonsWidths(addCounter, removeCounter);
        // The glue in column 0 takes all spare width, which pushes the two buttons to the right
        // edge.
        add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(addCounter, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        add(removeCounter, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 6), 0, 0));
    }

    @Override
    public String getErrorMessage() {
        return ((PulseCountersTableModel) countersTable.getModel()).getErrorMessage();
    }

    @Override
    public void saveTo(ImpngDeviceSkin skin) {
        // Keys are lower-cased names, so two counters whose names differ only in case share one
        // map entry and the later one wins.
        for (PulseCounter counter : ((PulseCountersTableModel) countersTable.getModel()).getEntities()) {
            skin.getPulseCounters().put(counter.getName().toLowerCase(), counter);
        }
    }

    public void setPinsTableModel(GPIOPanel.PinsTableModel pinsTableModel) {
        pulseCountersTableModel.setPinsTableModel(pinsTableModel);
    }

    public PulseCountersTableModel getPulseCountersTableModel() {
        return pulseCountersTableModel;
    }

    public class PulseCountersTableModel extends ImpngTableModel<PulseCounter> {

        /**
         * Maps each counter number to how many counters use it. A number's entry is removed when
         * its count reaches zero, so the key set holds only numbers in use.
         */
        private Map<Integer, Integer> usedNumbers = new HashMap<Integer, Integer>();
        /**
         * Maps a lower-cased pin name to the counters bound to it; a name's list is removed once
         * it becomes empty.
         */
        private Map<String, List<PulseCounter>> boundCounters = new HashMap<String, List<PulseCounter>>();

        private GPIOPanel.PinsTableModel pinsTableModel;

        protected PulseCountersTableModel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {
            // Counters from the skin are added through the base constructor, so the loop below has
            // to seed both indexes from them.
            super(skin == null ? null : skin.getPulseCounters().values(), skinEditor);
            //memorize the counter numbers used
            for (PulseCounter counter : getEntities()) {
                increaseUsedNumbers(counter.getNumber());
                registerBoundCounter(counter);
            }
        }

        public void setPinsTableModel(GPIOPanel.PinsTableModel pinsTableModel) {
            this.pinsTableModel = pinsTableModel;
        }

        /**
         * A counter with no pin is not indexed. Registering the same counter twice puts it in the
         * list twice.
         */
        public void registerBoundCounter(PulseCounter counter) {
            String pinName = counter.getPinName();
            if (pinName == null) {
                return;
            }
            pinName = pinName.toLowerCase();
            List<PulseCounter> counters = boundCounters.get(pinName);
            if (counters == null) {
                counters = new ArrayList<PulseCounter>();
                boundCounters.put(pinName, counters);
            }
            counters.add(counter);
        }

        /**
         * Returns the stored list itself, not a copy, or an empty list for a null or unknown pin
         * name.
         */
        public List<PulseCounter> getBoundCounters(String pinName) {
            if (pinName == null) {
                return Collections.emptyList();
            }
            pinName = pinName.toLowerCase();
            List<PulseCounter> counters = boundCounters.get(pinName);
            return counters == null ? Collections.<PulseCounter>emptyList() : counters;
        }

        /**
         * The lookup uses the counter's current pin name, so this must run before that name
         * changes. List.remove drops only the first matching occurrence.
         */
        public void unregisterBoundCounter(PulseCounter counter) {
            String pinName = counter.getPinName();
            if (pinName == null) {
                return;
            }
            pinName = pinName.toLowerCase();
            List<PulseCounter> counters = boundCounters.get(pinName);
            if (counters != null) {
                counters.remove(counter);
                if (counters.isEmpty()) {
                    boundCounters.remove(pinName);
                }
            }
        }

        private int getUsedNumbersCount(int number) {
            return usedNumbers.containsKey(number) ? usedNumbers.get(number) : 0;
        }

        private void increaseUsedNumbers(int number) {
            Integer usedCount = usedNumbers.get(number);
            usedNumbers.put(number, usedCount == null ? 1 : usedCount + 1);
        }

        /**
         * A number that is not in the map is ignored, so the count never goes below zero.
         */
        private void decreaseUsedNumbers(int number) {
            Integer usedCount = usedNumbers.get(number);
            if (usedCount == null) {
                return;
            }
            usedCount--;
            if (usedCount == 0) {
                usedNumbers.remove(number);
            } else {
                usedNumbers.put(number, usedCount);
            }
        }

        public void refresh() {
            // Tells listeners that rows 0 to the last row changed, so the table redraws values
            // that depend on other models, such as pin choices.
            fireTableChanged(new TableModelEvent(this, 0, getRowCount() - 1));
        }

        @Override
        public String entityNameTemplate() {
            return "Counter";
        }

        @Override
        public boolean cellAcceptsIntValue(int value, int row, int column) {
            // Column 3 is the counter number. Any non-negative value is accepted, even one already
            // in use; getErrorMessage flags duplicates afterwards.
            if (column == 3) {
                return value >= 0;
            } else {
                return super.cellAcceptsIntValue(value, row, column);
            }
        }

        @Override
        public int getColumnCount() {
            return 6;
        }

        @Override
        public PulseCounter newEntity(boolean newlyAdded, PulseCounter source) {
            PulseCounter result = new PulseCounter();
            if (newlyAdded) {
                // A new number is the largest used number plus one, or 0 when none are used (-1 +
                // 1). For example, used {0, 3} gives 4. If Integer.MAX_VALUE is in use, the loop
                // instead scans up from 0 for the first free number: used {2, MAX_VALUE} gives 0.
                int newCounterNumber = usedNumbers.isEmpty() ? -1 : Collections.max(usedNumbers.keySet());
                if (newCounterNumber < Integer.MAX_VALUE) {
                    newCounterNumber++;
                } else if (usedNumbers.size() < Integer.MAX_VALUE + 1L) {
                    for (newCounterNumber = 0; usedNumbers.containsKey(newCounterNumber); newCounterNumber++) {
                    }
                }
                result.setNumber(newCounterNumber);
            }
            return result;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex >= getRowCount() || rowIndex < 0) {
                return null;
            }
            PulseCounter counter = getEntities().get(rowIndex);
            switch (columnIndex) {
                // Columns 0 to 2 come from the base model. Column 3 is the number, column 4 the
                // type wrapped as SortableEnum, and column 5 the pin name with its choices.
                case 3: return counter.getNumber();
                case 4: return new SortableEnum<PulseCounterType>(counter.getType());
                case 5: return new SelectableStringValue(counter.getPinName()) {
                    @Override
                    protected Set<String> availableValues() {
                        Set<String> result = new HashSet<String>();
                        for (GPIOPin pin : pinsTableModel.getEntities()) {
                            String name = pin.getName();
                            if (name != null && name.length() > 0) {
                                result.add(name);
                            }
                        }
                        return result;
                    }
                };
                default: return super.getValueAt(rowIndex, columnIndex);
            }
        }

        @Override
        protected PulseCounter addEntity(PulseCounter newEntity) {
            // Both indexes are updated from the entity the base returns, after it has been added.
            PulseCounter result = super.addEntity(newEntity);
            increaseUsedNumbers(result.getNumber());
            registerBoundCounter(result);
            return result;
        }

        @Override
        protected PulseCounter removeEntity(int index) {
            PulseCounter result = super.removeEntity(index);
            // A null result means no row was removed, so the indexes are left as they were.
            if (result != null) {
                decreaseUsedNumbers(result.getNumber());
                unregisterBoundCounter(result);
            }
            return result;
        }

        /**
         * If the counter's pin no longer exists in the GPIO table, the counter is unbound. It is
         * unregistered before its name is cleared, because unregistering looks up that name.
         * Returns true only when the counter changed.
         */
        public boolean adjustBoundPin(PulseCounter counter) {
            if (counter.getPinName() != null && !pinsTableModel.hasEntityWithName(counter.getPinName())) {
                unregisterBoundCounter(counter);
                counter.setPinName(null);
                return true;
            }
            return false;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (rowIndex >= getRowCount() || rowIndex < 0) {
                return;
            }
            PulseCounter counter = getEntities().get(rowIndex);
            switch (columnIndex) {
                case 3:
                    try {
                        // Non-numeric input throws before any count changes, so the row stays as
                        // it was. The old number is released before the new one is counted: with
                        // two counters on 5, changing one to 6 makes count(5) 1 and count(6) 1,
                        // which clears the duplicate error.
                        int answer = Integer.parseInt((String) aValue);
                        decreaseUsedNumbers(counter.getNumber());
                        increaseUsedNumbers(answer);
                        counter.setNumber(answer);
                        getSkinEditor().validateSkin();
                    } catch (NumberFormatException ex) {}
                    break;
                case 4: counter.setType((PulseCounterType) aValue); break;
                case 5:
                    // Unregister under the old name, set the new name, then register under it, so
                    // the index never keeps a stale key.
                    unregisterBoundCounter(counter);
                    counter.setPinName((String) aValue);
                    registerBoundCounter(counter);
                    break;
                default: super.setValueAt(aValue, rowIndex, columnIndex); break;
            }
        }

        @Override
        public String getErrorMessage(int row, int column) {
            // Errors from the base model take precedence. In column 3, a count above 1 flags every
            // counter that shares the number, not only the newer one.
            String error = super .getErrorMessage(row, column);
            if (error != null || row >= getRowCount() || row < 0) {
                return error;
            }
            PulseCounter counter = getEntities().get(row);
            switch (column) {
                case 3: return (getUsedNumbersCount(counter.getNumber()) > 1) ?
                    UIUtils.getUIString("Error.Table." + entityUIKey() + ".Number.Duplicate") : null;
                default: return null;
            }
        }

        @Override
        public String entityUIKey() {
            return "Pulse.Counters";
        }
    }
}
