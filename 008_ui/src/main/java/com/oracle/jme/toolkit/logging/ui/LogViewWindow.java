/*
 * Shows a log file in a modeless dialog, filtered by the log level chosen in a combo box, with
 * Save, Clear, Close and Help buttons along the bottom. Subclasses supply the resource key, the
 * selectable levels and the log file through three abstract methods. The constructor calls these
 * methods before any subclass constructor body runs, so they must answer without relying on
 * subclass fields. A shared filter action attaches the file to the view with the selected level,
 * and both the combo box and Clear reuse it. Close saves the window bounds into a static map keyed
 * by the resource key, so the next window of the same kind reopens at the same place.
 */
package com.oracle.jme.toolkit.logging.ui;

import com.oracle.jme.toolkit.logging.core.LogFile;
import com.oracle.jme.toolkit.logging.core.LogLevel;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * This class is the base for the toolkit's dialogs that display logs.
 */
public abstract class LogViewWindow extends JDialog {
    /**
     * Resource keys are built as prefix + key + suffix, for example "LOG.VIEW.WINDOW." + "COMMON"
     * + ".BUTTON" + ".SAVE" gives "LOG.VIEW.WINDOW.COMMON.BUTTON.SAVE". The COMMON key holds text
     * shared by all subclasses (button labels, the overwrite prompt, the file filter description);
     * getUIKey() supplies the per-window titles and tips.
     */
    private static final String COMMON_UI_KEY = "COMMON";
    private static final String UI_KEY_PREFIX = "LOG.VIEW.WINDOW.";
    private static final String TITLE_UI_KEY_SUFFIX = ".TITLE";
    private static final String FILTER_UI_KEY_SUFFIX = ".FILTER";
    private static final String LOG_UI_KEY_SUFFIX = ".LOG";
    private static final String A11N_UI_KEY_SUFFIX = ".A11N";
    private static final String BUTTON_UI_KEY_SUFFIX = ".BUTTON";
    private static final String TIP_UI_KEY_SUFFIX = ".TIP";
    private static final String LOG_FILTER_UI_KEY_SUFFIX = ".FILE.FILTER.LOG";
    private static final String CONFIRM_OVERWRITE_UI_KEY_SUFFIX = ".CONFIRM.OVERWRITE";
    private static final String CLEAR_UI_KEY_SUFFIX = ".CLEAR";
    private static final String SAVE_UI_KEY_SUFFIX = ".SAVE";
    private static final String CLOSE_UI_KEY_SUFFIX = ".CLOSE";
    private static final String HELP_UI_KEY_SUFFIX = ".HELP";
    private static final Logger LOGGER = Logger.getLogger(LogViewWindow.class);
    private static final Dimension LOG_VIEW_PREFERRED_SIZE = new Dimension(500, 500);
    /**
     * Static and shared by every instance: written by the close action, read once in the
     * constructor, one entry per UI key.
     */
    private static final Map<String, Rectangle> lastBounds = new HashMap<String, Rectangle>();
    /**
     * Null until the first successful save chooser; setCurrentDirectory(null) then makes the
     * chooser open in its default directory.
     */
    private static File lastSaveFolder;

