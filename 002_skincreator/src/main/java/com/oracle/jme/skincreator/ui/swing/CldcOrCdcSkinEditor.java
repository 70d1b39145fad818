/*
 * Shared editor base for CLDC and CDC skins that adds device input capabilities (a touch checkbox
 * and a keyboard-type combo) and two validated screen-resolution fields to the controls panel.
 * injectAdditionalControls builds all of these, so the resolution editors exist only after it
 * runs, and subclasses then lay out their text fields. Each edit in a resolution field triggers
 * validateSkin, getErrorMessage reports the first problem found, and saveSkin copies the control
 * values onto the skin returned by the superclass. Unchecking touch support removes the
 * no-keyboard choice from the combo.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.CdcDeviceSkin;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public abstract class CldcOrCdcSkinEditor extends AbstractSkinEditor {

    /**
     * Initial resolution used when the skin passed to injectAdditionalControls is null.
     */
    private static final int DEFAULT_SCREEN_WIDTH = 240;
    private static final int DEFAULT_SCREEN_HEIGHT = 320;

    private JCheckBox touchSupportedCheck;
    private JComboBox keyboardTypeCombo;
    /**
     * Protected so subclasses can place the text fields; they stay null until
     * injectAdditionalControls has run.
     */
    protected ResolutionEditor screenWidthEditor;
    protected ResolutionEditor screenHeightEditor;

    public CldcOrCdcSkinEditor(Window owner, DeviceSkin skin, RuntimeDefinition runtimeDefinition,
                               SkinCreatorProvider skinCreatorProvider, boolean firstLoad) {
        super(owner, skin, runtimeDefinition, skinCreatorProvider, firstLoad);
    }

    public CldcOrCdcSkinEditor(Window owner, SkinCreatorProvider skinCreatorProvider,
                               RuntimeDefinition runtimeDefinition) {
        super(owner, skinCreatorProvider, runtimeDefinition);
    }

    @Override
    protected void injectAdditionalControls(DeviceSkin skin, JPanel controlsPanel, int controlsWidth) {

        // add touch support and keyboard type to panel
        JPanel deviceCapsPanel = new JPanel(new GridBagLayout());
        deviceCapsPanel.setBorder(BorderFactory.createTitledBorder(UIUtils.getUIString("Label.DeviceInputCapabilities")));
        touchSupportedCheck = new JCheckBox(UIUtils.getUIString("CheckBox.TouchSupported"));
        // The cast means a non-null skin must be a CdcDeviceSkin. A null skin gives touch support
        // on, a KEYPAD keyboard and a 240 by 320 screen.
        CdcDeviceSkin cdcSkin = (CdcDeviceSkin) skin;
        if (skin == null) {
            touchSupportedCheck.setSelected(true);
        } else {
            touchSupportedCheck.setSelected(cdcSkin.isTouchSupported());
        }
        deviceCapsPanel.add(touchSupportedCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                    GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        deviceCapsPanel.add(new JLabel(UIUtils.getUIString("Label.KeyboardType")),
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                   new Insets(0, 50, 5, 0), 0, 0));
        keyboardTypeCombo = new JComboBox(CdcDeviceSkin.KeyboardType.values());
        keyboardTypeCombo.getAccessibleContext().setAccessibleName(UIUtils.getUIString("ComboBox.Keyboard.A11Y_Name"));
        // The size is captured while the combo still holds every KeyboardType value, before the
        // model is narrowed on the next line.
        keyboardTypeCombo.setPreferredSize(keyboardTypeCombo.getPreferredSize()); // Prevent resizing in the absence of the keyboard
        // keyboardTypes reads touchSupportedCheck, which is why the checkbox is created and set
        // above before this call.
        keyboardTypeCombo.setModel(new DefaultComboBoxModel(keyboardTypes()));
        keyboardTypeCombo.setRenderer(new DefaultListCellRenderer() {
            /**
             * Return a component that has been configured to display the specified
             * value. That component's <code>paint</code> method is then called to
             * "render" the cell.  If it is necessary to compute the dimensions
             * of a list because the list cells do not have a fixed size, this method
             * is called to generate a component on which <code>getPreferredSize</code>
             * can be invoked.
             *
             * @param list         The JList we're painting.
             * @param value        The value returned by list.getModel().getElementAt(index).
             * @param index        The cells index.
             * @param isSelected   True if the specified cell was selected.
             * @param cellHasFocus True if the specified cell has the focus.
             * @return A component whose paint() method will render the specified value.
             * @see javax.swing.JList
             * @see javax.swing.ListSelectionModel
             * @see javax.swing.ListModel
             */
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // getText already holds the item text set by the superclass call, so a screen
                // reader hears the combo's accessible name followed by the item's text.
                c.getAccessibleContext().setAccessibleName(keyboardTypeCombo.getAccessibleContext().getAccessibleName() + " " + getText());

                return c;
            }
        });

        if (skin == null) {
            keyboardTypeCombo.setSelectedItem(CdcDeviceSkin.KeyboardType.KEYPAD);
        } else {
            keyboardTypeCombo.setSelectedItem(cdcSkin.getKeyboardType());
        }
        touchSupportedCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Update the select item, if no keyboard is permitted in the new
                // state, choose a keypad
                CdcDeviceSkin.KeyboardType item = (CdcDeviceSkin.KeyboardType)keyboardTypeCombo.getSelectedItem();
                // The selection is read before the model is swapped because a new
                // DefaultComboBoxModel starts with its first item selected. If touch was just
                // turned off and NO_KEYBOARD was selected, that value is no longer in the list, so
                // KEYPAD is chosen instead.
                keyboardTypeCombo.setModel(new DefaultComboBoxModel(keyboardTypes()));
                if (!touchSupportedCheck.isSelected() && item == CdcDeviceSkin.KeyboardType.NO_KEYBOARD) {
                    item = CdcDeviceSkin.KeyboardType.KEYPAD;
                }
                keyboardTypeCombo.setSelectedItem(item);
            }
        });
        deviceCapsPanel.add(keyboardTypeCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                      GridBagConstraints.HORIZONTAL,
                                                                      new Insets(0, 5, 5, 5), 0, 0));
        // Placed on a new row below the controls already in the panel, spanning controlsWidth
        // columns.
        controlsPanel.add(deviceCapsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, controlsWidth, 1,
                                                                  1.0, 0.0, GridBagConstraints.WEST,
                                                                  GridBagConstraints.HORIZONTAL,
                                                                  new Insets(10, 5,
                                                                             0, 5),
                                                                  0, 0));

        // Add screen resolution editors
        screenWidthEditor = createResolutionEditor(cdcSkin == null ? DEFAULT_SCREEN_WIDTH : cdcSkin.getScreenWidth(),
                                                   CdcDeviceSkin.MIN_SCREEN_SIZE, CdcDeviceSkin.MAX_SCREEN_WIDTH, createMainScreenErrorUIKeySupplier("Horizontal"));
        screenWidthEditor.getTextField().getAccessibleContext().setAccessibleName(UIUtils.getUIString("Spinner.Horizontal.A11Y_Name"));
        // Same setup as the width editor, but with MAX_SCREEN_HEIGHT as the limit and Vertical as
        // the error key suffix; both share MIN_SCREEN_SIZE.
        screenHeightEditor = createResolutionEditor(cdcSkin == null ? DEFAULT_SCREEN_HEIGHT : cdcSkin.getScreenHeight(),
                                                    CdcDeviceSkin.MIN_SCREEN_SIZE, CdcDeviceSkin.MAX_SCREEN_HEIGHT, createMainScreenErrorUIKeySupplier("Vertical"));
        screenHeightEditor.getTextField().getAccessibleContext().setAccessibleName(UIUtils.getUIString("Spinner.Vertical.A11Y_Name"));
    }

    /**
     * The key is built on every lookup rather than once, so an override of getMainScreenErrorUIKey
     * in a subclass takes effect. With the default prefix and Horizontal the key is
     * Error.DeviceScreen.Horizontal, to which ResolutionEditor appends .Empty or .Low.
     */
    private UIKeySupplier createMainScreenErrorUIKeySupplier(final String subUIKey) {
        return new UIKeySupplier() {
            @Override
            public String getUIKey() {
                return getMainScreenErrorUIKey() + subUIKey;
            }
        };
    }

    protected String getMainScreenErrorUIKey() {
        return "Error.DeviceScreen.";
    }

    @Override
    protected String getErrorMessage() {
        // Errors are checked in a fixed order: superclass first, then width, then height. Only the
        // first non-null message is returned, so a height error shows only once the other fields
        // are valid.
        String errorMessage = super.getErrorMessage();
        if (errorMessage == null) {
            errorMessage = screenWidthEditor.getErrorMessage();
            if (errorMessage == null) {
                errorMessage = screenHeightEditor.getErrorMessage();
            }
        }
        return errorMessage;
    }

    private CdcDeviceSkin.KeyboardType[] keyboardTypes() {
        CdcDeviceSkin.KeyboardType[] types = CdcDeviceSkin.KeyboardType.values();
        if (touchSupportedCheck.isSelected()) {
            return types;
        }

        // NO_KEYBOARD is an enum constant and occurs once in values(), so one slot fewer exactly
        // fits the remaining types: with n types the result holds n - 1.
        CdcDeviceSkin.KeyboardType newTypes[] = new CdcDeviceSkin.KeyboardType[types.length - 1];
        int i = 0;
        for (CdcDeviceSkin.KeyboardType type : types) {
            if (type != CdcDeviceSkin.KeyboardType.NO_KEYBOARD) {
                newTypes[i] = type;
                i++;
            }
        }

        return newTypes;
    }

    protected ResolutionEditor createResolutionEditor(int initialSize, int min, final int max, UIKeySupplier errorUIKeySupplier) {
        return new ResolutionEditor(initialSize, min, max, errorUIKeySupplier);
    }

    @Override
    protected DeviceSkin saveSkin() {
        // A null result from the superclass is passed on unchanged, and none of the controls are
        // copied.
        CdcDeviceSkin skin = (CdcDeviceSkin) super.saveSkin();

        if (skin == null) {
            return null;
        }

        // set optional parameters
        skin.setTouchSupported(touchSupportedCheck.isSelected());
        skin.setKeyboardType((CdcDeviceSkin.KeyboardType)keyboardTypeCombo.getSelectedItem());
        // An empty resolution field makes getValue throw NumberFormatException; in that case that
        // dimension of the skin is left as it was.
        try {
            skin.setScreenWidth(screenWidthEditor.getValue());
        } catch (NumberFormatException ignore) {
        }
        try {
            skin.setScreenHeight(screenHeightEditor.getValue());
        } catch (NumberFormatException ignore) {
        }

        return skin;
    }

    /**
     * Wraps one text field whose document accepts only insertions that keep the text a positive
     * int no greater than max. Values below min can still be typed and are reported by
     * getErrorMessage rather than blocked.
     */
    class ResolutionEditor {

        private JTextField textField;
        private UIKeySupplier errorUIKeySupplier;

        private int min;

        private ResolutionEditor(final int initialSize, final int min, final int max, UIKeySupplier errorUIKeySupplier) {
            this.min = min;
            this.errorUIKeySupplier = errorUIKeySupplier;

            textField = new JTextField();
            textField.setHorizontalAlignment(SwingConstants.RIGHT);
            textField.setDocument(new PlainDocument() {
                @Override
                public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                    // The candidate text is the current text with str spliced in at offs. For text
                    // 24 and a 0 typed at the end it is 240, accepted when max is at least 240.
                    String part1 = getText(0, offs);
                    String part2 = getText(offs, getLength() - offs);
                    String newStr = part1 + str + part2;
                    // Leading double zeros are refused as text; a single leading zero such as 05
                    // still parses to 5 and is allowed.
                    if (newStr.startsWith("00") || newStr.startsWith("-00")) {
                        return;
                    }
                    try {
                        int toInsert = Integer.parseInt(newStr);
                        if (toInsert > max) {
                            return;
                        }
                        // Zero and negative numbers are refused here, and a lone minus sign fails
                        // to parse below, so insertion never leaves a non-positive number in the
                        // field.
                        if (toInsert <= 0) {
                            return;
                        }

                    } catch (NumberFormatException ignore) {
                        return; // not a number append
                    }

                    super.insertString(offs, str, a);
                }
            });
            textField.addFocusListener(new FocusAdapter() {
                     @Override
                    public void focusGained(FocusEvent e) {
                        // Selecting all on focus lets the next keystroke replace the whole value
                        // instead of being appended to it.
                        textField.selectAll();
                    }
                });
            // setText also passes through the filtering document, so an initialSize above max or
            // not positive is dropped. The field then starts empty, which getErrorMessage reports
            // as the Empty error.
            textField.setText("" + initialSize);
            textField.setColumns(1);
            // The listener is attached after the initial text is set, so filling in that text does
            // not call validateSkin.
            textField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    validateSkin();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    validateSkin();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    validateSkin();
                }
            });
        }

        public JTextField getTextField() {
            return textField;
        }

        public String getErrorMessage() {
            // The empty check comes first because getValue would throw on empty text.
            if (textField.getText() == null || textField.getText().trim().length() == 0) {
                return UIUtils.getUIString(errorUIKeySupplier.getUIKey() + ".Empty");
            }
            if (getValue() < min) {
                return MessageFormat.format(UIUtils.getUIString(errorUIKeySupplier.getUIKey() + ".Low"), "" + min);
            }

            return null;
        }

        /**
         * Throws NumberFormatException when the text is empty; callers check for emptiness or
         * catch it.
         */
        public int getValue() {
            return Integer.parseInt(textField.getText());
        }
    }

    /**
     * Defers building an error key until a message is actually needed.
     */
    interface UIKeySupplier {

        public String getUIKey();
    }
}
