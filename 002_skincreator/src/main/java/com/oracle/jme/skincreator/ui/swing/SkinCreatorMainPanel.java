/*
 * Builds the skin creator's main Swing panel: a tree of runtimes and their device skins, with a
 * column of buttons for New, Edit, Clone, Remove, Import, Export and Close beside it. Each button
 * handler reads the tree selection and may open an editor or file chooser on the event thread. It
 * then passes the file work to runProgressOperation, which runs it on a worker thread behind a
 * progress dialog and, for operations that change skins, under the provider's device-manager lock.
 * Worker code changes the tree model only through SwingUtilities.invokeLater, while provider calls
 * are made directly on whichever thread reaches them. updateActions recomputes the enabled state
 * of the five selection-dependent actions on every tree selection change.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition;
import com.oracle.jme.skincreator.progress.ITaskProgressListener;
import com.oracle.jme.skincreator.progress.SafeTaskProgressListenerProxy;
import com.oracle.jme.skincreator.ui.UIUtils;
import com.oracle.jme.skincreator.ui.swing.progress.ProgressDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Main dialog panel, displaying the list of existing skins and actions that can be performed against them.
 */
public class SkinCreatorMainPanel extends JPanel {
    /** Preferred panel width */
    private static final int PREFERRED_WIDTH = 400;

    /** Preferred panel height */
    private static final int PREFERRED_HEIGHT = 300;

    /** The logger to use */
    private static final Logger LOGGER = Logger.getLogger(SkinCreatorMainPanel.class.getName());

    /** The owner window */
    private Window ownerWindow;

    /** The skin creator provider */
    private SkinCreatorProviderSwing skinCreatorProvider;

    /** Skins tree */
    private JTree tree;

    /** Skins tree model */
    private SkinsTreeModel treeModel;

