package com.oracle.jme.skincreator.ui;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;

/**
 * This utility interface provides possibility to create new entity,
 * retrieve information about entity table, etc.
 */
public interface ImpngTableEntitiesManager<T extends ImpngDeviceSkin.ImpngEntity> {

    /**
     * Returns UI key. Is used to get this entity specific UI elements.
     *
     * @return UI key
     */
    public String entityUIKey();

    /**
     * Returns new instance of this entity
     *
     * @param isUsed    true when a new entity is being added to the table,
     *                  false when an internal copy of an existing entity is created
     * @param entity    instance from which data for the new entity may be taken, could be null
     *
     * @return new entity
     */
    public T newEntity(boolean isUsed, T entity);

    /**
     * Template is the base name, which is used when there is a new entity
     * and it's name is not set yet.
     *
     * @return base name of the entity
     */
    public String entityNameTemplate();

    /**
     * Returns number of columns in the entity table
     *
     * @return number of columns in the entity table
     */
    public int getColumnCount();

    /**
     * Returns an error message to report invalid entity name or ID.
     *
     * @param row       row of the cell to calculate error message
     *                  for specific cell. Could be considered as
     *                  entity index.
     * @param column    column of the cell to calculate error message
     *                  for specific cell. Could be considered as
     *                  data attribute number.
     *
     * @return error message
     */
    public String getErrorMessage(int row, int column);

}
