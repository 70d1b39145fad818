package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Swing SkinCreatorProviderSwing
 */
public abstract class SkinCreatorProviderSwing extends SkinCreatorProvider {

    /**
     * Try to lock DeviceManager for the current instance of SkinCreator
     *
     * @param parentWindow Window being peer window; may be null
     *
     * @return boolean true if DeviceManager was locked successfully, false otherwise
     */
    public boolean lockDeviceManager(Window parentWindow) {
        return lockDeviceManager(new SwingLockSupportHandler(parentWindow));
    }

    /**
     * Try to lock SkinCreator for the current instance
     *
     * @param parentWindow Window being peer window; may be null
     *
     * @return boolean true if SkinCreator was locked successfully, false otherwise
     */
    public boolean trySkinCreatorLock(Window parentWindow) {
        return trySkinCreatorLock(new SwingLockSupportHandler(parentWindow));
    }

    /**
     * SwingLockSupportHandler
     */
    private static class SwingLockSupportHandler implements LockSupportHandler {
        /**
         * Parent window
         */
        private Window parentWindow;
        /**
         * Block dialog
         */
        private JDialog blockDialog;

        /**
         * Create SwingLockSupportHandler
         *
         * @param parentWindow Window being peer window; may be null
         */
        public SwingLockSupportHandler(Window parentWindow) {
            this.parentWindow = parentWindow;
        }

        @Override
        public void showBlockDialogAndRunOperation(final Thread operation, String messageKey) {
            // Application-modal, so setVisible below blocks the caller until disposeBlockDialog is
            // called.
            blockDialog = new JDialog(parentWindow, Dialog.ModalityType.APPLICATION_MODAL);
            blockDialog.setTitle(UIUtils.getUIString("Window.Title")); //NOI18N
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel(UIUtils.getUIString(messageKey)),
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));
            blockDialog.setContentPane(panel);
            blockDialog.pack();
            blockDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            // The dialog is widened to at least 300 pixels so short messages do not produce a tiny
            // window.
            blockDialog.setSize(new Dimension(Math.max(blockDialog.getSize().width, 300),
                    blockDialog.getSize().height));
            blockDialog.setResizable(false);
            blockDialog.setLocationRelativeTo(parentWindow);
            // The operation starts only after the dialog is shown. If it finished first, dispose
            // would run before setVisible and the modal call would block forever.
            blockDialog.addWindowListener(new WindowAdapter() {

                @Override
                public void windowOpened(WindowEvent e) {
                    operation.start();
                }
            });
            blockDialog.setVisible(true);
        }

        @Override
        public void disposeBlockDialog() {
            // Safe to call before any dialog was shown; it is then a no-op.
            if (blockDialog != null) {
                blockDialog.dispose();
            }
        }

        @Override
        public void showError(String title, String message) {
            JOptionPane.showMessageDialog(parentWindow, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
