/*
 * Builds the modal dialog that creates, edits or clones a device skin for one runtime. It offers a
 * 30-character name, a description, sorted configuration and profile combos, and a checkbox list
 * of the optional packages the chosen pair allows. Every name edit re-runs validateSkin, which
 * shows the first error from getErrorMessage and enables OK only when there is none. Subclasses
 * supply the optionals list size and extra controls, and build the concrete skin in createSkin.
 * After the dialog closes, getSkin returns the filled skin when OK was accepted, or null
 * otherwise.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.RuntimeAPIs;
import com.oracle.jme.skincreator.core.RuntimeAPIs.APIDefinition;
import com.oracle.jme.skincreator.core.RuntimeAPIs.APIKey;
import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** Base class for new skin creation dialog and existing skin editing dialog.
 */
@SuppressWarnings("serial")
public abstract class AbstractSkinEditor extends JDialog {
    
    /**
     * Runtime whose name goes into the title and new-skin name, and whose ID is stored on the
     * saved skin.
     */
    private RuntimeDefinition runtime;
    private SkinCreatorProvider scProvider;
    /**
     * API catalogue for this runtime, fetched once by runtime ID; it feeds both combos and the
     * optionals list.
     */
    private RuntimeAPIs runtimeAPIs;
    
    /** Non-null if the dialog was invoked for this skin editing. 
     * It's contains skin name in unchanged case ! 
     */
    private String originalSkinName = null;
    /**
     * Set only in clone mode; getSkin uses it to prepare the new skin from the source skin.
     */
    private DeviceSkin skinToClone;
    
    private JTextField skinNameField;
    private JTextField skinDescriptionField;
    private JComboBox configurationCombo;
    private JComboBox profileCombo;
    /**
     * Shows one row per optional package; its checked state lives in its own set, apart from the
     * list's row highlight.
     */
    private OptionalPackagesList optionalsList;
    /**
     * Holds a single space when there is no error, so the row keeps its height and the layout does
     * not jump.
     */
    private JLabel errorLabel;
    
    /**
     * Enabled or disabled by validateSkin; it is also the root pane's default button action.
     */
    private Action okAction;
    
    /**
     * Becomes true only through the OK action; saveSkin builds a skin only while it is true.
     */
    private boolean ok = false;
    
    /**
     * Edit mode records the original name so validation does not reject the skin's own name as
     * taken; clone mode keeps the source skin instead. Both fields are set before initComponents,
     * because initComponents ends by validating.
     */
    public AbstractSkinEditor(Window owner, DeviceSkin skinToEdit, 
            RuntimeDefinition runtime, SkinCreatorProvider scProvider, boolean clone) {
        // The clone flag picks both the title key suffix and which of the two fields is set below.
        this(owner, "SkinEditor.Title." + (clone ? "Clone" : "Edit"), runtime, scProvider);

        if (!clone) {
            originalSkinName = skinToEdit.getName();
        } else {
            skinToClone = skinToEdit;
        }
        
        initComponents(skinToEdit, clone);
    }

    /**
     * New-skin dialog: initComponents gets a null skin, so it uses generated defaults and checks
     * every available optional.
     */
    public AbstractSkinEditor(Window owner, SkinCreatorProvider scProvider, RuntimeDefinition runtime) {
        this(owner, "SkinEditor.Title.New", runtime, scProvider);
        
        initComponents(null, false);
    }

    /**
     * Shared setup that runs before any component exists: the title comes from a resource template
     * whose {0} is the runtime name. DOCUMENT_MODAL blocks input to the owner's window hierarchy
     * while the dialog is open.
     */
    private AbstractSkinEditor(Window owner, String titleKey, RuntimeDefinition runtime, SkinCreatorProvider scProvider) {
        super(owner, MessageFormat.format(UIUtils.getUIString(titleKey), runtime.getName()), 
                Dialog.ModalityType.DOCUMENT_MODAL);
        
        this.runtime = runtime;
        this.scProvider = scProvider;
        // The combos and OptionalPackagesList.updateContents read runtimeAPIs, so it must be set
        // before initComponents runs.
        this.runtimeAPIs = scProvider.getRuntimeAPIs(runtime.getID());
        
        setResizable(true);
        
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }
    
