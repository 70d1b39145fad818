/*
 * Extends the generic skin editor with tabs for the device's peripherals. These are GPIO, I2C,
 * SPI, MMIO, ADC, DAC and pulse counters. injectAdditionalControls builds every tab panel and
 * records each one in impngPanels. saveSkin and getErrorMessage walk that list, so they depend on
 * the tabs having been built first. The GPIO and pulse-counter panels are wired to each other's
 * table models. The idsCount map is handed to panels through the ImpngSkinHolder interface.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition;
import com.oracle.jme.skincreator.ui.ImpngSkinHolder;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Skin editor for ImpngDeviceSkin
 */
public class ImpngSkinEditor extends AbstractSkinEditor implements ImpngSkinHolder {

    /**
     * The two optional-area sizes below are returned unchanged by getOptionalsPreferredHeight and
     * getOptionalsPreferredWidth.
     */
    private static final int IMPNG_OPTIONALS_PREFERRED_HEIGHT = 120;
    private static final int IMPNG_OPTIONALS_PREFERRED_WIDTH = 450;

    /**
     * Panels in tab order; this list is filled only by injectAdditionalControls.
     */
    private List<ImpngPanel> impngPanels;
    /**
     * Created empty in injectAdditionalControls; nothing in this class adds to it, and it is
     * shared only through getIDsCount.
     */
    private Map<Integer, Integer> idsCount; // id -> number

    public ImpngSkinEditor(Window owner, DeviceSkin skin, RuntimeDefinition runtimeDefinition,
                           SkinCreatorProvider skinCreator, boolean isEmbedded) {
        super(owner, skin, runtimeDefinition, skinCreator, isEmbedded);
    }

    public ImpngSkinEditor(Window owner, SkinCreatorProvider skinCreator,
                           RuntimeDefinition runtimeDefinition) {
        super(owner, skinCreator, runtimeDefinition);
    }

    @Override
    protected void injectAdditionalControls(DeviceSkin skin, JPanel generalPanel, int width) {
        JTabbedPane tabbedPane = new JTabbedPane();
        ImpngDeviceSkin impngSkin = (ImpngDeviceSkin) skin;
        // Both collections are replaced on each call, so a rebuild drops the previous panels.
        impngPanels = new ArrayList<ImpngPanel>();
        idsCount = new HashMap<Integer, Integer>();
        GPIOPanel gpioPanel = createGPIOTab(impngSkin);
        tabbedPane.addTab(UIUtils.getUIString("Tab.GPIO"), gpioPanel);
        tabbedPane.addTab(UIUtils.getUIString("Tab.I2C"), createI2CTab(impngSkin));
        tabbedPane.addTab(UIUtils.getUIString("Tab.SPI"), createSPITab(impngSkin));
        tabbedPane.addTab(UIUtils.getUIString("Tab.MMIO"), createMMIOTab(impngSkin));
        tabbedPane.addTab(UIUtils.getUIString("Tab.ADC"), createADCTab(impngSkin));
        tabbedPane.addTab(UIUtils.getUIString("Tab.DAC"), createDACTab(impngSkin));
        // The pulse-counter panel must exist before the wiring below, because each of the two
        // panels receives the other's table model.
        PulseCountersPanel pcPanel = createPulseCountersTab(impngSkin);
        tabbedPane.addTab(UIUtils.getUIString("Tab.Pulse.Counters"), pcPanel);
        gpioPanel.setPulseCountersTableModel(pcPanel.getPulseCountersTableModel());
        pcPanel.setPinsTableModel(gpioPanel.getPinsTableModel());
        // The tab pane takes the next row of generalPanel, spans width columns and has weight 1.0
        // both ways, so it absorbs extra space.
        generalPanel.add(tabbedPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, width, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 0, 5), 0, 0));
    }


    @Override
    public Map<Integer, Integer> getIDsCount() {
        return idsCount;
    }

    @Override
    protected boolean useSplitPane() {
        return true;
    }

    @Override
    protected int getOptionalsPreferredHeight() {
        return IMPNG_OPTIONALS_PREFERRED_HEIGHT;
    }

    @Override
    protected int getOptionalsPreferredWidth() {
        return IMPNG_OPTIONALS_PREFERRED_WIDTH;
    }

    private Component createMMIOTab(ImpngDeviceSkin impngSkin) {
        MMIOPanel rv = new MMIOPanel(impngSkin, this);
        impngPanels.add(rv);
        return rv;
    }

    private Component createSPITab(ImpngDeviceSkin impngSkin) {
        SPIPanel rv = new SPIPanel(impngSkin, this);
        impngPanels.add(rv);
        return rv;
    }

    private Component createI2CTab(ImpngDeviceSkin impngSkin) {
        I2CPanel rv = new I2CPanel(impngSkin, this);
        impngPanels.add(rv);
        return rv;
    }

    private GPIOPanel createGPIOTab(ImpngDeviceSkin impngSkin) {
        GPIOPanel rv = new GPIOPanel(impngSkin, this);
        impngPanels.add(rv);
        return rv;
    }

    private Component createADCTab(ImpngDeviceSkin impngSkin) {
        ADCPanel rv = new ADCPanel(impngSkin, this);
        impngPanels.add(rv);
        return rv;
    }

    private Component createDACTab(ImpngDeviceSkin impngSkin) {
        DACPanel rv = new DACPanel(impngSkin, this);
        impngPanels.add(rv);
        return rv;
    }

    private PulseCountersPanel createPulseCountersTab(ImpngDeviceSkin impngSkin) {
        PulseCountersPanel rv = new PulseCountersPanel(impngSkin, this);
        impngPanels.add(rv);
        return rv;
    }

    @Override
    protected DeviceSkin createSkin() {
        return new ImpngDeviceSkin();
    }

    @Override
    protected DeviceSkin saveSkin() {
        // A null from the base save, as when saving fails there, is passed through without
        // touching any panel.
        ImpngDeviceSkin skin = (ImpngDeviceSkin) super.saveSkin();
        if (skin==null) {
            return null;
        }
        // Each panel writes its own section into the same skin object, in tab order.
        for (ImpngPanel impngPanel : impngPanels) {
            impngPanel.saveTo(skin);
        }
        return skin;
    }

    @Override
    protected String getErrorMessage() {
        // The first message wins: base-editor errors come first, then each panel's errors in tab
        // order.
        String rv = super.getErrorMessage();
        if (rv != null) {
            return rv;
        }
        for (ImpngPanel impngPanel : impngPanels) {
            rv = impngPanel.getErrorMessage();
            if (rv!=null) {
                return rv;
            }
        }
        return null;
    }

}
