package com.oracle.jme.skincreator.ui;

import java.util.Map;

/**
 * This interfaces is a proxy to the skin in it's UI representations.
 */
public interface ImpngSkinHolder {

    /**
     * Map from ID to the number of entities using it, shared by all tables of the skin. Table
     * holders update it directly.
     */
    public Map<Integer, Integer> getIDsCount();

    /**
     * Called after any name or ID change so the skin can recheck errors.
     */
    public void validateSkin();

}
