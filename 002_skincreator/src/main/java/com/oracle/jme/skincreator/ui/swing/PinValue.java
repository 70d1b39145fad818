/*
 * Wraps a boolean pin state with an icon and localized On/Off text for display in Swing. Ordering
 * puts false before true, so sorted columns list low pins first.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.ui.UIUtils;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class PinValue implements Comparable<PinValue> {

    /**
     * Both icons are loaded once, from the classpath root, when the class is initialized.
     */
    private final static Icon ICON_TRUE = new ImageIcon(PinValue.class.getResource("/icon-high.png"));
    private final static Icon ICON_FALSE = new ImageIcon(PinValue.class.getResource("/icon-low.png"));
    private boolean value;

    public PinValue(boolean value) {
        this.value = value;
    }

    @Override
    public int compareTo(PinValue other) {
        // Boolean.compareTo puts false before true.
        return Boolean.valueOf(value).compareTo(Boolean.valueOf(other.value));
    }

    public Icon getIcon() {
        return value ? ICON_TRUE : ICON_FALSE;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value ? UIUtils.getUIString("Label.On") : UIUtils.getUIString("Label.Off");
    }

    /**
     * Places the icon before the text in the reading direction.
     */
    public JLabel createLabel() {
        return new JLabel(toString(), getIcon(), JLabel.LEADING);
    }
}