    /**
     * Creates a new instance of LogViewWindow.
     *
     * @param owner owner window of the dialog
     * @param helpAction action associated with the help button
     */
    public LogViewWindow(final Window owner, final Action helpAction) {
        // Modeless, so the owner stays usable while the log is shown.
        super(owner, Dialog.ModalityType.MODELESS);

        setTitle(ToolkitResources.getString(UI_KEY_PREFIX + getUIKey() + TITLE_UI_KEY_SUFFIX));

        final JPanel panel = new JPanel(new GridBagLayout());

        final JLabel filterLabel = new JLabel(ToolkitResources.getString(UI_KEY_PREFIX + getUIKey() + FILTER_UI_KEY_SUFFIX));

        panel.add(filterLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // Levels are listed from the highest numeric level down, and index 0 (the highest) is
        // selected first.
        final JComboBox filterCombo = new JComboBox(orderedFilterLogLevels());

        filterLabel.setLabelFor(filterCombo);
        filterCombo.setToolTipText(ToolkitResources.getString(UI_KEY_PREFIX + getUIKey() + FILTER_UI_KEY_SUFFIX + TIP_UI_KEY_SUFFIX));
        filterCombo.setSelectedIndex(0);
        filterCombo.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                // LogLevel values are shown by their localized display name rather than
                // toString(); the accessible name then joins the filter label text with getText(),
                // which is that rendered name.
                final Component res = super.getListCellRendererComponent(list, value instanceof LogLevel ? ToolkitResources.getString(((LogLevel) value).getDisplayNameUIKey()) : value, index, isSelected, cellHasFocus);

                res.getAccessibleContext().setAccessibleName(ToolkitResources.getString(UI_KEY_PREFIX + LogViewWindow.this.getUIKey() + FILTER_UI_KEY_SUFFIX + A11N_UI_KEY_SUFFIX) + " " + getText());

                return res;
            }
        });

        panel.add(filterCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        final LogView logView = new LogView();

        logView.getView().getAccessibleContext().setAccessibleName(ToolkitResources.getString(UI_KEY_PREFIX + getUIKey() + LOG_UI_KEY_SUFFIX + A11N_UI_KEY_SUFFIX));
        logView.setToolTipText(ToolkitResources.getString(UI_KEY_PREFIX + getUIKey() + LOG_UI_KEY_SUFFIX + TIP_UI_KEY_SUFFIX));
        logView.setPreferredSize(LOG_VIEW_PREFERRED_SIZE);

        // Re-attaches the log file to the view using the currently selected level; it serves combo
        // changes, the initial fill below and the Clear button.
        final Action filterAction = new AbstractAction() {
            public void actionPerformed(final ActionEvent evt) {
                logView.attachLogFile(getLogFile(), (LogLevel) filterCombo.getSelectedItem());
            }
        };

        filterCombo.addActionListener(filterAction);
        // Called directly with a null event so the view is filled before the dialog is first
        // shown.
        filterAction.actionPerformed(null);
        panel.add(logView, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        final JButton clearButton = createButton(CLEAR_UI_KEY_SUFFIX, getUIKey(), new ActionListener() {
            // Detaches the view before clearing the file and attaches it again afterwards, even
            // when clear() fails, since the IOException is only logged.
            public void actionPerformed(final ActionEvent evt) {
                logView.detachLogFile();

                try {
                    getLogFile().clear();
                } catch (IOException e) {
                    LOGGER.error("Cannot clear log file (" + LogViewWindow.this.getClass().getSimpleName() + ")", e);
                }

                filterAction.actionPerformed(null);
            }
        });
        // Bounds are stored before dispose() so reopening this kind of window restores them; the
        // Close button, Escape and the title-bar close all route through here.
        final AbstractAction closeAction = new AbstractAction() {
            public void actionPerformed(final ActionEvent evt) {
                lastBounds.put(getUIKey(), getBounds());
                logView.detachLogFile();
                dispose();
            }
        };
        final JButton saveButton = createButton(SAVE_UI_KEY_SUFFIX, getUIKey(), new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                saveLogFile((LogLevel) filterCombo.getSelectedItem());
            }
        });
        final JButton closeButton = createButton(CLOSE_UI_KEY_SUFFIX, COMMON_UI_KEY, closeAction);
        // createButton skips a null listener, so a null helpAction gives a Help button that does
        // nothing.
        final JButton helpButton = createButton(HELP_UI_KEY_SUFFIX, COMMON_UI_KEY, helpAction);
        final JRootPane rootPane = getRootPane();
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape and F1 work wherever focus sits in the
        // dialog; each Action object is its own key in the ActionMap.
        final InputMap im = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final ActionMap am = rootPane.getActionMap();

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), closeAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), helpAction);
        am.put(closeAction, closeAction);
        am.put(helpAction, helpAction);
        // saveLogFile casts the glass pane back to BlockedGlassPane, so it must stay installed
        // here.
        rootPane.setGlassPane(new BlockedGlassPane());
        // Runs before layout so all four buttons get one common preferred width.
        adjustButtonsWidths(clearButton, saveButton, closeButton, helpButton);

        final JPanel buttonsPanel = new JPanel(new GridBagLayout());

        // A darker line above a brighter one draws an etched separator over the buttons.
        buttonsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, buttonsPanel.getBackground().darker()), BorderFactory.createMatteBorder(1, 0, 0, 0, buttonsPanel.getBackground().brighter())));
        // The glue column takes all extra width (weightx 1.0), pushing the buttons to the right.
        buttonsPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonsPanel.add(saveButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        buttonsPanel.add(clearButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        buttonsPanel.add(closeButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        buttonsPanel.add(helpButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(buttonsPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
        setContentPane(panel);

        final Rectangle bounds = lastBounds.get(getUIKey());

        // The first window of a kind is packed and placed next to the owner; later ones reuse the
        // stored bounds unchanged.
        if (bounds == null) {
            pack();
            WindowUtils.placeNextTo(this, owner);
        } else {
            setBounds(bounds);
        }

        // The title-bar close does nothing by default and is routed through closeAction, so the
        // bounds are recorded and the view detached.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent evt) {
                closeAction.actionPerformed(null);
            }
        });
    }

    /**
     * Appends the extension only to a file that does not exist and has no dot in its name: "trace"
     * becomes "trace.log", while "trace.txt" or an existing "trace" stay as they are.
     */
    private File getFileWithExtension(final File file, final String extension) {
        return (!file.exists() && file.getName().indexOf('.') < 0) ? new File(file.getAbsolutePath() + '.' + extension) : file;
    }

    private void saveLogFile(final LogLevel level) {
        final JFileChooser chooser = new JFileChooser() {
            // Resolves the name the same way as after the dialog, so the overwrite question
            // concerns the file that will really be written; answering No keeps the chooser open.
            public void approveSelection() {
                final File file = getFileWithExtension(getSelectedFile(), "log");

                if (file.exists() && (JOptionPane.showConfirmDialog(LogViewWindow.this, MessageFormat.format(ToolkitResources.getString(UI_KEY_PREFIX + COMMON_UI_KEY + CONFIRM_OVERWRITE_UI_KEY_SUFFIX), file.getAbsolutePath()), getDialogTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)) {
                    return;
                }

                super.approveSelection();
            }
        };

        chooser.setDialogTitle(ToolkitResources.getString(UI_KEY_PREFIX + getUIKey() + SAVE_UI_KEY_SUFFIX + TITLE_UI_KEY_SUFFIX));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setCurrentDirectory(lastSaveFolder);
        chooser.setAcceptAllFileFilterUsed(true);

        final FileFilter filter = new FileFilter() {
            public String getDescription() {
                return ToolkitResources.getString(UI_KEY_PREFIX + COMMON_UI_KEY + LOG_FILTER_UI_KEY_SUFFIX);
            }

            public boolean accept(final File file) {
                // Directories pass so the user can navigate; files pass only when the path ends in
                // lowercase ".log".
                return (file != null) && (file.isDirectory() || file.getPath().endsWith(".log"));
            }
        };

        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);

        // Cancelling the chooser writes nothing and leaves lastSaveFolder unchanged.
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            final File file = getFileWithExtension(chooser.getSelectedFile(), "log");

            lastSaveFolder = file.getParentFile();

            try {
                FileOutputStream logOutput = null;
                // The pane is activated only after the output stream opens; the finally block
                // deactivates it and closes the stream on every path, and failures are only
                // logged, with no message to the user.
                final BlockedGlassPane glassPane = (BlockedGlassPane) getRootPane().getGlassPane();

                try {
                    logOutput = new FileOutputStream(file);

                    glassPane.activate();
                    // Writes the entries using the level selected when Save was pressed.
                    getLogFile().saveTo(logOutput, level);
                } finally {
                    glassPane.deactivate();

                    if (logOutput != null) {
                        logOutput.close();
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Cannot save log file (" + getClass().getSimpleName() + ")", e);
            }
        }
    }

    /**
     * Two passes: first find the widest preferred width, then give it to every button while
     * keeping each height; widths 70, 85 and 60 all become 85.
     */
    private void adjustButtonsWidths(final JButton... buttons) {
        int maxWidth = -1;

        for (final JButton button : buttons) {
            maxWidth = Math.max(maxWidth, button.getPreferredSize().width);
        }

        for (final JButton button : buttons) {
            button.setPreferredSize(new Dimension(maxWidth, button.getPreferredSize().height));
        }
    }

    /**
     * The label text always comes from the COMMON key, while the tooltip uses uiKey; for Save in a
     * window keyed "X" the tooltip key is "LOG.VIEW.WINDOW.X.BUTTON.SAVE.TIP".
     */
    private JButton createButton(final String buttonKey, final String uiKey, final ActionListener listener) {
        final JButton res = new JButton();

        ToolkitResources.setLocalizedText(res, ToolkitResources.getString(UI_KEY_PREFIX + COMMON_UI_KEY + BUTTON_UI_KEY_SUFFIX + buttonKey));
        res.setToolTipText(ToolkitResources.getString(UI_KEY_PREFIX + uiKey + BUTTON_UI_KEY_SUFFIX + buttonKey + TIP_UI_KEY_SUFFIX));

        if (listener != null) {
            res.addActionListener(listener);
        }

        return res;
    }

    private LogLevel[] orderedFilterLogLevels() {
        final LogLevel[] levels = getFilterLogLevels();
        // Sorts a copy, so the array returned by the subclass keeps its order.
        final LogLevel[] res = Arrays.copyOf(levels, levels.length);

        Arrays.sort(res, new Comparator<LogLevel>() {
            public int compare(final LogLevel first, final LogLevel second) {
                // Descending by getLevel(): levels 1, 3, 2 become 3, 2, 1.
                return (second.getLevel() - first.getLevel());
            }
        });

        return res;
    }

    /**
     * Get the key to be used for resource bundle access.
     *
     * @return the key to be used for resource bundle access
     */
    protected abstract String getUIKey();

    /**
     * Get the log levels to use in the filtering combo box.
     *
     * @return the log levels to use in the filtering combo box
     */
    protected abstract LogLevel[] getFilterLogLevels();

    /**
     * Get the log file wrapped by the instance.
     *
     * @return the log file wrapped by the instance
     */
    protected abstract LogFile getLogFile();

    /**
     * Covers the dialog while a save runs: the empty mouse listeners make it catch mouse events so
     * they do not reach the components beneath, and pressed or released keys are consumed. Turning
     * off focus traversal keys lets Tab arrive as a key event here instead of moving focus.
     */
    private static class BlockedGlassPane extends JComponent implements KeyListener {
        public BlockedGlassPane() {
            setOpaque(false);
            addMouseListener(new MouseAdapter() {
            });
            addMouseMotionListener(new MouseMotionAdapter() {
            });
            addKeyListener(this);
            setFocusTraversalKeysEnabled(false);
        }

        public void keyPressed(final KeyEvent evt) {
            evt.consume();
        }

        public void keyTyped(final KeyEvent evt) {
        }

        public void keyReleased(final KeyEvent evt) {
            evt.consume();
        }

        public void activate() {
            setVisible(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Takes focus so key events reach this pane's key listener rather than the controls
            // underneath.
            requestFocusInWindow();
        }

        public void deactivate() {
            // Resetting the cursor to null makes the pane fall back to its parent's cursor.
            setCursor(null);
            setVisible(false);
        }
    }
}
