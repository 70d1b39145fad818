/*
 * Base Swing panel for simulated sensors: it lays children out with a GridBagLayout under a bold
 * titled border whose text, like every caption it builds, comes from a resource key prefix given
 * by the subclass. Subclasses use its helpers to make read-only value fields, tick-labelled
 * sliders and titled slider sub-panels, and route UI changes through updateUI, which runs them at
 * once while constructing and otherwise on the Swing event thread. The sensor lifecycle methods do
 * nothing by default.
 */
package com.oracle.jme.toolkit.dio.ioe;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public abstract class SensorPanel extends JPanel implements Sensor {
    /**
     * Read-only field showing a resource string for the true or false interrupt state; as an inner
     * class it takes its background from the enclosing panel.
     */
    protected class InterruptFlag extends JTextField {
        public InterruptFlag() {
            setValue(false);
            initViewField(this);
        }

        public void setValue(boolean value) {
            // The key ends in TRUE or FALSE, such as ORION.SENSOR.INTERRUPT.TRUE.
            setText(ToolkitResources.getString("ORION.SENSOR.INTERRUPT." + String.valueOf(value).toUpperCase()));
        }
    }

    /**
     * Prefix for every resource key the panel and its subclass look up.
     */
    private String uiKey;

    public SensorPanel(String uiKey) {
        super(new GridBagLayout());
        TitledBorder border = BorderFactory.createTitledBorder(ToolkitResources.getString(uiKey));

        border.setTitleFont(getFont().deriveFont(Font.BOLD));
        setBorder(border);
        this.uiKey = uiKey;
    }

    protected JTextField createViewField() {
        JTextField viewField = new JTextField();

        initViewField(viewField);

        return viewField;
    }

    /**
     * The default does nothing.
     * Subclasses should override if needed.
     *
     * @see com.oracle.jme.toolkit.dio.ioe.Sensor#initialize()
     */
    @Override
    public void initialize() {
        // Nothing by default
    }

    /**
     * The default does nothing.
     * Subclasses should override if needed.
     *
     * @see com.oracle.jme.toolkit.dio.ioe.Sensor#close()
     */
    @Override
    public void close() {
        // Nothing by default
    }

    private void initViewField(JTextField viewField) {
        // Matching the panel background and disabling edits makes the field read as a label rather
        // than an input.
        viewField.setBackground(getBackground());
        viewField.setEditable(false);
        viewField.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    protected JSlider createSlider(ChangeListener listener) {
        JSlider result = new JSlider(JSlider.HORIZONTAL);

        result.setPaintTicks(true);
        result.setPaintLabels(true);
        result.addChangeListener(listener);

        return result;
    }

    protected JPanel createSliderPanel(JSlider slider, String uiType) {
        JPanel result = new JPanel(new GridBagLayout());
        // A darker line over a brighter one along the top edge alone forms the separator above
        // each slider title.
        Border b  = BorderFactory.createMatteBorder(1, 0, 0, 0, result.getBackground().darker());
        Border b2 = BorderFactory.createMatteBorder(1, 0, 0, 0, result.getBackground().brighter());

        result.setBorder(BorderFactory.createTitledBorder(BorderFactory.createCompoundBorder(b, b2),
                ToolkitResources.getString(uiKey + "." + uiType)));
        result.add(slider, new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        return result;
    }

    protected void adjustSlidersSize(JSlider... sliders) {
        for (JSlider slider : sliders) {
            Dimension d = slider.getPreferredSize();

            // Widens each slider to at least 400 pixels while keeping its height.
            slider.setPreferredSize(new Dimension(Math.max(d.width, 400), d.height));
        }
    }

    protected String getUiKey() {
        return uiKey;
    }

    /**
     * When initialize is true the work runs at once on the calling thread; otherwise it is queued
     * with invokeLater and runs later on the event dispatch thread, so the caller returns before
     * the change is visible.
     */
    protected void updateUI(boolean initialize, Runnable runnable) {
        if (initialize) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
