/*
 * Invisible root of the skin tree. It builds one RuntimeNode child per runtime the provider knows,
 * in sorted order, and passes a new skin to the child whose runtime ID equals the skin's runtime
 * ID.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class RootNode extends AbstractSkinNode {

    public RootNode(SkinCreatorProvider skinCreatorProvider) {
        super(null);
        children = new ArrayList<AbstractSkinNode>();
        List<RuntimeDefinition> runtimes = new ArrayList<RuntimeDefinition>(
                                                            skinCreatorProvider.getRuntimes().values());
        // Uses RuntimeDefinition's natural order, so runtime nodes appear in that order in the
        // tree.
        Collections.sort(runtimes);
        for (RuntimeDefinition runtime : runtimes) {
            children.add(new RuntimeNode(runtime, this, skinCreatorProvider));
        }
    }

    @Override
    public int compareTo(AbstractSkinNode anotherNode) {
        // There is only one root and it is never compared with siblings, so it treats every node
        // as equal.
        return 0;
    }

    @Override
    public String toString() {
        return null;
    }

    private RuntimeNode getParentNodeForSkin(DeviceSkin skin) {
        for (Enumeration e = children(); e.hasMoreElements();) {
            RuntimeNode runtimeNode = (RuntimeNode) e.nextElement();
            if (runtimeNode.getRuntime().getID().equals(skin.getRuntimeID())) {
                return runtimeNode;
            }
        }
        return null;
    }

    public SkinNode addSkin(DeviceSkin skin, DefaultTreeModel treeModel) {
        // The skin's runtime ID must match one of the runtime children, since the lookup returns
        // null when nothing matches.
        return getParentNodeForSkin(skin).addSkin(skin, treeModel);
    }
}
