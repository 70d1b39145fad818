package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * Base of the tab panels of the IMPNG skin editor. It builds their tables, with an editor for
 * each kind of cell value, and adds and removes rows; after each change the skin is validated
 * again.
 */
public abstract class ImpngPanel extends JPanel {

    /** Client property of a table: the Runnable to run after its content changed */
    private static final String AFTER_CHANGE_PROPERTY = "ImpngPanel.afterChange";

    private static final int TABLE_VISIBLE_ROWS = 6;
    private static final int TABLE_VISIBLE_WIDTH = 1260;

    /**
     * Draws a cell with ImpngTableCellRenderer and names it for accessibility with
     * AccessibleImpngTableCellRenderer.
     */
    private static final TableCellRenderer CELL_RENDERER = new TableCellRenderer() {
        private final TableCellRenderer renderer = new ImpngTableCellRenderer();
        private final TableCellRenderer accessibleRenderer = new AccessibleImpngTableCellRenderer();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // The name is read as a String at once, so it stays correct even if a renderer hands
            // back a reused component on a later call.
            String accessibleName = accessibleRenderer.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column).getAccessibleContext().getAccessibleName();
            Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            component.getAccessibleContext().setAccessibleName(accessibleName);
            return component;
        }
    };

    public ImpngPanel() {
        super(new GridBagLayout());
    }

    /**
     * @return the first error of the panel, or null if there is none
     */
    public abstract String getErrorMessage();

    /**
     * Puts the entities of the panel's tables into the skin.
     * @param skin the skin to save to
     */
    public abstract void saveTo(ImpngDeviceSkin skin);

    protected JTable createImpngTable(ImpngTableModel<?> model) {
        return createImpngTable(model, true, null);
    }

    protected JTable createImpngTable(ImpngTableModel<?> model, Runnable afterChange) {
        return createImpngTable(model, true, afterChange);
    }

    /**
     * Creates a table whose rows are sorted by name.
     * @param model the table model
     * @param withIDColumns true if the entities have an ID, so the name is the third column
     * @param afterChange run after each edit, add or remove, for example to repaint a table that
     *                    shows values derived from this one; may be null
     * @return the table
     */
    protected JTable createImpngTable(ImpngTableModel<?> model, boolean withIDColumns, Runnable afterChange) {
        JTable table = new JTable(model) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                return CELL_RENDERER;
            }

            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                // A new editor is made for each edit. getValueAt takes view indexes, while the
                // model is addressed by model indexes because the sorter reorders rows.
                return createCellEditor((ImpngTableModel<?>) getModel(), getValueAt(row, column),
                        convertRowIndexToModel(row), convertColumnIndexToModel(column));
            }

            @Override
            public String getToolTipText(MouseEvent event) {
                int row = rowAtPoint(event.getPoint());
                int column = columnAtPoint(event.getPoint());
                // rowAtPoint returns -1 below the last row, and columnAtPoint returns -1 past the
                // last column.
                if (row < 0 || column < 0) {
                    return null;
                }
                return ((ImpngTableModel<?>) getModel()).getErrorMessage(convertRowIndexToModel(row),
                        convertColumnIndexToModel(column));
            }

            @Override
            public void editingStopped(ChangeEvent event) {
                // super runs first so the edited value is in the model before the skin is
                // validated.
                super.editingStopped(event);
                contentChanged(this);
            }
        };
        table.setAutoCreateRowSorter(true);
        TableRowSorter<?> rowSorter = (TableRowSorter<?>) table.getRowSorter();
        // With ID columns, column 2 holds the name. Otherwise it is column 0.
        rowSorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(withIDColumns ? 2 : 0, SortOrder.ASCENDING)));
        // An edited or added row moves to its sorted place, so its view index can differ from its
        // model index.
        rowSorter.setSortsOnUpdates(true);
        // An edit still open when the dialog is confirmed is committed, not lost.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.putClientProperty(AFTER_CHANGE_PROPERTY, afterChange);
        return table;
    }

    protected JPanel createTablePanel(JTable table) {
        JPanel panel = new JPanel(new BorderLayout());
        // The height is six rows. For example, a row height of 16 pixels gives 96 pixels.
        table.setPreferredScrollableViewportSize(new Dimension(TABLE_VISIBLE_WIDTH, TABLE_VISIBLE_ROWS * table.getRowHeight()));
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Adds a row like the selected one, or with default values if none is selected, and selects
     * it.
     * @param table the table
     */
    protected void addRow(JTable table) {
        // An open edit is closed first so that it is not written into a row whose index shifts.
        stopEditing(table);
        // -1 asks the model for a row with default values.
        int prototypeRow = table.getSelectedRow() < 0 ? -1 : table.convertRowIndexToModel(table.getSelectedRow());
        // The model returns the model index of the new row, and sorting may have placed it
        // anywhere in the view.
        int row = table.convertRowIndexToView(((ImpngTableModel<?>) table.getModel()).addRow(prototypeRow));
        table.getSelectionModel().setSelectionInterval(row, row);
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
        contentChanged(table);
    }

    /**
     * Removes the selected rows and selects the row after them.
     * @param table the table
     */
    protected void removeRows(JTable table) {
        stopEditing(table);
        int[] selectedRows = table.getSelectedRows();
        if (selectedRows.length == 0) {
            return;
        }
        // These are model indexes. Under the name sort they are not in ascending order, so they
        // must be sorted before removal.
        int[] rows = new int[selectedRows.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = table.convertRowIndexToModel(selectedRows[i]);
        }
        // From the last row up, so the indexes of the rows still to remove stay valid.
        Arrays.sort(rows);
        ImpngTableModel<?> model = (ImpngTableModel<?>) table.getModel();
        for (int i = rows.length - 1; i >= 0; i--) {
            model.removeRow(rows[i]);
        }
        // The first selected view index now holds the row after the removed ones, clamped to the
        // last row. For example, with 6 rows and view rows 3 and 4 removed, this gives min(3, 3) =
        // 3. It is -1 when the table became empty, and then nothing is selected.
        int nextRow = Math.min(selectedRows[0], table.getRowCount() - 1);
        if (nextRow >= 0) {
            table.getSelectionModel().setSelectionInterval(nextRow, nextRow);
        }
        contentChanged(table);
    }

    private static void stopEditing(JTable table) {
        // If the text cannot be committed, such as an invalid integer, the edit is discarded so
        // the add or remove still goes ahead.
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }

    /**
     * Repaints the table, whose error marks may move to other rows, runs its after-change action
     * and validates the skin again.
     */
    private static void contentChanged(JTable table) {
        // Validation runs last, after the after-change action has updated any dependent table.
        table.repaint();
        Runnable afterChange = (Runnable) table.getClientProperty(AFTER_CHANGE_PROPERTY);
        if (afterChange != null) {
            afterChange.run();
        }
        ((ImpngTableModel<?>) table.getModel()).getSkinEditor().validateSkin();
    }

    /**
     * @return an editor for the value of the cell, in the form the model's setValueAt takes it
     */
    private static TableCellEditor createCellEditor(ImpngTableModel<?> model, Object value, int row, int column) {
        if (value instanceof Integer) {
            return new IntegerCellEditor(model, row, column);
        } else if (value instanceof Boolean) {
            JCheckBox checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            return new DefaultCellEditor(checkBox);
        } else if (value instanceof PinValue) {
            // Index 1 is the true choice, matching the order of the array.
            return new ChoiceCellEditor(new Object[] {new PinValue(false), new PinValue(true)},
                    ((PinValue) value).getValue() ? 1 : 0);
        } else if (value instanceof SortableEnum) {
            Enum<?> current = ((SortableEnum<?>) value).getValue();
            List<Object> choices = new ArrayList<Object>();
            for (Enum<?> constant : current.getDeclaringClass().getEnumConstants()) {
                // The current value is always offered, so indexOf never returns -1 and the editor
                // opens on it.
                if (constant == current || model.cellAcceptsEnumValue(constant, row, column)) {
                    choices.add(constant);
                }
            }
            return new ChoiceCellEditor(choices.toArray(), choices.indexOf(current));
        } else if (value instanceof SelectableStringValue) {
            List<String> choices = new ArrayList<String>(((SelectableStringValue) value).availableValues());
            Collections.sort(choices);
            // The first choice stands for null. A current value that is not among the available
            // ones selects it via Math.max.
            choices.add(0, "");
            return new ChoiceCellEditor(choices.toArray(), Math.max(0, choices.indexOf(value.toString())));
        } else {
            return new DefaultCellEditor(new JTextField());
        }
    }

    /**
     * Edits an integer as text in the radix of its column. Text that is no number, or a number
     * the model does not accept for the cell, keeps the editor open with a red border.
     */
    private static class IntegerCellEditor extends DefaultCellEditor {
        private final ImpngTableModel<?> model;
        private final int row;
        private final int column;

        IntegerCellEditor(ImpngTableModel<?> model, int row, int column) {
            super(new JTextField());
            this.model = model;
            this.row = row;
            this.column = column;
            ((JTextField) getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The number is shown in the column's radix in upper case. For example, 255 in radix
            // 16 gives "FF".
            return super.getTableCellEditorComponent(table,
                    Integer.toString((Integer) value, model.getIntegerColumnRadix(this.column)).toUpperCase(),
                    isSelected, row, column);
        }

        @Override
        public Object getCellEditorValue() {
            return ((JTextField) getComponent()).getText().trim();
        }

        @Override
        public boolean stopCellEditing() {
            try {
                // Parsing uses the same radix, so lower-case digits are accepted too. The row and
                // column here are the model indexes given at creation, not the view ones passed to
                // getTableCellEditorComponent.
                int value = Integer.parseInt((String) getCellEditorValue(), model.getIntegerColumnRadix(column));
                if (model.cellAcceptsIntValue(value, row, column)) {
                    return super.stopCellEditing();
                }
            } catch (NumberFormatException e) {
                // Not a number: the editor stays open
            }
            ((JTextField) getComponent()).setBorder(BorderFactory.createLineBorder(Color.RED));
            // Returning false keeps the editor open. The red border does not carry over to later
            // edits because each edit gets a new editor.
            return false;
        }
    }

    /**
     * Edits a cell by choosing from a list; the empty choice stands for null.
     */
    private static class ChoiceCellEditor extends AbstractCellEditor implements TableCellEditor {
        private final JComboBox<Object> comboBox;

        ChoiceCellEditor(Object[] choices, int selectedIndex) {
            comboBox = new JComboBox<Object>(choices);
            // The selection is set before the listener is added, so building the editor does not
            // commit anything.
            comboBox.setSelectedIndex(selectedIndex);
            // Arrow keys move through the open list; Enter or a click commits the choice.
            comboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
            comboBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Choosing an item commits it at once, with no extra Enter needed.
                    stopCellEditing();
                }
            });
        }

        @Override
        public Object getCellEditorValue() {
            Object choice = comboBox.getSelectedItem();
            return "".equals(choice) ? null : choice;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            return comboBox;
        }
    }

    /**
     * An enum value in a table cell. It sorts by its displayed text, or by the order of the enum
     * constants where that text would sort wrongly (such as "10 bits" before "7 bits").
     */
    public static class SortableEnum<E extends Enum<E>> implements Comparable<SortableEnum<E>> {
        private final E value;
        private final boolean sortByText;

        public SortableEnum(E value) {
            this(value, true);
        }

        public SortableEnum(E value, boolean sortByText) {
            this.value = value;
            this.sortByText = sortByText;
        }

        public E getValue() {
            return value;
        }

        @Override
        public int compareTo(SortableEnum<E> other) {
            // Comparing the enums themselves sorts by their declaration order.
            return sortByText ? toString().compareTo(other.toString()) : value.compareTo(other.value);
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }

    /**
     * A string value in a table cell that is chosen from the values available for it, or left
     * empty (null).
     */
    public abstract static class SelectableStringValue implements Comparable<SelectableStringValue> {
        private final String value;

        public SelectableStringValue(String value) {
            this.value = value;
        }

        /**
         * @return the values the cell can take besides none
         */
        protected abstract Set<String> availableValues();

        @Override
        public int compareTo(SelectableStringValue other) {
            return toString().compareTo(other.toString());
        }

        @Override
        public String toString() {
            // Null is shown and compared as empty, so unset cells sort before set ones.
            return value == null ? "" : value;
        }
    }
}
