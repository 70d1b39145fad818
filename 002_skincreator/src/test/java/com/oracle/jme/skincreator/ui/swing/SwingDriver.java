package com.oracle.jme.skincreator.ui.swing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows from a test thread: finds components, clicks buttons, edits table cells
 * through their editors and waits for windows and states.
 */
final class SwingDriver {

    private static final long TIMEOUT_MILLIS = 30000;

    private SwingDriver() {
    }

    /**
     * Runs the callable on the Swing thread and returns its result. On that thread it is called
     * directly, because invokeAndWait throws there. Elsewhere, its exceptions come back from get()
     * wrapped in an ExecutionException.
     */
    static <T> T onEdt(Callable<T> callable) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return callable.call();
        }
        FutureTask<T> task = new FutureTask<T>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // The condition always runs on the Swing thread and is checked at least once. It is polled
        // every 50 ms and fails the test after 30 seconds.
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * @return a showing window of the type that holds a component of the given type
     */
    static <T extends Window> T window(Class<T> type, Class<? extends Component> content) throws Exception {
        // The match leaves the lambda through this list. waitUntil returns only after an add, so
        // get(0) always has an element.
        List<T> found = new ArrayList<T>();
        waitUntil(type.getSimpleName() + " with " + content.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing() && find(window, content, c -> true) != null) {
                    found.add(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /**
     * Returns the first match in depth-first order, root before children, or null if none passes
     * the test.
     */
    static <T extends Component> T find(Component root, Class<T> type, Predicate<? super T> test) {
        List<T> all = findAll(root, type);
        for (T component : all) {
            if (test.test(component)) {
                return component;
            }
        }
        return null;
    }

    static <T extends Component> List<T> findAll(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }

    /**
     * Clicks the button with the given text; the click runs later on the Swing thread, so a
     * modal dialog it opens does not hold up the test.
     */
    static void click(Component root, String text) throws Exception {
        // Only the lookup waits for the Swing thread. A button with null text never matches, since
        // text.equals(null) is false.
        AbstractButton button = onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
        assertNotNull("button " + text, button);
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * @return the view row whose cell in the column shows the value
     */
    static int row(JTable table, int column, Object value) {
        // Indices are view rows, so sorting or filtering changes them. The first matching row
        // wins.
        for (int row = 0; row < table.getRowCount(); row++) {
            if (value.equals(table.getValueAt(row, column))) {
                return row;
            }
        }
        throw new AssertionError(value + " not in column " + column);
    }

    /**
     * Edits a cell through its editor, as a user does: a text is typed, a choice picked by its
     * text, a check box set.
     *
     * @return true if the editor took the value
     */
    static boolean edit(JTable table, int row, int column, String value) throws Exception {
        return onEdt(() -> {
            table.editCellAt(row, column);
            Component editor = table.getEditorComponent();
            if (editor instanceof JComboBox) {
                JComboBox<?> comboBox = (JComboBox<?>) editor;
                for (int i = 0; i < comboBox.getItemCount(); i++) {
                    // Every item with matching text is selected, so the last one wins. With no
                    // match the selection stays as it was.
                    if (value.equals(comboBox.getItemAt(i).toString())) {
                        comboBox.setSelectedIndex(i);
                    }
                }
            } else if (editor instanceof JCheckBox) {
                ((JCheckBox) editor).setSelected(Boolean.parseBoolean(value));
            } else {
                ((JTextField) editor).setText(value);
            }
            // stopCellEditing commits and returns false when the editor rejects the value. If
            // editing already ended, the value counts as taken.
            return !table.isEditing() || table.getCellEditor().stopCellEditing();
        });
    }
}
