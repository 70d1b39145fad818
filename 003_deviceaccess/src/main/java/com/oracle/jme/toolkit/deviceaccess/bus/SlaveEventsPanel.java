package com.oracle.jme.toolkit.deviceaccess.bus;

import javax.swing.JPanel;

/**
 * The {@link JPanel} for showing slave events
 */
public abstract class SlaveEventsPanel extends JPanel {

    /**
     * Sets up this panel's content; the panel type is abstract, so each bus supplies its own.
     */
    public abstract void initialize();

}
