/*
 * Swing editor for CLDC device skins that adds a bar/clamshell form-factor choice and a secondary
 * screen size to the controls its superclass builds. injectAdditionalControls adds a form-factor
 * row and a screens row, and one listener rebuilds the screens row whenever either radio button
 * fires, showing the secondary-screen panel only for clamshell. The bar radio button is the shared
 * state read afterwards: getMainScreenErrorUIKey, getErrorMessage and saveSkin all treat "bar not
 * selected" as clamshell, so injectAdditionalControls must have run before any of them. saveSkin
 * writes the form factor and both secondary sizes onto the CldcDeviceSkin returned by the
 * superclass.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.CdcDeviceSkin;
import com.oracle.jme.skincreator.core.model.CldcDeviceSkin;
import com.oracle.jme.skincreator.core.model.CldcDeviceSkin.FormFactor;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
public class CldcSkinEditor extends CldcOrCdcSkinEditor {

    /**
     * Preferred size of the optionals area, handed to the superclass through
     * getOptionalsPreferredWidth and getOptionalsPreferredHeight.
     */
    private static final int CLDC_OPTIONALS_PREFERRED_WIDTH = 500;
    private static final int CLDC_OPTIONALS_PREFERRED_HEIGHT = 200;
    /**
     * Secondary screen size shown when there is no skin or the skin is bar; the width constant is
     * also passed as the second createResolutionEditor argument for both secondary editors.
     */
    private static final int DEFAULT_SECONDARY_SCREEN_WIDTH     = 112;
    private static final int DEFAULT_SECONDARY_SCREEN_HEIGHT    = 150;
    
    /**
     * Kept as a field because later calls decide bar versus clamshell from this button alone; the
     * clamshell button stays a local.
     */
    private JRadioButton barFormFactorRadio;
    
    /**
     * Created in injectAdditionalControls and read by getErrorMessage and saveSkin, so those two
     * calls need that method to have run first.
     */
    private ResolutionEditor secondaryScreenWidthEditor;
    private ResolutionEditor secondaryScreenHeightEditor;
    
    public CldcSkinEditor(Window owner, SkinCreatorProvider creatorProvider, RuntimeDefinition runtime) {
        super(owner, creatorProvider, runtime);
    }

    public CldcSkinEditor(Window owner, DeviceSkin deviceSkin, RuntimeDefinition runtime,
                          SkinCreatorProvider creatorProvider, boolean readOnly) {
        super(owner, deviceSkin, runtime, creatorProvider, readOnly);
    }
    
    @Override
    protected DeviceSkin createSkin() {
        return new CldcDeviceSkin();
    }

    @Override
    protected int getOptionalsPreferredWidth() {
        return CLDC_OPTIONALS_PREFERRED_WIDTH;
    }

    @Override
    protected int getOptionalsPreferredHeight() {
        return CLDC_OPTIONALS_PREFERRED_HEIGHT;
    }

    
    /**
     * Runs the superclass layout first, then appends two full-width rows to baseRegion: the
     * form-factor radio buttons and a screens panel whose content follows the selected form
     * factor.
     */
    @Override
    protected void injectAdditionalControls(DeviceSkin deviceSkin, final JPanel baseRegion, final int width) {
        super.injectAdditionalControls(deviceSkin, baseRegion, width);
        
        final JPanel formFactorPanel = new JPanel(new GridBagLayout());
        final TitledBorder formFactorPanelBorder = BorderFactory.createTitledBorder(UIUtils.getUIString("Label.FormFactor"));
        formFactorPanel.setBorder(formFactorPanelBorder);
        
        // The group makes the two buttons mutually exclusive, so selecting one clears the other.
        ButtonGroup formFactorsGroup = new ButtonGroup();
        CldcDeviceSkin cldcDeviceSkin = (CldcDeviceSkin)deviceSkin;
        barFormFactorRadio = new JRadioButton(FormFactor.BAR.toString());
        // Without a skin, bar is preselected; with a skin, the button matching its form factor is,
        // and a form factor that is neither leaves both clear, which the rest of the class reads
        // as clamshell.
        barFormFactorRadio.setSelected( cldcDeviceSkin == null ? true : cldcDeviceSkin.getFormFactor() == FormFactor.BAR );

        JRadioButton clamshellFormFactorRadio = new JRadioButton(FormFactor.CLAMSHELL.toString());
        clamshellFormFactorRadio.setSelected( cldcDeviceSkin == null ? false : cldcDeviceSkin.getFormFactor() == FormFactor.CLAMSHELL );
	
        formFactorsGroup.add(barFormFactorRadio);
        formFactorsGroup.add(clamshellFormFactorRadio);
        
        formFactorPanel.add(barFormFactorRadio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                                          GridBagConstraints.WEST, GridBagConstraints.NONE,
                                          new Insets(0, 0, 5, 0), 0, 0));
        // Glue in column 2 with weightx 1 takes all spare width, keeping both radio buttons packed
        // at the left; grid columns come from the constraints, not from the order of the add
        // calls.
        formFactorPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 
                                                  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
        formFactorPanel.add(clamshellFormFactorRadio, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 
                                          GridBagConstraints.WEST, GridBagConstraints.NONE,
                                          new Insets(0, 10, 5, 5), 0, 0));
        
        // RELATIVE gridy places the panel in a new row below the superclass's rows, spanning all
        // width columns.
        baseRegion.add(formFactorPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, width, 1, 1.0, 0.0, 
                                                               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                               new Insets(5, 5, 0, 5), 0, 0));

        // A bar skin, or no skin, starts from the defaults (112 by 150); only an existing
        // clamshell skin shows its stored secondary size. Each editor gets its own error key
        // supplier, Horizontal or Vertical.
        secondaryScreenWidthEditor = createResolutionEditor((cldcDeviceSkin == null || barFormFactorRadio.isSelected() ? CldcSkinEditor.DEFAULT_SECONDARY_SCREEN_WIDTH : cldcDeviceSkin.getSecondaryScreenWidth()), 
                                                            CldcSkinEditor.DEFAULT_SECONDARY_SCREEN_WIDTH, CdcDeviceSkin.MAX_SCREEN_WIDTH, createSecondaryScreenErrorUIKeySupplier("Horizontal"));
        secondaryScreenHeightEditor = createResolutionEditor((cldcDeviceSkin == null || barFormFactorRadio.isSelected() ? CldcSkinEditor.DEFAULT_SECONDARY_SCREEN_HEIGHT : cldcDeviceSkin.getSecondaryScreenHeight()),
                                                             CldcSkinEditor.DEFAULT_SECONDARY_SCREEN_WIDTH, CdcDeviceSkin.MAX_SCREEN_HEIGHT, createSecondaryScreenErrorUIKeySupplier("Vertical"));
        
        // Wraps the inherited main screen editors; the border title starts empty because the
        // listener below sets it from the form factor.
        final JPanel mainScreenPanel = new JPanel(new GridBagLayout());
        final TitledBorder mainScreenPanelBorder = BorderFactory.createTitledBorder("");
        mainScreenPanel.setBorder(mainScreenPanelBorder);
        mainScreenPanel.add(new JLabel(UIUtils.getUIString("Label.Resolution.Horizontal")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                                         GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(2, 5, 5, 0), 0, 0));
        mainScreenPanel.add(screenWidthEditor.getTextField(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 
                                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(2, 5, 5, 0), 0, 0));
        mainScreenPanel.add(new JLabel(UIUtils.getUIString("Label.Resolution.Vertical")), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 
                                         GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(2, 30, 5, 0), 0, 0));
        mainScreenPanel.add(screenHeightEditor.getTextField(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, 
                                                     GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                     new Insets(2, 5, 5, 5), 0, 0));

        // The secondary fields use the same four-column layout as the main panel, so the two
        // panels line up side by side.
        final JPanel secondaryScreenPanel = new JPanel(new GridBagLayout());
        final TitledBorder secondaryScreenPanelBorder = BorderFactory.createTitledBorder(UIUtils.getUIString("Label.SecondaryDeviceScreen"));
        secondaryScreenPanel.setBorder(secondaryScreenPanelBorder);
        secondaryScreenPanel.add(new JLabel(UIUtils.getUIString("Label.Resolution.Horizontal")), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                                         GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(2, 5, 5, 0), 0, 0));
        secondaryScreenPanel.add(secondaryScreenWidthEditor.getTextField(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 
                                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(2, 5, 5, 0), 0, 0));
        secondaryScreenPanel.add(new JLabel(UIUtils.getUIString("Label.Resolution.Vertical")), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 
                                         GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(2, 30, 5, 0), 0, 0));
        secondaryScreenPanel.add(secondaryScreenHeightEditor.getTextField(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, 
                                                       GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                       new Insets(2, 5, 5, 5), 0, 0));
        
        // Left empty here and filled only by the listener, so the first layout and every later
        // toggle go through the same code.
        final JPanel screensPanel = new JPanel(new GridBagLayout());
        baseRegion.add(screensPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, width, 1, 1.0, 0.0, 
                                                               GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                               new Insets(5, 5, 0, 5), 0, 0));
        
        // Rebuilds the screens panel: the secondary screen is shown only for the clamshell form factor
        ActionListener accommodateScreensPanel = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Bar shows a plain device-screen title; clamshell labels it the main screen to
                // set it apart from the secondary one.
                String title = barFormFactorRadio.isSelected() ? UIUtils.getUIString("Label.DeviceScreen") : UIUtils.getUIString("Label.MainDeviceScreen");
                ((TitledBorder)mainScreenPanel.getBorder()).setTitle(title);
                
                // Both panels are removed before re-adding so repeated toggles never add a panel
                // twice; removing a component that is not a child does nothing.
                screensPanel.remove(mainScreenPanel);
                screensPanel.remove(secondaryScreenPanel);
                
                // Bar gives the main panel all width columns; clamshell gives it the larger half,
                // e.g. width 5 gives max(2, 3) = 3 columns for main and 2 for secondary, while
                // width 4 gives 2 and 2.
                int mainScreenSpan = barFormFactorRadio.isSelected() ? width : Math.max(width / 2, width - (width / 2));
                screensPanel.add(mainScreenPanel, new GridBagConstraints(0, 0, mainScreenSpan, 1, 1.0, 0.0, 
                                                  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                  new Insets(0, 0, 0, 0), 0, 0));
                if (!barFormFactorRadio.isSelected()) {
                    screensPanel.add(secondaryScreenPanel, new GridBagConstraints(mainScreenSpan, 0, width - mainScreenSpan, 1, 1.0, 0.0, 
                                                                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                                new Insets(0, 5, 0, 0), 0, 0));
                }
                // Re-lays out the editor after the children changed; validateSkin runs only for
                // real button events, so the initial build with a null event at the end of this
                // method does not trigger validation.
                CldcSkinEditor.this.validate();
                if (e != null) {
                    CldcSkinEditor.this.validateSkin();
                }
            }
        };
        
        // Builds the initial screens layout directly, before the listener is registered, passing
        // null so no validation runs.
        accommodateScreensPanel.actionPerformed(null);
        
        barFormFactorRadio.addActionListener(accommodateScreensPanel);
        clamshellFormFactorRadio.addActionListener(accommodateScreensPanel);
    }
    
    @Override
    protected String getMainScreenErrorUIKey() {
        // Clamshell uses the main-screen error key prefix so messages name the main screen rather
        // than the only screen; bar keeps the superclass key.
        return barFormFactorRadio.isSelected() ? super.getMainScreenErrorUIKey() : "Error.MainDeviceScreen.";
    }
    
    /**
     * Returns a supplier with a fixed key, e.g. "Error.SecondaryDeviceScreen.Horizontal" for the
     * width editor.
     */
    private UIKeySupplier createSecondaryScreenErrorUIKeySupplier(final String uikey) {
        return new UIKeySupplier() {
            @Override
            public String getUIKey() {
                return "Error.SecondaryDeviceScreen." + uikey;
            }
        };
    }
    
    @Override
    protected String getErrorMessage() {
        // Superclass errors win; secondary width, then height, are checked only for clamshell, so
        // a bar skin never reports a secondary-screen error. The first non-null message is
        // returned.
        String message = super.getErrorMessage();
        if (message == null && !barFormFactorRadio.isSelected()) {
            message = secondaryScreenWidthEditor.getErrorMessage();
            if (message == null) {
                message = secondaryScreenHeightEditor.getErrorMessage();
            }
        }
        return message;
    }
    
    @Override
    protected DeviceSkin saveSkin() {
        // A null result from the superclass is passed on unchanged and nothing below is written.
        CldcDeviceSkin result = (CldcDeviceSkin)super.saveSkin();
        if (result == null) {
            return null;
        }
       
        // The secondary sizes are written for both form factors. A getValue that throws
        // NumberFormatException is ignored, leaving that size as the superclass result had it.
        result.setFormFactor(barFormFactorRadio.isSelected() ? FormFactor.BAR : FormFactor.CLAMSHELL);
        try {
            result.setSecondaryScreenWidth(secondaryScreenWidthEditor.getValue());
        } catch (NumberFormatException e) {
        }
        try {
            result.setSecondaryScreenHeight(secondaryScreenHeightEditor.getValue());    
        } catch (NumberFormatException e) {
        }
        
        
        return result;
    }
    
}
