/*
 * Stand-in for the toolkit window that shows a log, part of the host program and not rebuilt
 * here. It does only the host's part: a LogViewWindow over one in-memory LogFile, opened from a
 * small owner window, with the lines typed on standard input ("LEVEL text") appended as they
 * come.
 */
package standin;

import com.oracle.jme.toolkit.logging.core.LogFile;
import com.oracle.jme.toolkit.logging.core.LogLevel;
import com.oracle.jme.toolkit.logging.ui.LogViewWindow;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LogWindowHost extends LogViewWindow {

    private static final String USAGE = "type log lines: LEVEL text, LEVEL one of ERROR, WARNING, INFO, DEBUG";

    /**
     * The one log of this program. It is static because the superclass constructor calls
     * getLogFile() before the fields of a subclass are set; every window opened shows it.
     */
    private static final LogFile LOG_FILE = new LogFile();

    public LogWindowHost(final Window owner, final Action helpAction) {
        super(owner, helpAction);
    }

    @Override
    protected String getUIKey() {
        return "TOOLKIT";
    }

    @Override
    protected LogLevel[] getFilterLogLevels() {
        return LogLevel.values();
    }

    @Override
    protected LogFile getLogFile() {
        return LOG_FILE;
    }

    /**
     * Appends one typed line, "LEVEL text", to the log.
     *
     * @return false if the line does not start with a level
     */
    public static boolean append(final String line) {
        final String[] words = line.split("\\s+", 2);
        try {
            LOG_FILE.append(LogLevel.valueOf(words[0].toUpperCase()), words.length > 1 ? words[1] : "");
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        final LogWindowHost[] window = new LogWindowHost[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                final JFrame owner = new JFrame("Log window stand-in");
                final Action helpAction = new AbstractAction() {
                    public void actionPerformed(final ActionEvent evt) {
                        JOptionPane.showMessageDialog(window[0], USAGE);
                    }
                };
                final JButton showLog = new JButton(new AbstractAction("Show Log") {
                    public void actionPerformed(final ActionEvent evt) {
                        // A closed log window is disposed and detached from the log, so a new
                        // one is opened in its place.
                        if (window[0] == null || !window[0].isDisplayable()) {
                            window[0] = new LogWindowHost(owner, helpAction);
                        }
                        window[0].setVisible(true);
                    }
                });
                owner.setLayout(new FlowLayout());
                owner.add(showLog);
                owner.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                owner.pack();
                owner.setVisible(true);
                showLog.doClick();
            }
        });
        System.out.println(USAGE);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty() && !append(line.trim())) {
                System.out.println(USAGE);
            }
        }
    }
}
