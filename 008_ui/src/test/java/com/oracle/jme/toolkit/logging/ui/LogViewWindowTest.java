/*
 * Drives the log window end to end: each test opens it on the Swing thread, appends lines from the
 * test thread through LogWindowHost.append, then reads back the view's document, its colours, the
 * filter combo box, and the Save and Clear buttons. Helpers either wait for a result from the
 * Swing thread or queue a click without waiting. Results that show up later are polled for. The
 * log is cleared both before and after each test, so every test starts from an empty log.
 */
package com.oracle.jme.toolkit.logging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.jme.toolkit.logging.core.LogLevel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.LogWindowHost;

/**
 * Drives the log window as the host opens it: a LogWindowHost over the host's log, with lines
 * appended from another thread.
 */
public class LogViewWindowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LogWindowHost window;

    /**
     * Runs the callable on the Swing thread and waits; an exception it throws comes back from
     * task.get wrapped in an ExecutionException.
     */
    private static <T> T onSwingThread(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<T>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /**
     * Depth-first search that returns the first match in component order. A text filter casts the
     * match to AbstractButton, so pass null for any other type.
     */
    private static <T extends Component> T find(Component root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Document document() throws Exception {
        return onSwingThread(new Callable<Document>() {
            public Document call() {
                return find(window, LogView.class, null).getView().getDocument();
            }
        });
    }

    private String shownText() throws Exception {
        return onSwingThread(new Callable<String>() {
            public String call() throws Exception {
                Document document = find(window, LogView.class, null).getView().getDocument();
                return document.getText(0, document.getLength());
            }
        });
    }

    /** Appends are shown in batches every 700 ms, so the view is polled. */
    private void assertShows(String expected) throws Exception {
        // Up to 50 tries 100 ms apart, about five seconds; the final assertEquals then reports any
        // mismatch.
        for (int i = 0; i < 50 && !expected.equals(shownText()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, shownText());
    }

    private void click(final String button) throws Exception {
        // The click is queued rather than waited for, so the test thread is not held while its
        // handler runs; the save test relies on this to find the dialog the click opens.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                find(window, AbstractButton.class, button).doClick();
            }
        });
    }

    private void selectFilter(final LogLevel level) throws Exception {
        onSwingThread(new Callable<Void>() {
            public Void call() {
                // The combo box's items are LogLevel values; the first JComboBox found is taken to
                // be the filter.
                find(window, JComboBox.class, null).setSelectedItem(level);
                return null;
            }
        });
    }

    private static void append(String... lines) {
        for (String line : lines) {
            // Each line is a level name followed by its text; the view shows only the text, so
            // "INFO alpha" appears as "alpha".
            assertTrue(LogWindowHost.append(line));
        }
    }

    @Before
    public void openWindow() throws Exception {
        window = onSwingThread(new Callable<LogWindowHost>() {
            public LogWindowHost call() throws Exception {
                LogWindowHost result = new LogWindowHost(null, null);
                ((LogViewWindow) result).getLogFile().clear();
                result.setVisible(true);
                return result;
            }
        });
    }

    @After
    public void closeWindow() throws Exception {
        // The close click is queued first, and the Swing thread handles events in order, so the
        // clear below runs after it.
        click("Close");
        onSwingThread(new Callable<Void>() {
            public Void call() throws Exception {
                ((LogViewWindow) window).getLogFile().clear();
                return null;
            }
        });
    }

    @Test
    public void linesShowInTheirLevelsColourAndLaterLinesAppear() throws Exception {
        append("INFO alpha", "DEBUG beta", "ERROR gamma");
        assertShows("alpha\nbeta\ngamma");
        StyledDocument document = (StyledDocument) document();
        int offset = 0;
        for (String line : new String[] {"INFO alpha", "DEBUG beta", "ERROR gamma"}) {
            String[] words = line.split(" ");
            // The colour key's value is parsed as a hex RGB number.
            Color expected = new Color(Integer.parseInt(ToolkitResources.getString(
                    LogLevel.valueOf(words[0]).getRGBColorUIKey()), 16));
            assertEquals(line, expected, StyleConstants.getForeground(document.getCharacterElement(offset).getAttributes()));
            // Moves to the next line's first character: "alpha" plus "\n" gives 6, then "beta"
            // plus "\n" gives 11.
            offset += words[1].length() + 1;
        }
        append("WARNING delta");
        assertShows("alpha\nbeta\ngamma\ndelta");
    }

    @Test
    public void theFilterShowsOnlyTheLinesItsLevelLetsThrough() throws Exception {
        append("INFO alpha", "DEBUG beta", "ERROR gamma");
        selectFilter(LogLevel.WARNING);
        // WARNING (2) lets through only the ERROR (1) line.
        assertShows("gamma");
        final AtomicInteger linesInserted = new AtomicInteger();
        document().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // Each shown line adds one child, a paragraph element, under the root, so this
                // counts the lines inserted.
                linesInserted.addAndGet(e.getChange(e.getDocument().getDefaultRootElement()).getChildrenAdded().length);
            }
            public void removeUpdate(DocumentEvent e) {
            }
            public void changedUpdate(DocumentEvent e) {
            }
        });
        // At WARNING the DEBUG and INFO lines stay hidden, leaving delta and zeta.
        append("DEBUG hidden", "WARNING delta", "INFO hidden", "ERROR zeta");
        assertShows("gamma\ndelta\nzeta");
        // The listener's count may lag behind the text check, so it is polled as well.
        for (int i = 0; i < 50 && linesInserted.get() < 2; i++) {
            Thread.sleep(100);
        }
        // Only the two lines shown are reported as inserted.
        assertEquals(2, linesInserted.get());
        assertEquals(3, document().getDefaultRootElement().getElementCount());
        selectFilter(LogLevel.DEBUG);
        // Switching to DEBUG brings back every line, in append order, including those that were
        // hidden before.
        assertShows("alpha\nbeta\ngamma\nhidden\ndelta\nhidden\nzeta");
    }

    @Test
    public void saveWritesTheShownLinesToALogFile() throws Exception {
        append("INFO alpha", "ERROR gamma");
        selectFilter(LogLevel.ERROR);
        click("Save...");
        JFileChooser chooser = null;
        // The file chooser is found by scanning every showing window, polled for about five
        // seconds.
        for (int i = 0; i < 50 && chooser == null; i++) {
            Thread.sleep(100);
            for (Window shown : Window.getWindows()) {
                if (shown.isShowing() && chooser == null) {
                    chooser = find(shown, JFileChooser.class, null);
                }
            }
        }
        final JFileChooser saveDialog = chooser;
        // The name has no extension; the test expects the file to be written as "saved.log".
        final File chosen = new File(folder.getRoot(), "saved");
        onSwingThread(new Callable<Void>() {
            public Void call() {
                saveDialog.setSelectedFile(chosen);
                saveDialog.approveSelection();
                return null;
            }
        });
        File saved = new File(folder.getRoot(), "saved.log");
        // Waits until the file has content, because the save happens after the dialog closes.
        for (int i = 0; i < 50 && saved.length() == 0; i++) {
            Thread.sleep(100);
        }
        // Only the line the ERROR filter lets through is written, ended by the platform line
        // separator and encoded in UTF-8.
        assertEquals("gamma" + System.lineSeparator(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void clearEmptiesTheLogAndTheView() throws Exception {
        append("INFO alpha", "ERROR gamma");
        assertShows("alpha\ngamma");
        click("Clear");
        assertShows("");
        // DEBUG lets through every level, so zero lines here means the log itself is empty, not
        // just the view.
        assertEquals(0, ((LogViewWindow) window).getLogFile().getLogCounters(LogLevel.DEBUG).getNumberOfLines());
        append("WARNING delta");
        // Lines appended after Clear show in the view again.
        assertShows("delta");
    }
}