    /**
     * Creates the panel.
     *
     * @param ownerWindow owner window
     * @param skinCreatorProvider skin creator provider
     */
    public SkinCreatorMainPanel(Window ownerWindow, final SkinCreatorProviderSwing skinCreatorProvider) {
        // The layout has two columns: column 0 holds the tree scroll pane spanning eight rows, and
        // column 1 stacks six action buttons, a vertical glue and the Close button, which fill
        // those eight rows in the order they are added.
        super(new GridBagLayout());
        this.ownerWindow = ownerWindow;
        this.skinCreatorProvider = skinCreatorProvider;

        // Closing goes through one action, so the window close box and the Close button both end
        // in dispose of the owner window.
        final AbstractAction closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                SkinCreatorMainPanel.this.ownerWindow.dispose();
            }
        };

        // Routes the window's close box to the same action; the action ignores its event argument,
        // so passing null works.
        ownerWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeAction.actionPerformed(null);
            }
        });

        // closeAction is set up from the Action.Close key here, before the Close button is built
        // from it further down.
        SwingUIUtils.initAction(closeAction, "Action.Close");

        // Skins are loaded before createSkinsTree builds the model, without the device-manager
        // lock but behind a progress dialog; a load failure is only logged, and the panel is still
        // built from whatever the provider then holds.
        Throwable loadThrown = runProgressOperation(new ProgressOperation() {
            public void run(ITaskProgressListener progressListener) throws Throwable {
                skinCreatorProvider.getSkins(progressListener);
            }
        }, false);
        if (loadThrown != null) {
            LOGGER.log(Level.SEVERE, "Cannot load devices", loadThrown);
        }

        createSkinsTree(skinCreatorProvider);
        // The tree cell takes weightx 1 so it absorbs all extra width, while the button column
        // keeps its preferred width.
        add(new JScrollPane(tree), new GridBagConstraints(0, 0, 1, 8, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
        // Each injectAction call adds one button in the next free row of column 1, so the order of
        // these calls is the top-to-bottom button order; Import is not kept in a variable because
        // updateActions never changes its enabled state.
        final AbstractAction newAction = injectAction("Action.New", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newActionPerformed();
            }
        });
        final AbstractAction editAction = injectAction("Action.Edit", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editActionPerformed();
            }
        });
        final AbstractAction cloneAction = injectAction("Action.Clone", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cloneActionPerformed();
            }
        });
        final AbstractAction removeAction = injectAction("Action.Remove", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeActionPerformed();
            }
        });
        injectAction("Action.Import", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importActionPerformed();
            }
        });
        final AbstractAction exportAction = injectAction("Action.Export", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportActionPerformed();
            }
        });

        // Glue with weighty 1 takes all spare height, which pushes the Close button to the bottom
        // of the column.
        add(Box.createVerticalGlue(), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0, 1,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        add(new JButton(closeAction), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));


        // Any selection change recomputes the five selection-dependent actions; the direct call
        // below sets the initial state, and with nothing selected all five start disabled.
        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                updateActions(newAction, editAction, cloneAction, removeAction, exportAction);
            }
        });
        updateActions(newAction, editAction, cloneAction, removeAction, exportAction);

        setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));

        // Add keyboard shortcuts for main actions
        InputMap inputMap = tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = tree.getActionMap();

        // The action object itself is the binding key in both maps, tying Insert to New, Delete to
        // Remove and Enter to Edit while the tree or a component inside it has focus.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), newAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), removeAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), editAction);

        // Swing does not run a key-bound action that is disabled, so these keys follow the same
        // enabled state as the buttons.
        actionMap.put(newAction, newAction);
        actionMap.put(removeAction, removeAction);
        actionMap.put(editAction, editAction);

        // A left double click opens the editor; the explicit isEnabled check is needed because
        // calling actionPerformed directly bypasses the enabled state, and the handlers read the
        // selection path without a null check.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1 && editAction.isEnabled()) {
                    editAction.actionPerformed(null);
                }
            }
        });
    }

    /**
     * Injects an action with the button.
     *
     * @param key action key.
     * @param listener the listener to be invoked when the button clicked
     */
    private AbstractAction injectAction(String key, final ActionListener listener) {
        // Wraps the listener in a fresh action so it can be set up from the key; the button goes
        // in the next relative row of column 1 with no bottom inset, so consecutive buttons are
        // spaced by their 5-pixel top insets.
        AbstractAction action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                listener.actionPerformed(e);
            }
        };
        SwingUIUtils.initAction(action, key);
        add(new JButton(action), new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // The action is returned so the caller can bind keys to it and toggle its enabled state.
        return action;
    }

    /**
     * Invoked when "New" button has been pressed.
     */
    private void newActionPerformed() {
        // New is enabled only when the selection resolves to exactly one runtime, so a selection
        // path exists here; only the last node of the first selected path is read.
        Object selectedNode = tree.getSelectionPath().getLastPathComponent();
        RuntimeDefinition runtime = null;
        // A runtime node gives its runtime directly; a skin node gives the runtime of its parent,
        // which is cast to RuntimeNode.
        if (selectedNode instanceof RuntimeNode) {
            runtime = ((RuntimeNode) selectedNode).getRuntime();
        } else if (selectedNode instanceof SkinNode) {
            runtime = ((RuntimeNode) ((SkinNode) selectedNode).getParent()).getRuntime();
        }

        AbstractSkinEditor editor = null;
        // The runtime type picks the editor class; a type outside the three cases leaves editor
        // null and the action ends.
        if (runtime != null) {
            // Displaying editor
            switch (runtime.getType()) {
            case IMPNG:
                editor = new ImpngSkinEditor(ownerWindow, skinCreatorProvider, runtime);
                break;
            case CDC :
                editor = new CdcSkinEditor(ownerWindow, skinCreatorProvider, runtime);
                break;
            case CLDC :
                editor = new CldcSkinEditor(ownerWindow, skinCreatorProvider, runtime);
                break;
            }
        }
        if (editor == null) {
            return;
        }

        // getSkin is read once setVisible returns; a null result ends the action with nothing
        // written.
        editor.setVisible(true);

        final DeviceSkin skin = editor.getSkin();
        if (skin == null) {
            return;
        }

        // Creation runs under the device-manager lock; the step weights 3, 4 and 3 add up to the
        // 10 passed to taskStarted.
        Throwable thrown = runProgressOperation(new ProgressOperation() {
            public void run(ITaskProgressListener progressListener) throws Throwable {
                SafeTaskProgressListenerProxy progress = new SafeTaskProgressListenerProxy(progressListener);
                progress.taskStarted(10);
                Throwable thrown = null;

                progress.stepStarted(3);
                try {
                    // Generating files
                    skin.initializeNewSkin(skinCreatorProvider);
                    skin.save(skinCreatorProvider, progress);
                } catch (Throwable t) {
                    thrown = t;
                }
                progress.stepFinished();
                progress.stepStarted(4);
                // Generation is skipped once saving has failed, but its step is still started and
                // finished so the progress total stays consistent.
                if (thrown == null) {
                    try {
                        skin.generateSkin(skinCreatorProvider, progress);
                    } catch (Throwable t) {
                        thrown = t;
                    }
                }
                progress.stepFinished();
                progress.stepStarted(3);
                // On any failure the partly created skin is deleted; an error from that delete is
                // swallowed, so the first error is the one rethrown.
                if (thrown != null) {
                    // Try to rollback
                    try {
                        skin.delete(skinCreatorProvider, progress);
                    } catch (Throwable t) {
                        // Leave it as is
                    }
                }
                progress.stepFinished();
                progress.taskFinished();
                // The failure is rethrown only after taskFinished, so runProgressOperation
                // receives it as its result.
                if (thrown != null) {
                    throw thrown;
                }
            }
        }, true);
        // A refused lock ends the action silently.
        if (thrown instanceof LockDeviceManagerException) {
            return;
        }
        if (thrown != null) {
            LOGGER.log(Level.SEVERE, "Cannot create skin", thrown);
            showException(thrown, "Error.CreateSkin");
        } else {
            // On success the skin is added to the provider and the tree model on the event thread;
            // selecting the new node is queued with invokeLater, so it runs after the current
            // event has been handled.
            skinCreatorProvider.addSkin(skin);
            final SkinNode skinNode = treeModel.addSkin(skin);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    selectNode(skinNode);
                }
            });
        }
    }

    /**
     * Displays the error exception in the text area formatted based on the given format string.
     *
     * @param thrown thrown throwable
     * @param titleKey key to use when running {@link UIUtils#getUIString(String)} to obtain format string,
     * exception message will be passed as single argument to format exception message
     */
    private void showException(Throwable thrown, String titleKey) {
        // The localized format takes the exception message as argument 0; a null message is
        // formatted as the text null.
        JTextArea textArea = new JTextArea(MessageFormat.format(UIUtils.getUIString(titleKey), thrown.getMessage()));
        // The width is measured before line wrapping is switched on, so it is the width of the
        // longest unwrapped line.
        int width = textArea.getPreferredSize().width;
        textArea.setOpaque(false);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // Width is capped at seven inches of screen pixels, for example 672 pixels at 96 dpi; with
        // wrapping on, giving the area this size lets it lay out wrapped lines so its preferred
        // height fits the capped width.
        textArea.setSize(
                new Dimension(
                        Math.min(width, 7 * Toolkit.getDefaultToolkit().getScreenResolution()),
                        Integer.MAX_VALUE));
        // A label's font makes the read-only, transparent text area look like ordinary dialog
        // message text.
        textArea.setFont(new JLabel().getFont());
        JOptionPane.showMessageDialog(ownerWindow, textArea, UIUtils.getUIString("Error.Title"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The operation to be run and tracked by progress dialog.
     */
    private interface ProgressOperation {
        /**
         * Runs the operation with given progress listener.
         *
         * @param progressListener progress listener
         * @throws Throwable in case of error.
         */
        void run(ITaskProgressListener progressListener) throws Throwable;
    }

    /**
     * Runs the operation instrumenting it with progress dialog.
     *
     * @param operation the operation to run.
     * @return exception thrown in case of error or {@code null} in case of success.
     * @param needLock if operation requires lock
     */
    private Throwable runProgressOperation(final ProgressOperation operation, boolean needLock) {
        // When locking is requested and the provider refuses, no dialog is shown and a
        // LockDeviceManagerException is returned instead of thrown; every caller that asks for the
        // lock checks for it and returns quietly.
        if (needLock && !skinCreatorProvider.lockDeviceManager(ownerWindow)) {
            return new LockDeviceManagerException();
        }

        // The dialog itself is the progress listener handed to the operation.
        final ProgressDialog progress = new ProgressDialog(ownerWindow);
        // The one-element array lets the worker thread pass its throwable back. It is read only
        // after the worker has ended.
        final Throwable[] result = new Throwable[] {null};
        final Thread[] worker = new Thread[] {null};
        // The worker starts only from windowOpened, so the operation begins once the dialog is
        // showing.
        progress.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                worker[0] = new Thread(new Runnable() {
                    public void run() {
                        try {
                            operation.run(progress);
                        } catch (Throwable thrown) {
                            result[0] = thrown;
                        }
                    }
                });
                worker[0].start();
            }
        });
        progress.setVisible(true);
        // The dialog closes at taskFinished, which an operation may call before it ends or throws.
        try {
            // join waits for work that continues after the dialog has closed, such as a rethrow
            // that follows taskFinished, before result[0] is read.
            worker[0].join();
        } catch (InterruptedException e) {
            // An interrupt is re-flagged on the current thread rather than dropped.
            Thread.currentThread().interrupt();
        }
        // The lock is released only when it was actually taken, and only after the worker has
        // ended.
        if (needLock) {
            skinCreatorProvider.releaseDeviceManagerLock();
        }
        return result[0];
    }

    /**
     * Invoked when "Edit" button has been pressed.
     */
    private void editActionPerformed() {
        // Edit is enabled only for one selected skin name with no runtime rows, so the first
        // selected path is expected to end in a SkinNode.
        Object selectedNode = tree.getSelectionPath().getLastPathComponent();
        final DeviceSkin skinToEdit;
        RuntimeDefinition runtime = null;
        SkinNode skinNode = null;
        // skinToEdit and runtime stay null for any other node, which leaves editor null and ends
        // the action.
        if (selectedNode instanceof SkinNode) {
            skinNode = (SkinNode) selectedNode;
            skinToEdit = skinNode.getSkin();
            runtime = ((RuntimeNode) skinNode.getParent()).getRuntime();
        } else {
            skinToEdit = null;
        }
        AbstractSkinEditor editor = null;
        // The editor gets the existing skin and the final argument false, where Clone passes true.
        if (runtime != null && skinToEdit != null) {
            // Displaying editor
            switch (runtime.getType()) {
            case IMPNG:
                editor = new ImpngSkinEditor(ownerWindow, skinToEdit, runtime, skinCreatorProvider, false);
                break;
            case CDC :
                editor = new CdcSkinEditor(ownerWindow, skinToEdit, runtime, skinCreatorProvider, false);
                break;
            case CLDC :
                editor = new CldcSkinEditor(ownerWindow, skinToEdit, runtime, skinCreatorProvider, false);
                break;
            }
        }
        if (editor == null) {
            return;
        }

        editor.setVisible(true);
        // The edited result comes back as skin; skinToEdit still refers to the old entry, which is
        // the one deleted and replaced below.
        final DeviceSkin skin = editor.getSkin();
        if (skin == null) {
            return;
        }

        // Five steps weighted 2, 2, 1, 3 and 2 make up the 10 given to taskStarted, in this order:
        // prepare, delete the old files, save, generate, roll back.
        Throwable thrown = runProgressOperation(new ProgressOperation() {
            public void run(ITaskProgressListener progressListener) throws Throwable {
                SafeTaskProgressListenerProxy progress = new SafeTaskProgressListenerProxy(progressListener);
                progress.taskStarted(10);
                Throwable thrown = null;
                progress.stepStarted(2);
                try {
                    skin.prepareToEdit(skinToEdit, skinCreatorProvider, progress, 1);
                } catch (Throwable t) {
                    thrown = t;
                }
                progress.stepFinished();

                progress.stepStarted(2);
                if (thrown == null) {
                    // Removing old files
                    try {
                        // A false result from delete, not only an exception, stops the edit,
                        // wrapped as SkinDeleteException with the old skin's name.
                        if (!skinToEdit.delete(skinCreatorProvider, progress)) {
                            throw new SkinDeleteException(skinToEdit.getName());
                        }
                    } catch (Throwable t) {
                        thrown = t;
                    }
                }
                progress.stepFinished();

                progress.stepStarted(1);
                if (thrown == null) {
                    // Generating new files
                    try {
                        skin.save(skinCreatorProvider, progress);
                    } catch (Throwable t) {
                        thrown = t;
                    }
                }
                progress.stepFinished();

                progress.stepStarted(3);
                if (thrown == null) {
                    try {
                        skin.generateSkin(skinCreatorProvider, progress);
                    } catch (Throwable t) {
                        thrown = t;
                    }
                }
                progress.stepFinished();

                progress.stepStarted(2);
                // Rollback deletes the new skin's files for any failure except
                // SkinDeleteException, which can only arise before the new skin has been saved.
                if (thrown != null && !(thrown instanceof SkinDeleteException)) {
                    // Try to rollback
                    try {
                        skin.delete(skinCreatorProvider, progress);
                    } catch (Throwable t) {
                        // Leave it as is
                    }
                }
                progress.stepFinished();
                progress.taskFinished();
                if (thrown != null) {
                    throw thrown;
                }
            }
        }, true);

        if (thrown instanceof LockDeviceManagerException) {
            return;
        }
        // On success the provider and the tree swap the old entry for the new one; removing first
        // and adding second gives a fresh node, whose selection is queued.
        if (thrown == null) {
            // Replace it in model
            skinCreatorProvider.removeSkin(skinToEdit);
            skinCreatorProvider.addSkin(skin);
            treeModel.removeSkinNode(skinNode);
            final SkinNode newSkinNode = treeModel.addSkin(skin);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    selectNode(newSkinNode);
                }
            });
        } else {
            // A locked old skin gets a fixed message without its name; any other error shows its
            // own message through showException.
            if (thrown instanceof SkinDeleteException) {
                String skinName = ((SkinDeleteException) thrown).getSkinName();
                LOGGER.severe("Cannot delete device \"" + skinName + "\" since some files are locked");
                JOptionPane.showMessageDialog(ownerWindow, UIUtils.getUIString("Error.EditSkin.Locked"),
                        UIUtils.getUIString("Error.Title"), JOptionPane.ERROR_MESSAGE);
            } else {
                LOGGER.log(Level.SEVERE, "Cannot modify device", thrown);
                showException(thrown, "Error.EditSkin");
            }
        }
    }

    /**
     * Invoked when "Clone" button has been pressed.
     */
    private void cloneActionPerformed() {
        // Only a SkinNode yields a skin and a runtime here; for any other node the action ends
        // without an editor.
        Object selectedNode = tree.getSelectionPath().getLastPathComponent();
        RuntimeDefinition runtime = null;
        DeviceSkin skinToClone = null;
        if (selectedNode instanceof SkinNode) {
            SkinNode skinNode = (SkinNode) selectedNode;
            skinToClone = skinNode.getSkin();
            runtime = ((RuntimeNode) skinNode.getParent()).getRuntime();
        }

        AbstractSkinEditor editor = null;
        // The editor receives the selected skin with the final argument true, unlike Edit; this
        // method then creates the returned skin as a new entry and never deletes or replaces the
        // source skin.
        if (runtime != null && skinToClone != null) {
            // Displaying editor
            switch (runtime.getType()) {
            case IMPNG:
                editor = new ImpngSkinEditor(ownerWindow, skinToClone, runtime, skinCreatorProvider, true);
                break;
            case CDC :
                editor = new CdcSkinEditor(ownerWindow, skinToClone, runtime, skinCreatorProvider, true);
                break;
            case CLDC :
                editor = new CldcSkinEditor(ownerWindow, skinToClone, runtime, skinCreatorProvider, true);
                break;
            }
        }
        if (editor == null) {
            return;
        }

        editor.setVisible(true);

        final DeviceSkin skin = editor.getSkin();
        if (skin == null) {
            return;
        }

        // Same create sequence as New: initialize and save (3), generate (4), roll back on failure
        // (3), for a total of 10.
        Throwable thrown = runProgressOperation(new ProgressOperation() {
            public void run(ITaskProgressListener progressListener) throws Throwable {
                SafeTaskProgressListenerProxy progress = new SafeTaskProgressListenerProxy(progressListener);
                progress.taskStarted(10);
                Throwable thrown = null;

                progress.stepStarted(3);
                try {
                    // Generating files
                    skin.initializeNewSkin(skinCreatorProvider);
                    skin.save(skinCreatorProvider, progress);
                } catch (Throwable t) {
                    thrown = t;
                }
                progress.stepFinished();
                progress.stepStarted(4);
                if (thrown == null) {
                    try {
                        skin.generateSkin(skinCreatorProvider, progress);
                    } catch (Throwable t) {
                        thrown = t;
                    }
                }
                progress.stepFinished();
                progress.stepStarted(3);
                if (thrown != null) {
                    // Try to rollback
                    try {
                        skin.delete(skinCreatorProvider, progress);
                    } catch (Throwable t) {
                        // Leave it as is
                    }
                }
                progress.stepFinished();
                progress.taskFinished();
                if (thrown != null) {
                    throw thrown;
                }
            }
        }, true);
        if (thrown instanceof LockDeviceManagerException) {
            return;
        }

        if (thrown != null) {
            LOGGER.log(Level.SEVERE, "Cannot clone device", thrown);
            showException(thrown, "Error.CloneSkin");
        } else {
            // Success adds the clone alongside the original in the provider and the tree, then
            // queues its selection.
            skinCreatorProvider.addSkin(skin);
            final SkinNode skinNode = treeModel.addSkin(skin);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    selectNode(skinNode);
                }
            });
        }
    }

    /**
     * Invoked when "Remove" button has been pressed.
     */
    private void removeActionPerformed() {
        // All selected paths are read because Remove acts on every selected skin; a null array
        // means nothing is selected.
        TreePath[] selectedPaths = tree.getSelectionPaths();
        if (selectedPaths == null) {
            return;
        }
        final List<SkinNode> nodesToDelete = new ArrayList<SkinNode>();
        final List<AbstractSkinNode> nodesToSelect = new ArrayList<AbstractSkinNode>();
        final AtomicInteger rowToSelect = new AtomicInteger(-1);
        for (int i = 0; i < selectedPaths.length; i++) {
            Object selectedNode = selectedPaths[i].getLastPathComponent();
            // Skin nodes are collected for deletion and the largest row among them is tracked; any
            // other node, such as a runtime, is kept for reselection afterwards.
            if (selectedNode instanceof SkinNode) {
                SkinNode skinNode = (SkinNode) selectedNode;
                nodesToDelete.add(skinNode);
                rowToSelect.set(Math.max(rowToSelect.get(),
                        tree.getRowForPath(new TreePath(treeModel.getPathToRoot(skinNode)))));
            } else {
                nodesToSelect.add((AbstractSkinNode) selectedNode);
            }
        }
        // The fallback row is the row after the last selected skin, clamped to the last row, minus
        // the number of skins to delete. Example: skins at rows 2 and 4 of 6 rows give min(5, 5) -
        // 2 = 3, which is where old row 5 lands once both rows are gone.
        rowToSelect.set(Math.min(rowToSelect.get() + 1, tree.getRowCount() - 1) - nodesToDelete.size());
        // A selection with only runtime rows stops here, before any confirmation.
        if (nodesToDelete.isEmpty()) {
            return;
        }

        // The single-skin message takes the skin's name as its argument, and the multiple message
        // takes the count.
        String message;
        if (nodesToDelete.size() == 1) {
            // Single node selected
            message = MessageFormat.format(UIUtils.getUIString("Confirm.Remove.Single"),
                    nodesToDelete.iterator().next().getSkin().getName());
        } else {
            // Several nodes selected
            message = MessageFormat.format(UIUtils.getUIString("Confirm.Remove.Multiple"), nodesToDelete.size());
        }
        if (JOptionPane.showConfirmDialog(ownerWindow, message, UIUtils.getUIString("Confirm.Title"),
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }

        // Each skin is one step of a task sized to the list.
        Throwable thrown = runProgressOperation(new ProgressOperation() {
            public void run(ITaskProgressListener progressListener) throws Throwable {
                SafeTaskProgressListenerProxy progress = new SafeTaskProgressListenerProxy(progressListener);
                progress.taskStarted(nodesToDelete.size());
                try {
                    for (final Iterator<SkinNode> i = nodesToDelete.iterator(); i.hasNext();) {
                        final SkinNode skinNode = i.next();
                        progress.stepStarted(1);
                        DeviceSkin skin = skinNode.getSkin();
                        // Deletion stops at the first skin whose delete returns false or throws;
                        // skins handled before it are already gone from disk, the provider and the
                        // tree.
                        if (!skin.delete(skinCreatorProvider, progress)) {
                            throw new SkinDeleteException(skin.getName());
                        }
                        skinCreatorProvider.removeSkin(skin);
                        // Removing the handled node through the iterator leaves only undeleted
                        // skins in nodesToDelete, and the failure path below reselects them.
                        i.remove();
                        // The tree model is changed on the event thread through invokeLater, while
                        // the provider is updated here on the worker thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                treeModel.removeSkinNode(skinNode);
                            }
                        });
                        progress.stepFinished();
                    }
                } finally {
                    // taskFinished runs in finally, so the dialog's closing call also happens when
                    // a delete fails.
                    progress.taskFinished();
                }
            }
        }, true);
        if (thrown instanceof LockDeviceManagerException) {
            return;
        }

        // Adding nodes that cannot be deleted to selection
        if (thrown != null) {
            nodesToSelect.addAll(nodesToDelete);
        }

        // This runnable is queued after the node removals the worker posted, so when it runs, the
        // tree rows already reflect the deletions.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (nodesToSelect.isEmpty()) {
                    // Selecting the row that follows the deleted nodes
                    nodesToSelect.add((AbstractSkinNode) tree.getPathForRow(rowToSelect.get()).getLastPathComponent());
                }
                selectNodes(nodesToSelect);
            }
        });

        // The lock message names the skin that could not be deleted; any other error is shown
        // through showException.
        if (thrown != null) {
            if (thrown instanceof SkinDeleteException) {
                String skinName = ((SkinDeleteException) thrown).getSkinName();
                LOGGER.severe("Cannot delete device \"" + skinName + "\" since some files are locked");
                JOptionPane.showMessageDialog(ownerWindow,
                        MessageFormat.format(UIUtils.getUIString("Error.DeleteSkin.Locked"), skinName),
                        UIUtils.getUIString("Error.Title"), JOptionPane.ERROR_MESSAGE);
            } else {
                LOGGER.log(Level.SEVERE, "Cannot delete devices", thrown);
                showException(thrown, "Error.DeleteSkin.Unexpected");
            }
        }
    }

    /**
     * Selects the given node.
     *
     * @param node node to select.
     */
    private void selectNode(AbstractSkinNode node) {
        // Wraps the node in a one-element list for selectNodes.
        selectNodes(Arrays.asList(node));
    }

    /**
     * Selects the given nodes.
     *
     * @param nodes nodes to select, iteration order determines tree paths order
     */
    private void selectNodes(List<AbstractSkinNode> nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            // makeVisible expands each node's ancestors first, so getRowForPath gives a real row
            // for the sort below instead of -1 for a hidden node.
            TreePath[] paths = new TreePath[nodes.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = new TreePath(treeModel.getPathToRoot(nodes.get(i)));
                tree.makeVisible(paths[i]);
            }
            // Sorting by row makes the scroll loop end on the lowest path and hands the paths to
            // setSelectionPaths in top-to-bottom order.
            Arrays.sort(paths, new Comparator<TreePath>() {
                public int compare(TreePath path1, TreePath path2) {
                    return tree.getRowForPath(path1) - tree.getRowForPath(path2);
                }
            });
            for (int i = 0; i < paths.length; i++) {
                tree.scrollPathToVisible(paths[i]);
            }
            tree.setSelectionPaths(paths);
        }
    }

    /**
     * Invoked when "Export" button has been pressed.
     */
    private void exportActionPerformed() {
        TreePath[] selectedPaths = tree.getSelectionPaths();
        if (selectedPaths == null) {
            return;
        }

        final List<SkinNode> nodesToExport = new ArrayList<SkinNode>();
        for (int i = 0; i < selectedPaths.length; i++) {
            Object selectedNode = selectedPaths[i].getLastPathComponent();
            // Runtime nodes in the selection are ignored; only skins are exported, and a selection
            // with no skins ends the action.
            if (selectedNode instanceof SkinNode) {
                nodesToExport.add((SkinNode) selectedNode);
            }
        }
        if (nodesToExport.isEmpty()) {
            return;
        }

        // approveSelection applies the same .zip completion used after the dialog and asks before
        // overwriting; returning without calling super keeps the chooser open for another choice.
        JFileChooser dialog = new JFileChooser() {
            /**
             * Asks for confirmation before overwriting an existing file.
             */
            public void approveSelection() {
                File file = getFileWithExtension(getSelectedFile(), "zip");
                if (file.exists()
                        && JOptionPane.showConfirmDialog(ownerWindow,
                                MessageFormat.format(UIUtils.getUIString("Confirm.Overwrite"), file.getAbsolutePath()),
                                UIUtils.getUIString("Confirm.Title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
                super.approveSelection();
            }
        };
        dialog.setDialogTitle(UIUtils.getUIString("Export.Title"));
        dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        dialog.setMultiSelectionEnabled(false);
        dialog.setCurrentDirectory(UIUtils.getLastUserDir(null));
        FileFilter zipFileFilter = new FileFilter() {
            @Override
            public String getDescription() {
                return UIUtils.getUIString("File.Filter.ExportImport.ZIP");
            }

            @Override
            public boolean accept(File f) {
                // Directories are accepted so the user can browse; files match only by a
                // case-sensitive .zip suffix.
                return f != null && (f.isDirectory() || f.getPath().endsWith(".zip"));
            }
        };
        dialog.setFileFilter(zipFileFilter);
        // With a single skin, the file name defaults to that skin's name, and .zip is added later
        // unless the name already contains a dot.
        if (nodesToExport.size() == 1) {
            dialog.setSelectedFile(new File(nodesToExport.iterator().next().getSkin().getName()));
        }
        if (dialog.showSaveDialog(ownerWindow) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // getSelectedFile still holds the name as typed, so the extension is computed again the
        // same way as in approveSelection.
        File file = getFileWithExtension(dialog.getSelectedFile(), "zip");
        // The folder is remembered as the start folder for the next Import or Export chooser.
        UIUtils.setLastUserDir(file.getParentFile());

        final File fileToExport = file;
        // Export runs without the device-manager lock; every selected skin writes its entries into
        // the one shared ZipOutputStream, one progress step per skin.
        Throwable thrown = runProgressOperation(new ProgressOperation() {
            public void run(ITaskProgressListener progressListener) throws Throwable {
                FileOutputStream fos = null;
                ZipOutputStream zos = null;
                try {
                    fos = new FileOutputStream(fileToExport);
                    zos = new ZipOutputStream(fos);

                    SafeTaskProgressListenerProxy progress = new SafeTaskProgressListenerProxy(progressListener);
                    progress.taskStarted(nodesToExport.size());
                    try {
                        for (final Iterator<SkinNode> i = nodesToExport.iterator(); i.hasNext();) {
                            SkinNode node = i.next();
                            progress.stepStarted(1);
                            node.getSkin().export(skinCreatorProvider, zos, progress);
                            progress.stepFinished();
                        }
                    } finally {
                        progress.taskFinished();
                    }
                } finally {
                    // zos is closed first so the archive's trailing directory is written; the
                    // nested finally still closes fos if that close throws.
                    try {
                        if (zos != null) {
                            zos.close();
                        }
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }
            }
        }, false);
        if (thrown != null) {
            LOGGER.log(Level.SEVERE, "Cannot export devices", thrown);
            showException(thrown, "Error.ExportSkins");
        }
    }

    /**
     * Ensures that given file has extension.
     *
     * @param file file to process; existing files and names containing a dot are kept as they are
     * @param extension extension to use, must not include dot
     * @return either original file, or file with appended extension
     */
    private File getFileWithExtension(File file, String extension) {
        // Example with extension zip: a missing file named skins becomes skins.zip in the same
        // folder as an absolute path, while skins.v2, or an existing file named skins, is returned
        // unchanged.
        if (file.exists() || file.getName().indexOf('.') >= 0) {
            return file;
        }
        return new File(file.getAbsolutePath() + '.' + extension);
    }

    /**
     * Invoked when "Import" button has been pressed.
     */
    private void importActionPerformed() {
        // Preparing SAX parser
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        try {
            // Imported archives are untrusted, so external entities and DTDs are not loaded
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Throwable t) {
            // Feature not supported by this parser
        }
        // The parser is created on the event thread before any dialog opens; if creation fails,
        // Import returns without a message.
        final SAXParser sp;
        try {
            sp = saxParserFactory.newSAXParser();
        } catch (Throwable t) {
            // Cannot get SAX parser, just ignore
            return;
        }

        // This chooser has no overwrite check; otherwise it is set up like the export chooser,
        // with the same .zip filter.
        JFileChooser dialog = new JFileChooser();
        dialog.setDialogTitle(UIUtils.getUIString("Import.Title"));
        dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        dialog.setMultiSelectionEnabled(false);
        dialog.setCurrentDirectory(UIUtils.getLastUserDir(null));
        FileFilter zipFileFilter = new FileFilter() {
            @Override
            public String getDescription() {
                return UIUtils.getUIString("File.Filter.ExportImport.ZIP");
            }

            @Override
            public boolean accept(File f) {
                return f != null && (f.isDirectory() || f.getPath().endsWith(".zip"));
            }
        };
        dialog.setFileFilter(zipFileFilter);
        if (dialog.showOpenDialog(ownerWindow) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // The name is completed with .zip as for export, so typing skins opens skins.zip when no
        // file named skins exists.
        File file = getFileWithExtension(dialog.getSelectedFile(), "zip");
        UIUtils.setLastUserDir(file.getParentFile());

        final File fileToImport = file;
        // Filled through invokeLater with the tree nodes of the imported skins, then handed to
        // selectNodes.
        final List<AbstractSkinNode> nodesToSelect = new ArrayList<AbstractSkinNode>();
        // Import runs under the device-manager lock. The outer task has a single step; inside it a
        // second taskStarted sizes a task to the number of definition entries, and each entry
        // opens its own task of 3 steps.
        Throwable thrown = runProgressOperation(new ProgressOperation() {
            public void run(ITaskProgressListener progressListener) throws Throwable {
                ZipFile zf = null;
                SafeTaskProgressListenerProxy progress = new SafeTaskProgressListenerProxy(progressListener);
                progress.taskStarted(1);
                try {
                    progress.stepStarted(1);
                    // The first pass over the archive gathers the entries whose names end in
                    // /skin.definition; directories and entries with empty names are skipped.
                    zf = new ZipFile(fileToImport);
                    List<ZipEntry> zeList = new ArrayList<ZipEntry>();
                    for (Enumeration<?> e = zf.entries(); e.hasMoreElements();) {
                        ZipEntry ze = (ZipEntry) e.nextElement();
                        String name = ze.getName();
                        if (ze.isDirectory() || name == null || name.length() <= 0) {
                            continue;
                        }
                        int level = 0;
                        for (int index = 0; index > 0 && index < name.length(); level++) {
                            index = name.indexOf('/', index);
                            if (index < 0) {
                                break;
                            }
                            index++;
                        }
                        if (level == 0 && name.endsWith("/skin.definition")) {
                            // Skin definition file
                            zeList.add(ze);
                        }
                    }

                    progress.taskStarted(zeList.size());
                    try {
                        // The progress listener passed in here is the progress dialog, a Window,
                        // so replace questions appear over it; ownerWindow is the fallback for any
                        // other listener.
                        Window confirmWindow = progressListener instanceof Window ? (Window) progressListener : ownerWindow;
                        // null means the user has not been asked yet; the first answer is reused
                        // for every later name conflict in the same archive.
                        Boolean replacePreviouslySelected = null;
                        for (final ZipEntry ze : zeList) {
                            InputStream is = null;
                            progress.stepStarted(1);
                            try {
                                is = zf.getInputStream(ze);
                                // The handler receives the provider and the open ZipFile; the skin
                                // it builds is read once parsing has finished.
                                DeviceSkin.SkinLoadHandler handler = new DeviceSkin.SkinLoadHandler(skinCreatorProvider, zf);
                                progress.taskStarted(3);
                                // A SAXException from this entry is logged and the loop moves on
                                // to the next definition; any other exception ends the whole
                                // import.
                                try {
                                    progress.stepStarted(1);
                                    sp.parse(is, handler);
                                    final DeviceSkin skin = handler.getSkin();
                                    progress.stepFinished();

                                    boolean importSkin = true;
                                    final DeviceSkin[] skinToDelete = new DeviceSkin[] {null};
                                    String skinName = skin.getName();
                                    // The name checks run in order: a standard-skin match under
                                    // either boolean argument rejects the import with a log entry,
                                    // and only a match among custom skins leads to the replace
                                    // question.
                                    if (skinCreatorProvider.standardSkinExists(skinName, false)) {
                                        LOGGER.severe("Cannot import device \"" + skinName + "\" since there is build-in device with the same name");
                                        importSkin = false;
                                    } else if (skinCreatorProvider.standardSkinExists(skinName, true)) {
                                        LOGGER.severe("Cannot import device \"" + skinName + "\" since there is build-in device with the same name in different case");
                                        importSkin = false;
                                    } else if (skinCreatorProvider.customSkinExists(skinName, true)) {
                                        // Ask if user wants to replace the skin
                                        if (replacePreviouslySelected == null) {
                                            // Cancelling the question throws CancelException,
                                            // which ends the import without an error dialog; skins
                                            // already imported from the archive stay.
                                            replacePreviouslySelected = confirmReplace(confirmWindow);
                                            if (replacePreviouslySelected == null) {
                                                throw new CancelException();
                                            }
                                        }
                                        // Choosing Keep leaves importSkin false, so this
                                        // definition is skipped and the existing skin is not
                                        // touched.
                                        importSkin = replacePreviouslySelected;
                                        if (importSkin) {
                                            // The existing custom skin is looked up by the
                                            // imported name.
                                            skinToDelete[0] = skinCreatorProvider.getCustomSkinByName(skinName);
                                        }
                                    }
                                    progress.stepStarted(1);
                                    if (skinToDelete[0] != null) {
                                        // The old skin is deleted before the new one is written; a
                                        // false result aborts the import with SkinDeleteException.
                                        if (skinToDelete[0].delete(skinCreatorProvider, progress)) {
                                            skinCreatorProvider.removeSkin(skinToDelete[0]);
                                            SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    // The old node is looked up from the root on the
                                                    // event thread, and a node that is not found is
                                                    // skipped.
                                                    SkinNode skinNode = ((AbstractSkinNode) treeModel.getRoot()).findSkinNode(skinToDelete[0]);
                                                    if (skinNode != null) {
                                                        treeModel.removeSkinNode(skinNode);
                                                    }
                                                }
                                            });
                                        } else {
                                            throw new SkinDeleteException(skinToDelete[0].getName());
                                        }
                                    }
                                    progress.stepFinished();
                                    progress.stepStarted(1);
                                    if (importSkin) {
                                        // Importing one skin is a task of 100 units: 3 to
                                        // initialize and save, 3 for rollback, 90 for extra
                                        // archive files and 4 for generation.
                                        progress.taskStarted(100);

                                        Throwable thrown = null;

                                        progress.stepStarted(3);
                                        try {
                                            // Generating files
                                            skin.initializeNewSkin(skinCreatorProvider);
                                            skin.save(skinCreatorProvider, progress);
                                        } catch (Throwable t) {
                                            thrown = t;
                                        }
                                        progress.stepFinished();
                                        progress.stepStarted(3);
                                        // A save failure removes the partly written skin, skips
                                        // the remaining work and is rethrown after taskFinished.
                                        if (thrown != null) {
                                            // Try to rollback
                                            try {
                                                skin.delete(skinCreatorProvider, progress);
                                            } catch (Throwable t) {
                                                // Leave it as is
                                            }
                                        }
                                        progress.stepFinished();
                                        progress.stepStarted(90);
                                        if (thrown == null) {
                                            // Extra files are read from the same archive; the skin
                                            // is added to the provider before generation, and its
                                            // tree node is appended to nodesToSelect on the event
                                            // thread.
                                            skin.importAdditionalFiles(skinCreatorProvider, zf, progress);
                                            skinCreatorProvider.addSkin(skin);
                                            SwingUtilities.invokeLater(new Runnable() {
                                                public void run() {
                                                    nodesToSelect.add(treeModel.addSkin(skin));
                                                }
                                            });
                                        }
                                        progress.stepFinished();
                                        progress.stepStarted(4);
                                        if (thrown == null) {
                                            try {
                                                skin.generateSkin(skinCreatorProvider, progress);
                                            } catch (Throwable t) {
                                                thrown = t;
                                            }
                                        }
                                        progress.stepFinished();
                                        progress.taskFinished();
                                        // A failure here ends the whole import, not just this
                                        // entry, because only SAXException is caught per entry.
                                        if (thrown != null) {
                                            throw thrown;
                                        }
                                    }
                                    progress.stepFinished();
                                } catch (SAXException e) {
                                    LOGGER.log(Level.SEVERE, "Cannot import device definition", e);
                                } finally {
                                    // Closes the per-entry task of 3 steps whether the entry was
                                    // imported, skipped or failed.
                                    progress.taskFinished();
                                }
                            } finally {
                                // The entry stream is closed even when parsing or importing fails.
                                if (is != null) {
                                    is.close();
                                }
                            }
                            progress.stepFinished();
                        }
                    } finally {
                        progress.taskFinished();
                    }
                    progress.stepFinished();
                } finally {
                    // The outer task is finished and the archive closed in every case, including a
                    // cancel or a failure.
                    progress.taskFinished();
                    if (zf != null) {
                        zf.close();
                    }
                }
            }
        }, true);

        if (thrown instanceof LockDeviceManagerException) {
            return;
        }
        if (!nodesToSelect.isEmpty()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    selectNodes(nodesToSelect);
                }
            });
        }
        // A user cancel is not reported; a locked old skin is named in its message, and any other
        // error goes to showException.
        if (thrown != null && !(thrown instanceof CancelException)) {
            if (thrown instanceof SkinDeleteException) {
                String skinName = ((SkinDeleteException) thrown).getSkinName();
                LOGGER.severe("Cannot delete device \"" + skinName + "\" since some files are locked");
                JOptionPane.showMessageDialog(ownerWindow,
                        MessageFormat.format(UIUtils.getUIString("Error.ImportSkin.Locked"), skinName),
                        UIUtils.getUIString("Error.Title"), JOptionPane.ERROR_MESSAGE);
            } else {
                LOGGER.log(Level.SEVERE, "Cannot import devices", thrown);
                showException(thrown, "Error.ImportSkin");
            }
        }
    }

    /**
     * Exception thrown to reflect operation cancellation.
     */
    private static class CancelException extends Exception {
    }

    /**
     * Exception returned when the device manager lock cannot be obtained.
     */
    private static class LockDeviceManagerException extends Exception {
    }

    /**
     * Asks if skin should be replaced.
     *
     * @param confirmWindow parent window of the confirmation dialog
     * @return {@code Boolean.TRUE} if skin should be replaced, {@code Boolean.FALSE} if skin should not be replaced
     * and {@code null} in case of cancellation
     */
    private Boolean confirmReplace(Window confirmWindow) {
        JPanel panel = new JPanel(new GridBagLayout());
        // The message is wrapped in HTML so the label can show several lines, and each newline in
        // the localized text becomes a line-break tag.
        String text = "<html><body>" + UIUtils.getUIString("Import.ConfirmOverwrite.Message") + "</body></html>";
        text = text.replace("\n", "<br/>");
        panel.add(new JLabel(text),
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JRadioButton replaceRB = createRadioButton("Import.ConfirmOverwrite.Choice.Replace");
        JRadioButton keepRB = createRadioButton("Import.ConfirmOverwrite.Choice.Keep");
        ButtonGroup bg = new ButtonGroup();
        bg.add(replaceRB);
        bg.add(keepRB);
        // Replace is preselected, and the ButtonGroup keeps exactly one of the two options
        // selected.
        replaceRB.setSelected(true);
        keepRB.setSelected(false);
        panel.add(replaceRB,
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
        panel.add(keepRB,
                new GridBagConstraints(0, 2, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
        int result = JOptionPane.showConfirmDialog(confirmWindow, panel, UIUtils.getUIString("Confirm.Title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // OK returns the Replace button's state, for example FALSE when Keep was chosen; Cancel or
        // closing the dialog returns null.
        return result == JOptionPane.OK_OPTION ? replaceRB.isSelected() : null;
    }

    /**
     * Creates radio button to be added to the options panel
     *
     * @param text action key of the radio button
     */
    private JRadioButton createRadioButton(String text) {
        // The action body is empty: the button's setup comes from initAction with the key, and the
        // caller reads the choice through isSelected.
        final AbstractAction action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            }
        };
        SwingUIUtils.initAction(action, text);
        return new JRadioButton(action);
    }

    /**
     * Creates the skins tree.
     *
     * @param skinCreatorProvider skin creator provider
     */
    private void createSkinsTree(SkinCreatorProvider skinCreatorProvider) {
        // The model is built from the provider, so it shows the skins loaded in the constructor
        // before this call.
        treeModel = new SkinsTreeModel(skinCreatorProvider);
        tree = new JTree(treeModel);
        tree.setShowsRootHandles(true);
        // The root stays hidden while root handles are shown, so runtime nodes appear as top-level
        // rows that can still be collapsed.
        tree.setRootVisible(false);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {
                // All icons are cleared on every render, so rows show text only.
                Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                setOpenIcon(null);
                setClosedIcon(null);
                setLeafIcon(null);
                setIcon(null);
                return c;
            }
        });
        // Discontiguous selection lets Remove and Export act on several skins at once.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        // getRowCount is read again on each pass, so rows revealed by expanding earlier rows are
        // expanded too; for example, two runtimes with three skins each end with all eight rows
        // visible.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Enables or disables actions based on currently selected rows in the tree.
     *
     * @param newAction "New" action
     * @param editAction "Edit" action
     * @param cloneAction "Clone" action
     * @param removeAction "Remove" action
     * @param exportAction "Export" action
     */
    private void updateActions(AbstractAction newAction, AbstractAction editAction, AbstractAction cloneAction,
            AbstractAction removeAction, AbstractAction exportAction) {
        TreePath[] selectedPaths = tree.getSelectionPaths();
        Set<String> selectedRuntimes = new HashSet<String>();
        Set<String> selectedSkinRuntimes = new HashSet<String>();
        Set<String> selectedSkins = new HashSet<String>();
        // Example: selecting runtime R and one of its skins puts a single ID into
        // selectedSkinRuntimes, so New is enabled; Edit and Clone stay disabled because a runtime
        // row is selected, and Remove and Export are enabled by the skin.
        if (selectedPaths != null) {
            // Inspecting selected nodes to determine action masks
            for (int i = 0; i < selectedPaths.length; i++) {
                Object selectedNode = selectedPaths[i].getLastPathComponent();
                // A runtime node adds its ID to both runtime sets, while a skin adds its name and
                // its runtime ID, so skins are counted by distinct name.
                if (selectedNode instanceof RuntimeNode) {
                    String runtimeID = ((RuntimeNode) selectedNode).getRuntime().getID();
                    selectedRuntimes.add(runtimeID);
                    selectedSkinRuntimes.add(runtimeID);
                } else if (selectedNode instanceof SkinNode) {
                    DeviceSkin skin = ((SkinNode) selectedNode).getSkin();
                    selectedSkins.add(skin.getName());
                    selectedSkinRuntimes.add(skin.getRuntimeID());
                }
            }
        }
        // Now we know the state of the selection, it's time to update availability of the actions
        newAction.setEnabled(selectedSkinRuntimes.size() == 1);
        // Edit and Clone need exactly one distinct skin name and no runtime rows; New needs every
        // selected row to resolve to a single runtime ID.
        editAction.setEnabled(selectedRuntimes.isEmpty() && selectedSkins.size() == 1);
        cloneAction.setEnabled(selectedRuntimes.isEmpty() && selectedSkins.size() == 1);
        // Remove and Export need at least one skin; their handlers skip any runtime rows in the
        // same selection.
        removeAction.setEnabled(!selectedSkins.isEmpty());
        exportAction.setEnabled(!selectedSkins.isEmpty());
    }

    /**
     * Exception that is thrown when operation tries to delete specific skin(s) that are locked.
     */
    private static class SkinDeleteException extends Exception {

        /**
         * Name of the skin whose delete returned false; handlers use it in the log and, for Remove
         * and Import, in the error message.
         */
        private String skinName;

        private SkinDeleteException(String skinName) {
            this.skinName = skinName;
        }

        /**
         * Returns the name of the skin that cannot be deleted.
         *
         * @return skin name
         */
        public String getSkinName() {
            return skinName;
        }
    }
}
