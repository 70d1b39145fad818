/*
 * Backs an editable table of skin entities, either with or without IDs, and keeps counts that
 * drive its validation messages. Entities are stored as internal copies. Each name is counted both
 * exactly and in lower case. Each non-negative ID is counted both in a table-local map and in the
 * skin-wide map from the skin holder, so duplicates across tables are also detected. Edits come in
 * through setValueAt, update the counts, and then call validateSkin; getErrorMessage reads the
 * same counts. For entities with IDs, column 0 is the assign flag, 1 the ID and 2 the name; for
 * other entities, column 0 is the name.
 */
package com.oracle.jme.skincreator.ui;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.ImpngEntity;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.ImpngEntityWithID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.oracle.jme.skincreator.ui.UIUtils.getUIString;

public class ImpngTableEntitiesHolder<T extends ImpngEntity> {

    /**
     * Holds the copies made in registerEntity, not the caller's objects. getEntities returns this
     * live list, and changing it directly bypasses the counts.
     */
    protected List<T> entities = new ArrayList<T>();

    /**
     * Counts IDs of this table only, while skinHolder.getIDsCount() counts across the skin.
     * Negative IDs are never counted.
     */
    private Map<Integer, Integer> usedIDs = new HashMap<Integer, Integer>();

    /**
     * Keys are removed when their count reaches zero, so a present key always has a count of at
     * least 1.
     */
    private Map<String, Integer> namesCount = new HashMap<String, Integer>();
    private Map<String, Integer> namesLowerCaseCount = new HashMap<String, Integer>();

    private ImpngSkinHolder skinHolder;
    private ImpngTableEntitiesManager<T> entitiesManager;

    /**
     * Each given entity is registered as a copy; a null collection gives an empty table.
     */
    public ImpngTableEntitiesHolder(Collection<T> entities, ImpngSkinHolder skinHolder, ImpngTableEntitiesManager<T> entitiesManager) {
        this.skinHolder = skinHolder;
        this.entitiesManager = entitiesManager;
        if (entities != null) {
            for (T entity : entities) {
                registerEntity(entity);
            }
        }
    }

    public List<T> getEntities() {
        return entities;
    }

    public boolean hasEntityWithName(String name) {
        return namesCount.containsKey(name) && namesCount.get(name) > 0;
    }

