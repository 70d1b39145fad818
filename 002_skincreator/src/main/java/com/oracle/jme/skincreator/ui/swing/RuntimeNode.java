/*
 * Tree node for one runtime, whose children are the SkinNodes for that runtime's skins. The
 * initial children follow the provider's map order. addSkin places a new skin by binary search
 * over the skins' natural order and then notifies the Swing tree model.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

public class RuntimeNode extends AbstractSkinNode {

    private RuntimeDefinition runtime;

    public RuntimeNode(RuntimeDefinition runtime, RootNode parent, SkinCreatorProvider provider) {
        super(parent);
        this.runtime = runtime;
        children = new ArrayList<AbstractSkinNode>();
        Map<String, DeviceSkin> skins = provider.getSkins().get(runtime.getID());
        if (skins != null) {
            for (DeviceSkin skin : skins.values()) {
                children.add(new SkinNode(skin, this));
            }
        }
    }

    @Override
    public int compareTo(AbstractSkinNode anotherNode) {
        return runtime.compareTo(((RuntimeNode) anotherNode).runtime);
    }

    @Override
    public String toString() {
        return runtime.getName();
    }

    /**
     * Binary search that returns the index of an equal skin or the first position with a greater
     * one. It relies on the existing children being in skin order. Example: inserting d into a, c,
     * e gives begin 1, then 2, then end 1, so it returns 2.
     */
    private int getIndexToInsert(SkinNode skinNode) {
        int begin = 0, end = children.size() - 1;
        while (begin <= end) {
            int middle = (begin + end) / 2;
            int comparison = ((SkinNode) children.get(middle)).getSkin().
                                            compareTo(skinNode.getSkin());
            if (comparison < 0) {
                begin = (begin == middle) ? middle + 1 : middle;
            } else if (comparison > 0) {
                end = (end == middle) ? middle-1 : middle;
            } else {
                return middle;
            }
        }
        return begin;
    }

    public int removeSkinNode(SkinNode skinNode) {
        // Does not notify the tree model itself; the returned index lets the caller report the
        // removal.
        int result = getIndex(skinNode);
        children.remove(result);
        return result;
    }

    public RuntimeDefinition getRuntime() {
        return runtime;
    }

    public SkinNode addSkin(DeviceSkin skin, DefaultTreeModel treeModel) {
        SkinNode result = new SkinNode(skin, this);
        int index = getIndexToInsert(result);
        children.add(index, result);
        // Without this notice a JTree using the model would not show the new child.
        treeModel.nodesWereInserted(this, new int[]{index});
        return result;
    }
}
