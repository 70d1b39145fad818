package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.DeviceSkin;

import java.util.ArrayList;

/**
 * SkinNode
 */
public class SkinNode extends AbstractSkinNode {

    /**
     * Skin being represented by the node
     */
    private DeviceSkin skin;

    /**
     * Create SkinNode
     *
     * @param skin DeviceSkin being new skin
     * @param parent RuntimeNode being the parent node
     */
    public SkinNode(DeviceSkin skin, RuntimeNode parent) {
        super(parent);
        this.skin = skin;
        // Skin nodes are leaves, so the list stays empty.
        children = new ArrayList<AbstractSkinNode>();
    }

    @Override
    public int compareTo(AbstractSkinNode o) {
        // Assumes every sibling is a SkinNode; any other node type throws ClassCastException.
        return skin.compareTo(((SkinNode) o).skin);
    }

    @Override
    public String toString() {
        return skin.getName();
    }

    /**
     * Get skin being represented by the node
     *
     * @return {@code DeviceSkin}
     */
    public DeviceSkin getSkin() {
        return skin;
    }

    @Override
    public SkinNode findSkinNode(DeviceSkin skin) {
        // Identity comparison, so an equal but distinct DeviceSkin instance is not found.
        return this.skin == skin ? this : null;
    }
}
