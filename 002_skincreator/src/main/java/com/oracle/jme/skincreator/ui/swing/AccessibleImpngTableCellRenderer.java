package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Enhanced text visualization of controller pin values
 * to add a11y accessible names concatenated with value.
 * This implements the default table cell renderer
 * providing label/value, combining these for accessible names.
 */
public class AccessibleImpngTableCellRenderer implements TableCellRenderer {

    /**
     * Returns the component used for drawing the cell.  This method is
     * used to configure the renderer appropriately before drawing.
     *
     * @param table      - the {@code JTable} that is asking the
     *                   renderer to draw
     * @param value      - the value of the cell to be rendered.
     *                   It is up to the specific renderer to interpret
     *                   and draw the value.  For example, if
     *                   {@code value}
     *                   is the string "true", it could be rendered as a
     *                   string or it could be rendered as a check
     *                   box that is checked.  {@code null} is a
     *                   valid value
     * @param isSelected - true if the cell is to be rendered with the
     *                   selection highlighted; otherwise false
     * @param hasFocus   - if true, render cell appropriately.  For
     *                   example, put a special border on the cell, if
     *                   the cell can be edited, render in the color used
     *                   to indicate editing
     * @param row        - the row index of the cell being drawn.  When
     *                   drawing the header, the value of
     *                   {@code row} is -1
     * @param column     - the column index of the cell being drawn
     * @return the {@code Component} under the event location
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        Component rendererComponent = null;
        // The table model must be an ImpngTableModel, or this cast throws ClassCastException.
        ImpngTableModel model = (ImpngTableModel) table.getModel();
        // The view indices can differ from the model indices after sorting or column moves, so the
        // model is always queried with converted indices.
        int rowModel = table.convertRowIndexToModel(row);
        int colModel = table.convertColumnIndexToModel(column);
        
        if (value instanceof Boolean) {
            JCheckBox c = new JCheckBox();
            boolean checked = ((Boolean)value).booleanValue();
            c.setSelected(checked);
            rendererComponent = c;
        } else if (value instanceof PinValue) {
            PinValue pv = (PinValue) value;
            rendererComponent = pv.createLabel();
        } else {
            JLabel l = new JLabel();
            rendererComponent = l;
            if (value instanceof Integer) {
                boolean editable = model.isCellEditable(rowModel, colModel);
                if (!editable) {
                    // A cell that cannot be edited still shows its number when the model marks it
                    // as visible read-only; otherwise it is announced as blank.
                    editable = model.isReadOnlyCellVisible(rowModel, colModel);
                }
                // The number is printed in the column's radix and upper-cased, so 255 in a
                // radix-16 column shows as "FF".
                l.setText(editable ?
                        Integer.toString((Integer) value, model.getIntegerColumnRadix(colModel)).toUpperCase()
                : UIUtils.getUIString("A11Y.Blank"));
            } else {
                // Null and whitespace-only text are announced as blank instead of as silence.
                l.setText(value == null || value.toString().trim().length() == 0 ? UIUtils.getUIString("A11Y.Blank") : value.toString());
            }
        }        

        // The column name is put in front of the component's own accessible name, so a screen
        // reader hears which column a value belongs to.
        rendererComponent.getAccessibleContext().setAccessibleName(table.getColumnName(column) + " " + rendererComponent.getAccessibleContext().getAccessibleName());
        return rendererComponent;
    }    
}
