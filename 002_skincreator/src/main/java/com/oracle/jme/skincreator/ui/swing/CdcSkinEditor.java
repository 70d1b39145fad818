/*
 * Editor for CDC device skins: it builds a CdcDeviceSkin for new skins and adds a titled screen
 * panel after the shared CLDC/CDC controls. That panel holds the horizontal and vertical
 * resolution fields that the parent class creates. The fixed width and height of the optional area
 * are handed to the base editor through the two size overrides.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.CdcDeviceSkin;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CdcSkinEditor extends CldcOrCdcSkinEditor {

    private static final int CDC_OPTIONALS_PREFERRED_WIDTH = 450;
    private static final int CDC_OPTIONALS_PREFERRED_HEIGHT = 100;

    public CdcSkinEditor(Window owner, DeviceSkin skin, RuntimeDefinition runtimeDefinition,
                         SkinCreatorProvider skinCreatorProvider, boolean firstLoad) {
        super(owner, skin, runtimeDefinition, skinCreatorProvider, firstLoad);
    }

    public CdcSkinEditor(Window owner, SkinCreatorProvider skinCreatorProvider,
                         RuntimeDefinition runtimeDefinition) {
        super(owner, skinCreatorProvider, runtimeDefinition);
    }

    @Override
    protected void injectAdditionalControls(DeviceSkin skin, JPanel controlsPanel, int controlsWidth) {
        // The parent call must come first: it creates screenWidthEditor and screenHeightEditor, so
        // reading their text fields before it would hit null fields.
        super.injectAdditionalControls(skin, controlsPanel, controlsWidth);

        // add screen resolution from panel
        JPanel screenPanel = new JPanel(new GridBagLayout());
        screenPanel.setBorder(BorderFactory.createTitledBorder(UIUtils.getUIString("Label.DeviceScreen")));
        // GridBagConstraints.RELATIVE for the row places the screen panel below whatever the
        // parent already added. The horizontal fill with weight 1.0 lets it span the full controls
        // width.
        controlsPanel.add(screenPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, controlsWidth, 1,
                                                              1.0, 0.0, GridBagConstraints.WEST,
                                                              GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // Labels and fields share one row in grid columns 0 to 3. Only the two text fields have
        // weight 1.0, so extra width is split evenly between them while the labels keep their
        // natural size.
        screenPanel.add(new JLabel(UIUtils.getUIString("Label.Resolution.Horizontal")),
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                               new Insets(2, 5, 5, 0), 0, 0));
        screenPanel.add(screenWidthEditor.getTextField(),
                        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                               new Insets(2, 5, 5, 0), 0, 0));
        // The 30-pixel left inset separates the vertical label and field from the horizontal field
        // before them.
        screenPanel.add(new JLabel(UIUtils.getUIString("Label.Resolution.Vertical")),
                        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                               new Insets(2, 30, 5, 0), 0, 0));
        screenPanel.add(screenHeightEditor.getTextField(),
                        new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                               new Insets(2, 5, 5, 5), 0, 0));
    }

    @Override
    protected DeviceSkin createSkin() {
        return new CdcDeviceSkin();
    }

    @Override
    protected int getOptionalsPreferredWidth() {
        return CDC_OPTIONALS_PREFERRED_WIDTH;
    }

    @Override
    protected int getOptionalsPreferredHeight() {
        return CDC_OPTIONALS_PREFERRED_HEIGHT;
    }
}
