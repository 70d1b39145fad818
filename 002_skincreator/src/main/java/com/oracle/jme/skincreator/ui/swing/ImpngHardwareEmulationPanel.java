/*
 * Lets the user pick either the sample hardware implementation or a custom one, given by a JAR
 * path and a class name. Two grouped radio buttons decide which applies, and an action listener
 * enables or disables the JAR and class controls to match. Every edit, browse result and radio
 * change asks the skin editor to revalidate, and the editor reads the outcome through
 * getErrorMessage. getImplementation then turns the custom fields into an HWImplementation, or
 * returns null for the sample choice. uiKey is spliced into each label, title and error resource
 * key.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.HWImplementation;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

/**
 * "HW.Implementation.*" part of the key is added
 */
public class ImpngHardwareEmulationPanel extends JPanel {

    /**
     * Holds getJar().getName() of the implementation passed in, or null when there was none.
     * Validation uses it to skip the file checks while the JAR text is unchanged.
     */
    private String originalJarName;
    /**
     * Used in keys such as "Label.HW.Implementation." + uiKey + ".Sample".
     */
    private String uiKey;

    private JRadioButton customBus;
    private JTextField jarPath;
    private JTextField className;

    public ImpngHardwareEmulationPanel(final String uiKey, final HWImplementation implementation,
                                       final ImpngSkinEditor skinEditor) {
        super(new GridBagLayout());
        originalJarName = implementation==null?null:implementation.getJar().getName();
        this.uiKey = uiKey;
        setBorder(BorderFactory.createTitledBorder(UIUtils.getUIString("Label.HW.Implementation."+uiKey)));
        ButtonGroup buttonGroup = new ButtonGroup();
        final JRadioButton sampleBus =
                new JRadioButton(UIUtils.getUIString("Label.HW.Implementation."+uiKey+".Sample"));
        // The sample button is preselected exactly when no implementation exists, and the custom
        // button in the opposite case.
        sampleBus.setSelected(implementation==null);
        customBus =
                new JRadioButton(UIUtils.getUIString("Label.HW.Implementation."+uiKey+".Custom"));
        customBus.setSelected(implementation!=null);
        buttonGroup.add(sampleBus);
        buttonGroup.add(customBus);
        add(sampleBus, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        add(customBus, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        final JLabel jarLabel = new JLabel(UIUtils.getUIString("Label.HW.JAR"));
        add(jarLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        // The field is seeded with the stored name, not a freshly chosen path, so it passes
        // validation without touching the file system.
        jarPath = new JTextField(implementation==null?"":originalJarName);
        jarPath.getAccessibleContext().setAccessibleName(UIUtils.getUIString("FLD.HW.JAR.A11Y_Name"));
        // Every insert, remove or attribute change revalidates the whole skin.
        jarPath.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                skinEditor.validateSkin();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                skinEditor.validateSkin();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                skinEditor.validateSkin();
            }
        });
        // Freezes the preferred size at the initial text's width, so typing a long path does not
        // change the layout's preferred size; the horizontal fill still stretches the field.
        jarPath.setPreferredSize(jarPath.getPreferredSize());
        add(jarPath, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        AbstractAction browseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                    JFileChooser fileComponent = new JFileChooser();
                    fileComponent.setDialogTitle(UIUtils.getUIString("Select." + uiKey + ".HW.JAR.Title"));
                    fileComponent.setFileFilter(new FileFilter() {
                        @Override
                        public String getDescription() {
                            return UIUtils.getUIString("File.Filter.HW.JAR");
                        }

                        @Override
                        public boolean accept(final File f) {
                            return f.isDirectory() || f.getName().toLowerCase().endsWith(".jar");
                        }
                    });
                    // The chooser opens in the directory that UIUtils derives from the current
                    // text.
                    fileComponent.setCurrentDirectory(UIUtils.getLastUserDir(jarPath.getText()));
                    if (fileComponent.showOpenDialog(SwingUtilities.getWindowAncestor(
                            ImpngHardwareEmulationPanel.this)) == JFileChooser.APPROVE_OPTION) {
                        File jar = fileComponent.getSelectedFile();
                        // Remembers the chosen JAR's directory for the next browse.
                        UIUtils.setLastUserDir(jar.getParentFile());
                        jarPath.setText(jar.getAbsolutePath());
                        skinEditor.validateSkin();
                    }
                }
        };
        SwingUIUtils.initAction(browseAction, "Action.Browse");
        final JButton jarBrowse = new JButton(browseAction);
        // The button takes the text field's height so the row lines up.
        jarBrowse.setPreferredSize(new Dimension(jarBrowse.getPreferredSize().width,
                jarPath.getPreferredSize().height));
        add(jarBrowse, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        final JLabel classLabel = new JLabel(UIUtils.getUIString("Label.HW.Class"));
        add(classLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        className = new JTextField(implementation==null?"": implementation.getClassName());
        className.getAccessibleContext().setAccessibleName(UIUtils.getUIString("FLD.HW.Class.A11Y_Name"));
        className.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                skinEditor.validateSkin();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                skinEditor.validateSkin();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                skinEditor.validateSkin();
            }
        });
        className.setPreferredSize(className.getPreferredSize());
        add(className, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
        // A single listener handles both radio buttons and reads customBus, so switching to sample
        // greys out the labels, fields and browse action.
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jarLabel.setEnabled(customBus.isSelected());
                classLabel.setEnabled(customBus.isSelected());
                jarPath.setEnabled(customBus.isSelected());
                className.setEnabled(customBus.isSelected());
                browseAction.setEnabled(customBus.isSelected());
                // A null event comes only from the call made during construction, and validation
                // is skipped for that call.
                if (e!=null) {
                    skinEditor.validateSkin();
                }
            }
        };
        sampleBus.addActionListener(listener);
        customBus.addActionListener(listener);
        listener.actionPerformed(null);
    }

    /**
     * Returns the first matching message, or null. Checks run only for the custom choice, in this
     * order: JAR empty, JAR invalid, class empty, class invalid.
     */
    public String getErrorMessage() {
        if (customBus.isSelected()) {
            String jar = jarPath.getText();
            if (jar==null || jar.trim().length()==0) {
                return UIUtils.getUIString("Error.HW.Implementation."+uiKey+".Jar.Empty");
            }
            // If the text equals originalJarName, ignoring case, the file checks are skipped. For
            // example, "Bus.jar" against "BUS.JAR" passes. Any other text must name an existing
            // regular file by absolute path, so a relative "x.jar" is rejected.
            if (originalJarName==null || (!originalJarName.equalsIgnoreCase(jar))) {
                File jarPath = new File(jar);
                if (!jarPath.exists() || !jarPath.isFile() || !jarPath.isAbsolute()) {
                    return UIUtils.getUIString("Error.HW.Implementation."+uiKey+".Jar.Invalid");
                }
            }
            String className = this.className.getText();
            if (className==null || className.trim().length()==0) {
                return UIUtils.getUIString("Error.HW.Implementation."+uiKey+".Class.Empty");
            }
            if (!HWImplementation.isValidClassName(className)) {
                return UIUtils.getUIString("Error.HW.Implementation."+uiKey+".Class.Invalid");
            }
        }
        return null;
    }

    /**
     * Does no validation itself; the checks live in getErrorMessage. Both fields are trimmed
     * before use.
     */
    public HWImplementation getImplementation() {
        return customBus.isSelected()?new HWImplementation(new File(jarPath.getText().trim()),
                className.getText().trim()):null;
    }

}
