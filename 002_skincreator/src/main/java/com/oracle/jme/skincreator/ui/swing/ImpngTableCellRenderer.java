/*
 * Renders each cell of a table backed by an ImpngTableModel. It first picks a background from the
 * model's error and editability state for the cell, then builds one of three components by value
 * type: a centered checkbox for Boolean, a card panel showing a true or false PinValue label for
 * PinValue, and a text label for anything else. The label, checkbox and card panel are static and
 * shared by every renderer, so each call resets the text, alignment, icon, border and colors it
 * relies on before returning.
 */
package com.oracle.jme.skincreator.ui.swing;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Class that is responsible for drawing the tables that can contain custom objects.
 */
public class ImpngTableCellRenderer implements TableCellRenderer {

    /**
     * The error color is applied even in high-contrast mode, while the normal and read-only colors
     * are used only when high contrast is off.
     */
    private static final Color CELL_ERROR_BACKGROUND = Color.PINK;
    private static final Color CELL_NORMAL_BACKGROUND = Color.WHITE;
    private static final Color CELL_READONLY_BACKGROUND = new Color(230, 230, 230);

    /**
     * These shared components are reconfigured on every render call, so a returned component
     * reflects only the most recent cell until the next call.
     */
    private static final JLabel cellValueComponent;
    private static final JCheckBox cellCheckValueComponent;
    private static final JPanel booleanIconPanel;

    static {
        cellValueComponent = new JLabel();

        cellValueComponent.setOpaque(true);
        cellValueComponent.setBackground(null);
        cellValueComponent.setIcon(null);
        cellValueComponent.setVerticalAlignment(SwingConstants.TOP);

        cellCheckValueComponent = new JCheckBox();
        cellCheckValueComponent.setHorizontalAlignment(SwingConstants.CENTER);
        cellCheckValueComponent.setOpaque(false);

        // The cards are keyed by the strings "true" and "false", so Boolean.toString of a
        // PinValue's value selects which label is shown.
        booleanIconPanel = new JPanel(new CardLayout());
        booleanIconPanel.setOpaque(false);
        booleanIconPanel.add(new PinValue(true).createLabel(), Boolean.TRUE.toString());
        booleanIconPanel.add(new PinValue(false).createLabel(), Boolean.FALSE.toString());
    }

    /**
     * Constructor.
     */
    public ImpngTableCellRenderer() {
    }

    /**
     * Blend two colors by averaging their components.
     * @param color1 first color
     * @param color2 second color
     * @return the average of the two colors
     */
    private Color multiplyColors(Color color1, Color color2) {
        // Each channel is averaged with integer division, so white (255,255,255) with a selection
        // color of (51,153,255) gives (153,204,255), and any alpha is dropped.
        return new Color ((color1.getRed() + color2.getRed()) / 2,
                (color1.getGreen() + color2.getGreen()) / 2,
                (color1.getBlue() + color2.getBlue()) / 2);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        Color background = table.getBackground();
        Color selectionBackground = table.getSelectionBackground();
        Color foreground = table.getForeground();

        ImpngTableModel model = (ImpngTableModel) table.getModel();
        // The model is queried with model indexes because the view's rows or columns may be sorted
        // or reordered.
        int modelRow = table.convertRowIndexToModel(row);
        int modelColumn = table.convertColumnIndexToModel(column);

        boolean hasError = model.getErrorMessage(modelRow, modelColumn) != null;
        boolean isCellEditable = model.isCellEditable(modelRow, modelColumn);

        // If the toolkit does not provide this property, the result is null and high contrast is
        // treated as off.
        Boolean highContrastOn = (Boolean) Toolkit.getDefaultToolkit().getDesktopProperty("win.highContrast.on");

        if (highContrastOn == null) {
            highContrastOn = false;
        }

        // With high contrast on, the table's own background is kept unless the cell has an error.
        if (!highContrastOn || hasError) {
            background = isCellEditable ? (hasError ?
                CELL_ERROR_BACKGROUND : CELL_NORMAL_BACKGROUND) : CELL_READONLY_BACKGROUND;
        }

        // Error and read-only cells get a blended selection color so that a selected cell still
        // shows its state.
        if (hasError || !isCellEditable) {
            selectionBackground = multiplyColors(background, selectionBackground);
        }

        if (isSelected) {
            background = selectionBackground;
        }

        Border lineBorder = null;
        Border leftRightBorder = BorderFactory.createMatteBorder(0, 1, 0, 1, background);
        Border topBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, table.getGridColor());

        // Inner rows draw their bottom edge in the cell's own color, and only the last view row
        // draws a grid-colored line that closes the table.
        if (row < (table.getRowCount() - 1)) {
            lineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, background);
        } else {
            lineBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, table.getGridColor());
        }

        Border paddingBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(topBorder, leftRightBorder), lineBorder);

        JComponent cellComponent = null;

        if (value instanceof Boolean) {
            cellCheckValueComponent.setSelected((Boolean) value);

            // A fresh wrapper is made on each call around the shared checkbox, and it reports the
            // checkbox's accessible context so assistive tools read its checked state.
            JPanel decoratedCheckboxComp = new JPanel(new GridLayout(1, 1)) {
                @Override
                public AccessibleContext getAccessibleContext() {
                    return cellCheckValueComponent.getAccessibleContext();
                }
            };

            decoratedCheckboxComp.add(cellCheckValueComponent);
            cellComponent = decoratedCheckboxComp;
        }
        else if (value instanceof PinValue) {

            ((CardLayout) booleanIconPanel.getLayout())
                .show(booleanIconPanel, Boolean.toString(((PinValue) value).getValue()));

            JPanel container = new JPanel(new GridBagLayout()) {

                @Override
                public AccessibleContext getAccessibleContext() {
                    // This builds a new label from the captured value on each request, so the
                    // accessible description matches the PinValue this container was created for.
                    return ((PinValue) value).createLabel().getAccessibleContext();
                }
            };

            container.add(booleanIconPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            cellComponent = container;
        }
        else {

            cellComponent = cellValueComponent;

            cellValueComponent.setHorizontalAlignment(
                    (value instanceof Integer) ? SwingConstants.RIGHT : SwingConstants.LEFT);

            // The icon and opacity are reset because the shared label may have been altered since
            // the last call.
            cellValueComponent.setIcon(null);
            cellValueComponent.setOpaque(true);

            if (value instanceof Integer) {
                // An Integer is shown only if the cell is editable or the model marks it visible
                // when read-only, otherwise the text is blank; for example 42 in a radix-16 column
                // renders as "2A".
                boolean fieldVisible = model.isCellEditable(modelRow, modelColumn);

                if (!fieldVisible) {
                    fieldVisible = model.isReadOnlyCellVisible(modelRow, modelColumn);
                }

                cellValueComponent.setText(fieldVisible ?
                    Integer.toString((Integer) value, model.getIntegerColumnRadix(modelColumn)).toUpperCase() : "");
            }
            else {
                cellValueComponent.setText(value == null ? "" : value.toString());
            }

            cellValueComponent.getAccessibleContext().setAccessibleName(cellValueComponent.getText());
        }

        cellComponent.setBorder(paddingBorder);
        cellComponent.setBackground(background);
        cellComponent.setForeground(foreground);

        // The black outline replaces the padding border only when the table has focus and exactly
        // one cell, this one, is selected.
        if (table.isFocusOwner() && hasFocus &&
                (table.getSelectedRowCount() == 1) && (table.getSelectedRow() == row) &&
                (table.getSelectedColumnCount() == 1) && (table.getSelectedColumn() == column)) {
            cellComponent.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        }

        return cellComponent;
    }
}