    /**
     * Row indices come from this list, so the manager's row numbering must follow the order of
     * entities.
     */
    private boolean hasErrors() {
        for (int row = 0; row < entities.size(); row++) {
            for (int column = 0; column < entitiesManager.getColumnCount(); column++) {
                if (entitiesManager.getErrorMessage(row, column) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getErrorMessage() {
        return hasErrors() ? getUIString("Error.Table." + entitiesManager.entityUIKey()) : null;
    }

    /**
     * Returns error message for the cell (entity + column combination).
     *
     * @param entity entity to be used for getting the value
     * @param column column to be used for getting the value
     * @return error message
     */
    public String getErrorMessage(T entity, int column) {
        // A duplicate ID is reported only while the assign flag is on, using the skin-wide count.
        if (column == 1 && entity instanceof ImpngEntityWithID) {
            ImpngEntityWithID entityWithID = (ImpngEntityWithID) entity;

            int id = entityWithID.getID();
            if (entityWithID.assignID() && skinHolder.getIDsCount().containsKey(id) && skinHolder.getIDsCount().get(id) > 1) {
                return getUIString("Error.Table.Peripheral.ID.Duplicate");
            }
        } else if ((column == 2 && entity instanceof ImpngEntityWithID) || (column == 0 && !(entity instanceof ImpngEntityWithID))) {
            // Checks run in order: empty, exact duplicate, then case-only duplicate. For example,
            // "Key1" and "key1" each have an exact count of 1 but a lower-case count of 2, which
            // gives the AnotherCase message.
            String name = entity.getName();
            if (name == null || name.length() == 0) {
                return getUIString("Error.Table." + entitiesManager.entityUIKey() + ".Name.Empty");
            } else if (namesCount.containsKey(name) && namesCount.get(name) > 1) {
                return getUIString("Error.Table." + entitiesManager.entityUIKey() + ".Name.Duplicate");
            } else {
                name = name.toLowerCase();
                if (namesLowerCaseCount.containsKey(name) && namesLowerCaseCount.get(name) > 1) {
                    return getUIString("Error.Table." + entitiesManager.entityUIKey() + ".Name.Duplicate.AnotherCase");
                }
            }

        }

        return null;
    }

    public String getColumnName(int column) {
        return getUIString("Table." + entitiesManager.entityUIKey() + "." + column);
    }

    /**
     * Counts are taken from the passed entity's name and ID. A fresh entity from newEntity(false,
     * null) then receives its data by copyFrom and is stored.
     */
    private T registerEntity(T entity) {
        if (entity instanceof ImpngDeviceSkin.ImpngEntityWithID) {
            increaseIdsCount(((ImpngEntityWithID) entity).getID());
        }
        increaseNamesCount(entity.getName());
        T internalEntity = entitiesManager.newEntity(false, null);
        internalEntity.copyFrom(entity);
        entities.add(internalEntity);

        return internalEntity;
    }

    /**
     * Starts one above the largest ID in this table (0 if none; it stays at MAX_VALUE if that is
     * the largest) and steps past IDs used anywhere in the skin, wrapping MAX_VALUE to 0. Example:
     * local {3,5} and skin {3,5,6} give start 6, which is taken, so 7 is returned. After a full
     * wrap, the start value is returned even though it is taken.
     */
    private int generateNewID() {
        Integer maxUsedId = null;
        for (Integer usedID : usedIDs.keySet()) {
            maxUsedId = (maxUsedId == null) ? usedID : Math.max(maxUsedId, usedID);
        }
        int startID = maxUsedId == null ? 0 : (maxUsedId < Integer.MAX_VALUE ? maxUsedId + 1 : maxUsedId);
        Integer nextNewID = startID;
        while (skinHolder.getIDsCount().containsKey(nextNewID)) {
            nextNewID = nextNewID == Integer.MAX_VALUE ? 0 : nextNewID + 1;
            if (nextNewID == startID) {
                break;    // all int values are used
            }
        }
        return nextNewID;
    }

    public T addEntity(T entity) {
        T newEntity = entitiesManager.newEntity(true, entity);

        String name = null;
        int idNumeric = -1;
        if (newEntity instanceof ImpngEntityWithID) {
            ImpngEntityWithID newEntityWithID = (ImpngEntityWithID) newEntity;

            if (entity != null) {
                newEntityWithID.setAssignID(((ImpngEntityWithID)entity).assignID());
            }

            // With the assign flag on, the name is the template plus the new ID, e.g. template
            // "Key" and ID 7 give "Key7". With it off, the ID is -1, which is never counted.
            if (newEntityWithID.assignID()) {
                int newID = generateNewID();
                newEntityWithID.setID(newID);
                idNumeric = newID;
                name = entitiesManager.entityNameTemplate() + idNumeric;
            } else {
                newEntityWithID.setID(-1);
            }
        }
        // Finds the largest number that follows the template in the existing lower-case names; a
        // suffix that does not parse counts as -1. Since idNumeric starts at -1, no match gives
        // template+0, and names "btn2" and "btn10" give 11.
        if (name == null) {
            String nameTemplate = entitiesManager.entityNameTemplate();
            for (String usedName : namesLowerCaseCount.keySet()) {
                if (usedName.startsWith(nameTemplate.toLowerCase())) {
                    int usedNumber;
                    try {
                        usedNumber = Integer.parseInt(usedName.substring(nameTemplate.length()));
                    } catch (Throwable e) {
                        usedNumber = -1;
                    }
                    idNumeric = Math.max(idNumeric, usedNumber);
                }
            }
            idNumeric = idNumeric < Integer.MAX_VALUE ? idNumeric + 1 : Integer.MIN_VALUE;
            name = entitiesManager.entityNameTemplate() + idNumeric;
        }
        int initialIdNumeric = idNumeric;
        // Collisions are checked ignoring case, e.g. "Key7" is skipped when "key7" exists. After a
        // full wrap the loop stops and keeps the colliding name.
        while (namesLowerCaseCount.containsKey(name.toLowerCase())) {
            idNumeric = idNumeric == Integer.MAX_VALUE ? Integer.MIN_VALUE : idNumeric + 1;
            name = entitiesManager.entityNameTemplate() + idNumeric;
            if (idNumeric == initialIdNumeric) {
                break;  // unbelievable, but adding of int.max_value entities is not allowed as well
            }
        }
        newEntity.setName(name);
        return registerEntity(newEntity);
    }

    /**
     * An index out of range returns null and changes nothing; otherwise counts are reduced by the
     * removed entity's current name and ID.
     */
    public T removeEntity(int index) {
        if (index >= 0 && index < entities.size()) {
            T internalEntity = entities.remove(index);
            decreaseNamesCount(internalEntity.getName());
            if (internalEntity instanceof ImpngDeviceSkin.ImpngEntityWithID) {
                decreaseIdsCount(((ImpngDeviceSkin.ImpngEntityWithID) internalEntity).getID());
            }
            return internalEntity;
        } else {
            return null;
        }
    }

    /**
     * Null becomes empty and the name is trimmed. Counts and validation change only when the
     * result differs from the current name.
     */
    private void setName(ImpngEntity entity, String name) {
        if (name == null) {
            name = "" ;
        }
        name = name.trim();
        String currentName = entity.getName();
        if (!name.equals(currentName)) {
            entity.setName(name);
            decreaseNamesCount(currentName);
            increaseNamesCount(name);
            skinHolder.validateSkin();
        }
    }

    private void setID(ImpngDeviceSkin.ImpngEntityWithID entity, int id) {
        int currentID = entity.getID();

        if (id == currentID) {
            return;
        }
        entity.setID(id);
        // The old ID is uncounted and the new one counted; either is skipped if negative.
        decreaseIdsCount(currentID);
        increaseIdsCount(id);
        skinHolder.validateSkin();
    }

    private void increaseIdsCount(int id) {
        increaseIdsCount(id, skinHolder.getIDsCount());
        increaseIdsCount(id, usedIDs);
    }

    private void increaseIdsCount(int id, Map<Integer, Integer> idsCount) {
        if (id < 0) {
            return;
        }
        Integer currentCount = idsCount.get(id);

        Integer nextCount = currentCount == null ? 1 : currentCount + 1;

        idsCount.put(id, nextCount);
    }

    private void decreaseIdsCount(int id) {
        decreaseIdsCount(id, skinHolder.getIDsCount());
        decreaseIdsCount(id, usedIDs);
    }

    /**
     * A non-negative id must already be counted in the map before it is decreased.
     */
    private void decreaseIdsCount(int id, Map<Integer, Integer> idsCount) {
        if (id < 0) {
            return;
        }
        Integer nextCount = idsCount.get(id) - 1;

        if (nextCount == 0) {
            idsCount.remove(id);
        } else {
            idsCount.put(id, nextCount);
        }
    }

    /**
     * The name must be non-null, because it is lower-cased for the second map.
     */
    private void increaseNamesCount(String name) {
        Integer currentCount = namesCount.get(name);
        Integer nextCount = currentCount == null ? 1 : currentCount + 1;
        namesCount.put(name, nextCount);

        Integer currentCountLowerCase = namesLowerCaseCount.get(name.toLowerCase());
        Integer nextCountLowerCase = currentCountLowerCase == null ? 1 : currentCountLowerCase + 1;
        namesLowerCaseCount.put(name.toLowerCase(), nextCountLowerCase);
    }

    private void decreaseNamesCount(String name) {
        Integer nextCount = namesCount.get(name) - 1;
        if (nextCount == 0) {
            namesCount.remove(name);
        } else {
            namesCount.put(name, nextCount);
        }

        Integer nextCountLowerCase = namesLowerCaseCount.get(name.toLowerCase()) - 1;
        if (nextCountLowerCase == 0) {
            namesLowerCaseCount.remove(name.toLowerCase());
        } else {
            namesLowerCaseCount.put(name.toLowerCase(), nextCountLowerCase);
        }
    }

    public Object getValueAt(T entity, int column) {
        switch (column) {
            case 0:
                if (entity instanceof ImpngEntityWithID) {
                    return ((ImpngEntityWithID) entity).assignID();
                } else {
                    return entity.getName();
                }
            // For entities without IDs, columns 1 and 2 fall through to the default and return
            // null.
            case 1:
                if (entity instanceof ImpngEntityWithID) {
                    return ((ImpngEntityWithID) entity).getID();
                }//if not continue to default
            case 2:
                if (entity instanceof ImpngEntityWithID) {
                    return entity.getName();
                }//if not continue to default
            default:
                return null;
        }
    }

    public void setValueAt(Object aValue, T entity, int columnIndex) {
        switch (columnIndex) {
            case 0:
                if (entity instanceof ImpngDeviceSkin.ImpngEntityWithID) {
                    ImpngDeviceSkin.ImpngEntityWithID entityWithID = (ImpngDeviceSkin.ImpngEntityWithID) entity;

                    if (entityWithID.assignID() != ((Boolean) aValue)) { // checks whether state really changed
                        entityWithID.setAssignID(true); // read the ID with assignment switched on
                        int currentID = entityWithID.getID();
                        entityWithID.setAssignID((Boolean) aValue);
                        // Turning the flag on counts the current ID and turning it off uncounts
                        // it, so the skin-wide counts include only assigned IDs. If the flag is
                        // turned on while the ID is negative, setID assigns a generated ID, counts
                        // it and validates the skin.
                        if (entityWithID.assignID()) {
                            increaseIdsCount(currentID);
                        } else {
                            decreaseIdsCount(currentID);
                        }
                        if (entityWithID.assignID() && currentID < 0) {
                            setID(entityWithID, generateNewID());
                        } else {
                            skinHolder.validateSkin();
                        }
                    }
                } else {
                    setName(entity, (String) aValue);
                }
                break;
            case 1:
                if (entity instanceof ImpngDeviceSkin.ImpngEntityWithID) {
                    try {
                        // Input for this column arrives as a String; text that is not a number is
                        // ignored and leaves the ID unchanged.
                        int id = Integer.parseInt((String) aValue);
                        setID((ImpngDeviceSkin.ImpngEntityWithID) entity, id);
                    } catch (NumberFormatException ignored) {
                    }
                }
                break;
            case 2:
                if (entity instanceof ImpngDeviceSkin.ImpngEntityWithID) {
                    setName(entity, (String) aValue);
                }
                break;
        }
    }

    public boolean isCellEditable(T entity, int columnIndex) {
        // Every cell is editable except the ID column of an entity whose assign flag is off.
        return !(columnIndex == 1 && entity instanceof ImpngDeviceSkin.ImpngEntityWithID) || ((ImpngDeviceSkin.ImpngEntityWithID)entity).assignID();
    }

    public boolean isReadOnlyCellVisible(T entity, int columnIndex) {
        // Read-only display is hidden only for the ID column of entities with IDs.
        return (columnIndex != 1 || !(entity instanceof ImpngDeviceSkin.ImpngEntityWithID));
    }

}
