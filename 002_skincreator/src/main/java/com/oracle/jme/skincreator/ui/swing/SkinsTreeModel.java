package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.DeviceSkin;

import javax.swing.tree.DefaultTreeModel;

/**
 * SkinsTreeModel
 */
public class SkinsTreeModel extends DefaultTreeModel {

    /**
     * Create new SkinsTreeModel
     * 
     * @param scProvider SkinCreatorProvider being an instance of provider 
     *                  for the {@code SkinCreator} data model
     */
    public SkinsTreeModel(SkinCreatorProvider scProvider) {
        super(new RootNode(scProvider));
    }

    /**
     * Remove a skin node from the model
     * 
     * @param skinNode SkinNode to remove
     */
    public void removeSkinNode(SkinNode skinNode) {
        // The parent of a skin node is always expected to be a RuntimeNode.
        RuntimeNode parent = (RuntimeNode) skinNode.getParent();
        int index = parent.removeSkinNode(skinNode);
        // The index must be the position before removal so tree listeners update the right row.
        nodesWereRemoved(parent, new int[] {index}, new Object[] {skinNode});
    }
    
    /**
     * Add new skin to proper platform/runtime node according to what is specified in the
     * DeviceSkin properties; create platform/runtime node as necessary
     * 
     * @param skin DeviceSkin being new skin
     * 
     * @return SkinNode representing the 'skin'
     */
    public SkinNode addSkin(DeviceSkin skin) {
        // The model is passed so the root can fire insertion events for any platform or runtime
        // nodes it creates.
        return ((RootNode) getRoot()).addSkin(skin, this);
    }
}