    /**
     * Sizes the optionals scroll pane together with the width method below.
     */
    protected abstract int getOptionalsPreferredHeight();
    protected abstract int getOptionalsPreferredWidth();
    
    /** If it's to be split layout.
     * This implementation always returns false. 
     */
    protected boolean useSplitPane() {
        return false;
    }
    
    /**
     * Builds the whole form and the order matters: the combos exist before the optionals list
     * reads their selection, and errorLabel and okAction exist before the final validateSkin. The
     * dialog is then packed, locked to at least its packed size, and centred on the owner.
     */
    protected void initComponents(final DeviceSkin skin, boolean clone) {
        JPanel panel = new JPanel(new GridBagLayout());
        JPanel topPanel = null;
        JSplitPane splitPane = null;

        if (useSplitPane()) {
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
            topPanel = new JPanel(new GridBagLayout());
            splitPane.setLeftComponent(topPanel);
            // A resize weight of 0 gives all extra height to the bottom component, so the fields
            // half keeps its size.
            splitPane.setResizeWeight(0d);
            splitPane.setBorder(null);
            panel.add(splitPane, new GridBagConstraints(0, 0, 4, 1, 1.0, 1.0, 
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, 
                    new Insets(0, 0, 0, 0), 0, 0));
        } else {
            topPanel = panel;
        }
        
        topPanel.add(new JLabel(UIUtils.getUIString("Label.SkinName")), 
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        
        skinNameField = new JTextField();
        skinNameField.getAccessibleContext().setAccessibleName(UIUtils.getUIString("FLD.SkinName.A11Y_Name"));
        // Rejects an insertion that would push the name past 30 characters, and drops the whole
        // insertion rather than truncating it. For example, pasting 10 characters into a
        // 25-character name leaves the name unchanged. A null string is ignored.
        skinNameField.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                if (str == null) {
                    return;
                }
                if ((getLength() + str.length()) <= 30) {
                    super.insertString(offs, str, a);
                }
            }
        });
        
        // A new skin gets a name from a template filled with the letters and digits of the runtime
        // name. A clone fills its own template with the source name. Both results pass through
        // generateUniqueSkinName, while an edit keeps the current name.
        if (skin == null) {
            String newSkinName = scProvider.generateUniqueSkinName(MessageFormat.format(
                   UIUtils.getUIString("NewSkinName.Template"), 
                   getNormalizedRuntimeName()));

            skinNameField.setText(newSkinName);
        } else {
            if (clone) {
                String newSkinName = scProvider.generateUniqueSkinName(MessageFormat.format(
                UIUtils.getUIString("CloneSkinName.Template"), skin.getName()));

                skinNameField.setText(newSkinName);
            } else {
                skinNameField.setText(skin.getName());
            }
        }
        
        // The listener is attached only after the initial text is set, so setText cannot trigger
        // validateSkin before errorLabel and okAction exist.
        skinNameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                validateSkin();
            }
            
            @Override
            public void insertUpdate(DocumentEvent e) {
                validateSkin();
            }
            
            @Override
            public void changedUpdate(DocumentEvent e) {
                validateSkin();
            }
        });
        topPanel.add(skinNameField, new GridBagConstraints(1, 0, 3, 1, 1.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 5, 0, 5), 0, 0));
        
        topPanel.add(new JLabel(UIUtils.getUIString("Label.SkinDescription")), 
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        
        skinDescriptionField = new JTextField();
        skinDescriptionField.getAccessibleContext().setAccessibleName(
                UIUtils.getUIString("FLD.SkinDescription.A11Y_Name"));
        // Same whole-insertion rule as the name field, with a 1000-character limit.
        skinDescriptionField.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                if (str == null) {
                    return;
                }
                if ((getLength() + str.length()) <= 1000) {
                    super.insertString(offs, str, a);
                }
            }
        });
        // Fixes the preferred size while the field is still empty, so a long description set below
        // does not widen the packed dialog.
        skinDescriptionField.setPreferredSize(skinDescriptionField.getPreferredSize());
        
        if (skin == null) {
            skinDescriptionField.setText("");
        } else {
            skinDescriptionField.setText(skin.getDescription());
        }
        
        topPanel.add(skinDescriptionField, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 5, 0, 5), 0, 0));
        
        topPanel.add(new JLabel(UIUtils.getUIString("Label.DeviceConfiguration")), 
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        
        Map targetConfigurations = runtimeAPIs.getTargetConfigurations();
        // The map's values are sorted by their natural order, so APIDefinition must be Comparable
        // or Arrays.sort throws.
        APIDefinition[] confArray = (APIDefinition[]) targetConfigurations.values()
                .toArray(new APIDefinition[targetConfigurations.size()]);
        
        Arrays.sort(confArray);
        
        configurationCombo = new JComboBox(confArray);
        configurationCombo.getAccessibleContext().setAccessibleName(
                UIUtils.getUIString("ComboBox.DeviceConfiguration.A11Y_Name"));
        // Announces each entry as the combo's accessible name followed by the item text; getText()
        // returns the item's text once super has configured the label.
        configurationCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, 
                    boolean isSelected, boolean cellHasFocus) {
                Component c =  super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                c.getAccessibleContext().setAccessibleName(
                        configurationCombo.getAccessibleContext().getAccessibleName() 
                           +  " " + getText());
                return c;
            }
        });
      
        // Looks up the skin's saved configuration key. For a new skin, or a key no longer in the
        // runtime, the last sorted entry is chosen. With an empty array the index is -1, which
        // leaves nothing selected, and getErrorMessage then reports the missing configuration.
        APIDefinition conf = null;
        if (skin != null) {
            conf = (APIDefinition) targetConfigurations.get(skin.getConfiguration());
        } 
        if (conf == null) {
            configurationCombo.setSelectedIndex(configurationCombo.getModel().getSize() - 1);
        } else {
            configurationCombo.setSelectedItem(conf);
        }
        
        topPanel.add(configurationCombo, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 5, 0, 0), 0, 0));
        
        topPanel.add(new JLabel(UIUtils.getUIString("Label.DeviceProfile")), 
                new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
        
        Map targetProfiles = runtimeAPIs.getTargetProfiles();
        APIDefinition[] profArray = (APIDefinition[]) targetProfiles.values()
                .toArray(new APIDefinition[targetProfiles.size()]);
        
        Arrays.sort(profArray);
        
        profileCombo = new JComboBox(profArray);
        profileCombo.getAccessibleContext().setAccessibleName(
                UIUtils.getUIString("ComboBox.DeviceProfile.A11Y_Name"));
        profileCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, 
                    boolean isSelected, boolean cellHasFocus) {
                Component c =  super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                c.getAccessibleContext().setAccessibleName(
                        profileCombo.getAccessibleContext().getAccessibleName() 
                           +  " " + getText());
                return c;
            }
        });
        
        // Same rule as for the configuration: use the skin's profile if it is still known,
        // otherwise the last sorted entry.
        APIDefinition prof = null;
        if (skin != null) {
            prof = (APIDefinition) targetProfiles.get(skin.getProfile());
        } 
        if (prof == null) {
            profileCombo.setSelectedIndex(profileCombo.getModel().getSize() - 1);
        } else {
            profileCombo.setSelectedItem(prof);
        }
        
        topPanel.add(profileCombo, new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0, 
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 5, 0, 5), 0, 0));
        
        topPanel.add(new JLabel(UIUtils.getUIString("Label.Optionals")), 
                new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        
        optionalsList = new OptionalPackagesList();
        optionalsList.getAccessibleContext().setAccessibleName(
                UIUtils.getUIString("List.Optionals.A11Y_Name"));
        // The first fill uses the skin's own optionals. A null set, as for a new skin, checks
        // every available package on this first call only.
        optionalsList.updateContents((APIDefinition)configurationCombo.getSelectedItem(), 
                (APIDefinition)profileCombo.getSelectedItem(),
                skin == null ? null : skin.getOptionals());
        
        // A combo change fires DESELECTED and then SELECTED, so refreshing only on SELECTED avoids
        // a double rebuild. Passing null keeps the current checks, limited to the packages the new
        // pair still allows.
        ItemListener comboboxListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    optionalsList.updateContents(
                            (APIDefinition)configurationCombo.getSelectedItem(), 
                            (APIDefinition)profileCombo.getSelectedItem(),
                            null);
                }
            } 
        };
        configurationCombo.addItemListener(comboboxListener);
        profileCombo.addItemListener(comboboxListener);
        
        JScrollPane optionalsScrollPane = new JScrollPane(optionalsList);
        optionalsScrollPane.setPreferredSize(new Dimension(
                getOptionalsPreferredWidth(), getOptionalsPreferredHeight()));
        // A non-focusable scroll pane lets Tab move straight into the list.
        optionalsScrollPane.setFocusable(false);
        FontMetrics fm = topPanel.getFontMetrics(topPanel.getFont());
        // One scroll step is one text line vertically and one 'm' width horizontally.
        optionalsScrollPane.getVerticalScrollBar().setUnitIncrement(fm.getHeight());
        optionalsScrollPane.getHorizontalScrollBar().setUnitIncrement(fm.charWidth('m'));
        
        topPanel.add(optionalsScrollPane, new GridBagConstraints(0, 4, 4, 1, 1.0, 1.0, 
                GridBagConstraints.WEST, GridBagConstraints.BOTH, 
                new Insets(2, 5, 0, 5), 0, 0));
        
        // In split mode the fields panel gets its packed size as its minimum, so the divider
        // cannot crush it. The bottom half then becomes the panel that receives the subclass
        // controls.
        if (useSplitPane()) {
            // set min size of the left subpanel to the preffered size
            topPanel.setMinimumSize(topPanel.getPreferredSize());
            
            topPanel = new JPanel(new GridBagLayout());
            
            splitPane.setRightComponent(topPanel);
        }
        
        // Rows 0 to 4 of the shared panel are taken by the name, description, combos, optionals
        // label and list. The 4 passed is the panel's grid width: every subclass spans it with
        // its controls and adds them in RELATIVE rows, so they come below the list.
        injectAdditionalControls(skin, topPanel, 4);
        
        if (useSplitPane()) {
            // set min size of the right subpanel to the preffered size
            topPanel.setMinimumSize(topPanel.getPreferredSize());
        }
        
        errorLabel = new JLabel(" ");
        errorLabel.setForeground(Color.RED);
        // RELATIVE places the error label in the row after the last one in panel. In split mode
        // panel holds only the split pane, so the label sits below it.
        panel.add(errorLabel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 4, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 5, 0, 5), 0, 0));
        
        // Create the OK/Cancel button row
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        buttonPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(0, 0, 0, 0), 0, 0));

        // ok is set before comparing because getSkin builds a skin only while ok is true. For an
        // edit whose definition compareDefinition finds unchanged, ok is reset, so the caller
        // treats it like Cancel and getSkin returns null.
        okAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                ok = true;
                
                if (skin != null && !clone) {
                    // if the definition of the edited skin is unchanged, 
                    // consider the dialog as canceled
                    if (skin.compareDefinition(getSkin())) {
                        ok = false;
                    }
                }
                dispose();
            }
        };
        SwingUIUtils.initAction(okAction, "Action.OK");
        
        Action cancelAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                ok = false;
                dispose();
            }
        };
        SwingUIUtils.initAction(cancelAction, "Action.Cancel");
        
        JButton okButton = new JButton(okAction);
        JButton cancelButton = new JButton(cancelAction);
        // make both buttons of the same width
        adjustButtonsWidths(okButton, cancelButton);
        
        buttonPanel.add(okButton, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(cancelButton, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(0, 5, 0, 0), 0, 0));
        
        panel.add(buttonPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 4, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 5, 5, 5), 0, 0));

        // Enter fires OK through the default button, but only while okAction is enabled. Escape
        // anywhere inside the dialog runs Cancel.
        JRootPane rootPane = getRootPane();
        rootPane.setDefaultButton(okButton);
        rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelAction);
        rootPane.getActionMap().put(cancelAction, cancelAction);
        
        // Closing from the title bar goes through Cancel, so ok is false when the dialog is
        // disposed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                cancelAction.actionPerformed(null);
            }
        });
        
        setContentPane(panel);
        
        // Sets the initial error text and OK state for the prefilled values before the dialog is
        // shown.
        validateSkin();
        
        pack();
        
        // The packed size becomes the minimum, so resizing can only enlarge the form.
        setMinimumSize(getSize());
        
        setLocationRelativeTo(getOwner());
    }
    
    /**
     * Keeps only letters and digits of the runtime name, e.g. "My Runtime 1.0" becomes
     * "MyRuntime10", so the default name can pass the [A-Za-z0-9_] check.
     */
    private String getNormalizedRuntimeName() {
        StringBuilder out = new StringBuilder();
        for (char c: runtime.getName().toCharArray()) {
            if (Character.isLetter(c) || Character.isDigit(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
    
    /**
     * Gives every button the widest preferred width, e.g. OK at 60 and Cancel at 80 both become 80
     * wide, and sets that size as the minimum too. Called with no buttons it does nothing.
     */
    static void adjustButtonsWidths(JButton ... buttons) {
        int w = -1;
        for (JButton b : buttons) {
            w = Math.max(w, b.getPreferredSize().width);
        }
        for (JButton b : buttons) {
            b.setPreferredSize(new Dimension(w, b.getPreferredSize().height));
            b.setMinimumSize(b.getPreferredSize());
        }
    }
    
    /**
     * Subclasses add their controls to parentPanel, which in split mode is the bottom half of the
     * split.
     */
    protected abstract void injectAdditionalControls(DeviceSkin skin, 
            JPanel parentPanel, int nextTopGridRow);
    
    /**
     * Returns the message for the first failed check, or null when the form is valid. The checks
     * run in order: empty trimmed name, reserved name (compared in lower case), characters outside
     * ASCII letters, digits and underscore, clashes with existing custom or standard skins, then
     * missing configuration or profile. Overriding methods can add checks.
     */
    protected String getErrorMessage() {
        String skinName = skinNameField.getText();
        
        if (skinName != null) {
            skinName = skinName.trim();
        }
        
        if (skinName == null || skinName.length() == 0) {
            return UIUtils.getUIString("Error.SkinName.Empty");
        }
        
        if (scProvider.getReservedSkinNamesLowerCase().contains(skinName.toLowerCase())) {
            return UIUtils.getUIString("Error.SkinName.Reserved");
        }

        // The empty name was rejected above, so the "*" here in effect means one or more allowed
        // characters.
        if (!skinName.matches("[A-Za-z0-9_]*")) {
            return UIUtils.getUIString("Error.SkinName.Invalid");
        }

        // The clash checks are skipped only when the name equals the original exactly. In edit
        // mode, changing only the letter case, e.g. "MySkin" to "myskin", still runs all four
        // checks.
        if (originalSkinName == null || !skinName.equals(originalSkinName)) {
            // Each lookup runs first with false and then with true; a true hit gives the separate
            // AnothereCase message.
            if (scProvider.customSkinExists(skinName, false)) {
                return UIUtils.getUIString("Error.SkinName.ExistsCustom");
            }

            if (scProvider.customSkinExists(skinName, true)) {
                return UIUtils.getUIString("Error.SkinName.ExistsCustom.AnothereCase");
            }
            
            if (scProvider.standardSkinExists(skinName, false)) {
                return UIUtils.getUIString("Error.SkinName.ExistsStandard");
            }

            if (scProvider.standardSkinExists(skinName, true)) {
                return UIUtils.getUIString("Error.SkinName.ExistsStandard.AnothereCase");
            }
        }
        
        if (configurationCombo.getSelectedItem() == null) {
            return UIUtils.getUIString("Error.SkinConfiguration.NotDefined");
        }
        
        if (profileCombo.getSelectedItem() == null) {
            return UIUtils.getUIString("Error.SkinProfile.NotDefined");
        }
        
        return null;
    }
    
    /**
     * Public so that controls outside this class can re-run validation; only a null message
     * enables OK.
     */
    public void validateSkin() {
        String errorMsg = getErrorMessage();
        
        if (errorMsg == null) {
            errorLabel.setText(" ");
        } else {
            errorLabel.setText(errorMsg);
        }
        
        okAction.setEnabled(errorMsg == null);
    }
    
    
    
    /**
     * Returns a fresh, empty skin of the subclass's type for saveSkin to fill.
     */
    protected abstract DeviceSkin createSkin();
    
    /**
     * After an accepted clone, the new skin is also prepared from the source skin; after Cancel,
     * or an unchanged edit, this returns null.
     */
    public DeviceSkin getSkin() {
        DeviceSkin skin = saveSkin();
        if (skin != null && skinToClone != null) {
            skin.prepareToCloneFrom(skinToClone, scProvider);
        }
        return skin;
    }

    /**
     * Builds a skin from the form only after OK. The selected combo items are not null here,
     * because validation keeps OK disabled while either combo is empty.
     */
    protected DeviceSkin saveSkin() {
        if (ok) {
            DeviceSkin skin = createSkin();
            
            // The name is trimmed, matching what getErrorMessage checked; the description is
            // stored exactly as typed.
            skin.setName(skinNameField.getText().trim());
            
            skin.setDescription(skinDescriptionField.getText());
            
            skin.setProfile(((APIDefinition)profileCombo.getSelectedItem()).getKey());
            
            skin.setConfiguration(((APIDefinition)configurationCombo.getSelectedItem()).getKey());

            skin.setRuntimeID(runtime.getID());
            
            // Copies the checked keys into the skin's own set, so later clicks in the list do not
            // change the returned skin.
            skin.getOptionals().addAll(optionalsList.getSelection());
            
            return skin;
        }
        
        return null;
    }

    /**
     * Each row pairs a checkbox with the package name. The checkbox reflects the selection set,
     * and clicking the checkbox area or pressing Space toggles it. The normal single-row highlight
     * is kept only for keyboard navigation.
     */
    private class OptionalPackagesList extends JList {
        /**
         * Used both as the checkbox's left layout inset and as the left edge of the click hit
         * area, so the two stay in step.
         */
        private static final int CHECKBOX_LEFT_INSET = 2;
        private Set<APIKey> selection = new HashSet<APIKey>();
        /**
         * False until the first updateContents call, so that a first call with a null set checks
         * every available package.
         */
        private boolean initialized = false;
        
        @SuppressWarnings({"unchecked", "rawtypes"})
        public OptionalPackagesList() {
            // One checkbox instance is reused to paint every row; only its state changes per cell.
            final JCheckBox rendererCheck = new JCheckBox();
            rendererCheck.setBorder(null);
            rendererCheck.setOpaque(false);
            
            setCellRenderer(new DefaultListCellRenderer() {
                private JLabel rendererLabel = new JLabel();
                // The row panel reports the checkbox's accessible context, so assistive tools see
                // each row as a checkbox.
                private JPanel renderer = new JPanel(new GridBagLayout()) {
                    @Override
                    public AccessibleContext getAccessibleContext() {
                        return rendererCheck.getAccessibleContext();
                    }
                };
                
                {
                    renderer.add(rendererCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                            GridBagConstraints.WEST, GridBagConstraints.NONE, 
                            new Insets(2, CHECKBOX_LEFT_INSET, 2, 3), 0, 0));
                    renderer.add(rendererLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 
                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                            new Insets(0, 0, 0, 0), 0, 0));
                    renderer.setOpaque(true);
                    rendererLabel.setOpaque(false);
                }

                @Override
                public Component getListCellRendererComponent(JList list, 
                        Object value, int index, boolean isSelected, boolean cellHasFocus) {

                    // The super call works out the selection and focus colours and border, which
                    // are then copied onto the row panel.
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    rendererLabel.setText(value.toString());
                    rendererCheck.setSelected(selection.contains(((APIDefinition) value).getKey()));
                    rendererLabel.setForeground(getForeground());
                    renderer.setBackground(getBackground());
                    renderer.setBorder(getBorder());
                    rendererCheck.getAccessibleContext().setAccessibleName(
                            OptionalPackagesList.this.getAccessibleContext().getAccessibleName() +
                            " " + value.toString());

                    return renderer;
                }
            });
            
            getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            
            // Only clicks within the checkbox's x range toggle a row. For example, with the inset
            // of 2 and a checkbox 16 pixels wide, x from 2 to 18 counts, and a click on the label
            // only moves the highlight.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Point p = e.getPoint();
                    // make clickable only the check
                    if (p.x >= CHECKBOX_LEFT_INSET && p.x <= CHECKBOX_LEFT_INSET + rendererCheck.getWidth()) {
                        changeSelection(locationToIndex(p));
                    }
                }
            });
            
            // Space toggles the highlighted row; with no highlight the index is -1, which
            // changeSelection ignores.
            AbstractAction spaceAction = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    changeSelection(getSelectedIndex());
                }
            };
            
            getInputMap(WHEN_FOCUSED).put( KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), spaceAction);
            getActionMap().put(spaceAction, spaceAction);
        }

        /**
         * Rebuilds the rows for the chosen configuration and profile, sorted in place. The checked
         * set is, in order of precedence: the explicit set given, the previous checks once
         * initialized, or every available package. It is then filtered to available keys: checks
         * {A,B} with new packages {B,C} leave {B}. The highlighted row is kept by key; if that key
         * is gone, the first row is highlighted.
         */
        public void updateContents(APIDefinition conf, APIDefinition profile, Set<APIKey> optionalsSelection) {
            List<APIDefinition> targetOptionals = runtimeAPIs.getTargetOptionals(conf, profile);
            Collections.sort(targetOptionals);
            
            Set<APIKey> optionalKeys = new HashSet<APIKey>();
            
            // The index is kept in an AtomicInteger so it can change after declaration and still
            // be read by the Runnable below.
            AtomicInteger selectedItemIdx = new AtomicInteger(getSelectedIndex());
            APIKey selectedItemKey = null;
            if (selectedItemIdx.get() >= 0) {
                selectedItemKey = ((APIDefinition)getModel().getElementAt(selectedItemIdx.get())).getKey();
            }
            // Resets the index to 0, so the first row is highlighted when the previous key is gone
            // or nothing was highlighted.
            selectedItemIdx.set(0);
            int i = 0;
            for (APIDefinition api : targetOptionals) {
                APIKey key = api.getKey();
                
                optionalKeys.add(key);
                if (selectedItemKey != null && key.equals(selectedItemKey)) {
                    selectedItemIdx.set(i);
                }
                i++;
            }
            
            Set<APIKey> origSelection;
            
            if (optionalsSelection == null) {
                if (initialized) {
                    origSelection = new HashSet<APIKey>(selection);
                } else {
                    origSelection = new HashSet<APIKey>(optionalKeys);
                }
            } else {
                origSelection = new HashSet<APIKey>(optionalsSelection);
            }
            
            initialized = true;
            
            selection.clear();
            
            // remove obsolete optional keys from the select
            Iterator<APIKey> it = origSelection.iterator();
            while(it.hasNext()) {
                if (!optionalKeys.contains(it.next())) {
                    it.remove();
                }
            }
            
            selection.addAll(origSelection);

            // The new model wraps the sorted list directly, so the rows show exactly the packages
            // the current pair allows.
            setModel(new AbstractListModel() {
                @Override
                public int getSize() {
                    return targetOptionals.size();
                }
                
                @Override
                public Object getElementAt(int i) {
                    return targetOptionals.get(i);
                }
            });
            
            // With no rows, 0 < 0 fails and nothing is highlighted. Otherwise the highlight and
            // scroll are queued on the event thread to run after the current event.
            if (selectedItemIdx.get() < targetOptionals.size()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setSelectedIndex(selectedItemIdx.get());
                        scrollRectToVisible(getCellBounds(selectedItemIdx.get(), selectedItemIdx.get()));
                    }
                });
            }
        }
        
        /**
         * Returns the live set, not a copy; saveSkin copies its contents into the skin.
         */
        public Set<APIKey> getSelection() {
            return selection;
        }
        
        /**
         * Adds the row's key if absent and removes it if present; an index outside the model is
         * ignored. repaint is needed because the renderer reads the set only when painting.
         */
        private void changeSelection(int i) {
            ListModel model = getModel();
            if (i >= 0 && i < model.getSize()) {
                APIKey apiKey = ((APIDefinition)model.getElementAt(i)).getKey();
                if (!selection.add(apiKey)) {
                    selection.remove(apiKey);
                }
                repaint();
            }
        }
    }
}
