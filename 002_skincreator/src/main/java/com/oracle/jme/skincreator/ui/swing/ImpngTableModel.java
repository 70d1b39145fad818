package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.ui.ImpngTableEntitiesHolder;
import com.oracle.jme.skincreator.ui.ImpngTableEntitiesManager;

import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Base class for imPNG-specific table model.
 */
public abstract class ImpngTableModel<T extends ImpngDeviceSkin.ImpngEntity> extends AbstractTableModel
    implements ImpngTableEntitiesManager<T> {
    private ImpngTableEntitiesHolder<T> entitiesHolder;
    private ImpngSkinEditor skinEditor;

    /**
     * Constructor.
     * @param entities a collection of entities for the model, can be null.
     * In this case a model will be empty.
     * @param aSkinEditor the skin editor owner of this model. Cannot be null.
     */
    protected ImpngTableModel(Collection<T> entities, ImpngSkinEditor aSkinEditor) {
        skinEditor = aSkinEditor;
        entitiesHolder = new ImpngTableEntitiesHolder<T>(entities, skinEditor, this);
    }

    /**
     * Get owner skin editor
     * @return owner skin editor
     */
    public ImpngSkinEditor getSkinEditor() {
       return skinEditor;
    }

    /**
     * If an error occurred, obtain the error message.
     * @param row row
     * @param column column
     * @return the error message or null if there is no error.
     */
    public String getErrorMessage(int row, int column) {

        // Out-of-range rows report no error rather than throwing.
        if ((row >= getRowCount()) || (row < 0)) {
            return null;
        }

        return entitiesHolder.getErrorMessage(getEntities().get(row), column);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return entitiesHolder.getColumnName(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Reporting Comparable lets a row sorter compare values by their natural order instead of
        // as strings.
        return Comparable.class;
    }

    /**
     * If an error occurred, obtain the error message.
     * @return the error message or null if there is no error.
     */
    public String getErrorMessage() {
        return entitiesHolder.getErrorMessage();
    }

    /**
     * Adds a new entity with default settings and valid name.
     * @param prototype prototype for default settings. Can be null. When a prototype is set, new entity
     * should receive it's initial value.
     * @return added entity
     */
    protected T addEntity(T prototype) {
        return entitiesHolder.addEntity(prototype);
    }

    /**
     * Add a new entity, using the entity at the given row as a prototype if there is one.
     * @param rowCloneFrom row whose entity is used as a prototype
     * @return index of the added row
     */
    public int addRow(int rowCloneFrom) {
        ImpngDeviceSkin.ImpngEntity newEntity = null;

        // A row outside the list means no prototype, so the new entity gets default settings.
        if ((rowCloneFrom >= 0) && (rowCloneFrom < getEntities().size())) {
            newEntity = getEntities().get(rowCloneFrom);
        }

        addEntity((T) newEntity);

        // Assumes the holder appends new entities at the end of the list.
        int addedRow = getEntities().size()-1;
        fireTableRowsInserted(addedRow, addedRow);
        // Skin validation runs after the insert event, so errors are computed against a table that
        // already shows the new row.
        skinEditor.validateSkin();

        return addedRow;
    }

    /**
     * Removes an entity from the specified index.
     * @param index index
     * @return the removed entity, or null if there was nothing to remove.
     */
    protected T removeEntity(int index) {
        return entitiesHolder.removeEntity(index);
    }

    /**
     * Removes the row with the specified index.
     * @param index index of the entity being removed
     */
    public void removeRow(int index) {
        // The delete event is fired only when an entity was actually removed, so the view never
        // drops a row that still exists.
        if (removeEntity(index) != null) {
            fireTableRowsDeleted(index, index);
        }
    }

    @Override
    public int getRowCount() {
        return getEntities().size();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Rows outside the list are treated as editable.
        if ((rowIndex >= getRowCount()) || (rowIndex < 0)) {
            return true;
        }

        return entitiesHolder.isCellEditable(getEntities().get(rowIndex), columnIndex);
    }

    /**
     * Checks whether that cell is visible even on a read-only row.
     * @param rowIndex row index
     * @param columnIndex column index
     * @return true if the cell should be visible, false if hidden.
     */
    public boolean isReadOnlyCellVisible(int rowIndex, int columnIndex) {
        if ((rowIndex >= getRowCount()) || (rowIndex < 0)) {
            return true;
        }

        return entitiesHolder.isReadOnlyCellVisible(getEntities().get(rowIndex), columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if ((rowIndex >= getRowCount()) || (rowIndex < 0)) {
            return null;
        }

        return entitiesHolder.getValueAt(getEntities().get(rowIndex), columnIndex);
    }

    /**
     * Obtain the radix of the integer cells in the specified column.
     * @param columnIndex index of the column
     * @return radix
     */
    public int getIntegerColumnRadix(int columnIndex) {
        return 10;
    }

    /**
     * Checks if the specified cell accepts the integer value.
     * @param value integer value
     * @param row cell row index
     * @param column cell column index
     * @return true if the cell accepts the integer value, false otherwise.
     */
    public boolean cellAcceptsIntValue(int value, int row, int column) {
        // By default only column 1 of entities that carry an ID accepts integers, and only
        // non-negative ones. Subclasses widen this for their own columns.
        return (getEntities().get(row) instanceof ImpngDeviceSkin.ImpngEntityWithID)
            && (column == 1) && (value >= 0);
    }

    /**
     * Checks if the specified cell accepts the enum value.
     * @param value enum value
     * @param row cell row index
     * @param column cell column index
     * @return true if the cell accepts the enum value, false otherwise.
     */
    public boolean cellAcceptsEnumValue(Enum<?> value, int row, int column) {
        return true;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Writes to rows outside the list are silently dropped.
        if ((rowIndex >= getRowCount()) || (rowIndex < 0)) {
            return;
        }

        entitiesHolder.setValueAt(value, getEntities().get(rowIndex), columnIndex);
    }

    protected List<T> getEntities() {
        return entitiesHolder.getEntities();
    }

    protected boolean hasEntityWithName(String name) {
        return entitiesHolder.hasEntityWithName(name);
    }
}
