package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.DeviceSkin;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Base of the nodes of the skins tree: the root, a runtime and a skin. Subclasses set the
 * children list.
 */
public abstract class AbstractSkinNode implements TreeNode, Comparable<AbstractSkinNode> {

    private AbstractSkinNode parent;

    protected List<AbstractSkinNode> children;

    /**
     * @param parent the parent node, or null for the root
     */
    protected AbstractSkinNode(AbstractSkinNode parent) {
        this.parent = parent;
    }

    @Override
    public abstract int compareTo(AbstractSkinNode o);

    /**
     * Searches this node's subtree for the node of the given skin.
     *
     * @param skin the skin to find
     * @return the node of the skin, or null if there is none
     */
    public SkinNode findSkinNode(DeviceSkin skin) {
        // Depth first in child order, so the first match wins. The children list must already be
        // set by the subclass, as must every TreeNode method below.
        for (AbstractSkinNode child : children) {
            SkinNode result = child.findSkinNode(skin);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public int getIndex(TreeNode node) {
        // This is -1 when the node is not a child, as TreeNode expects.
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        // Children are allowed even when the list is empty, so isLeaf alone decides how the node
        // is drawn.
        return true;
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(children);
    }
}
