/*
 * Shows a task's progress in a non-resizable dialog that the user cannot close. Each progress
 * callback is passed to an inner PercentBasedTaskProgressListener, and then updateContents reads
 * its percent and finished state. The percent is compared with the cached currentPercent, and a
 * change is applied to the bar on the event dispatch thread. The dialog disposes itself once the
 * inner listener reports the task finished. reset swaps in a fresh inner listener so the dialog
 * can be used for another task.
 */
package com.oracle.jme.skincreator.ui.swing.progress;

import com.oracle.jme.skincreator.progress.ITaskProgressListener;
import com.oracle.jme.skincreator.progress.PercentBasedTaskProgressListener;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Modal progress dialog window. 
 */
@SuppressWarnings("serial")
public class ProgressDialog extends JDialog implements ITaskProgressListener {

    /**
     * Progress bar shown in the dialog window.
     */
    private JProgressBar progressBar;

    /**
     * Caches the current percent to validate the event. 
     */
    private int[] currentPercent = new int[] {Integer.MIN_VALUE};

    /**
     * Delegate to handle the events. 
     */
    private PercentBasedTaskProgressListener innerListener;
    
    /**
     * Constructor
     * @param   parentWindow    The parent window.
     * @throws HeadlessException if the environment is headless
     */
    public ProgressDialog(Window parentWindow) throws HeadlessException {
        // DOCUMENT_MODAL blocks input to the parent's document windows while the dialog is
        // visible.
        super(parentWindow, Dialog.ModalityType.DOCUMENT_MODAL);
        innerListener = new PercentBasedTaskProgressListener();
        init(parentWindow);
    }

    /**
     * Initializes the dialog window. 
     */
    private void init(Window parentWindow) {
        setTitle(UIUtils.getUIString("Progress.Title"));
        
        getContentPane().setLayout(new GridBagLayout());
        
        // Orientation 0 is horizontal, and the range of 0 to 100 matches the percent values passed
        // to setValue.
        progressBar = new JProgressBar(0, 0, 100);
        progressBar.setString(UIUtils.getUIString("Progress.Message"));
        progressBar.setStringPainted(true);
        getContentPane().add(progressBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        
        pack();
        // pack supplies the height; the width is then fixed at 450 pixels.
        setSize(450, getPreferredSize().height);
        setLocationRelativeTo(parentWindow);
        setResizable(false);
        // Closing the window does nothing, so the dispose in updateContents is the only way the
        // dialog closes.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }
    
    /**
     * Updates the dialog contents (dispatching in the GUI thread and closing the dialog when the progress
     * listener notifies the task has finished). 
     */
    private void updateContents() {
        synchronized (innerListener) {
            final int newPercent = innerListener.getPercent();
            boolean change = false;
            synchronized (currentPercent) {
                // The finished flag forces an update even when the percent is unchanged. For
                // example, if the last step already gave 100 and taskFinished keeps 100, the
                // runnable still runs and disposes the dialog. The MIN_VALUE start makes the first
                // update always count as a change.
                change = (currentPercent[0] != newPercent || innerListener.isFinished());
                currentPercent[0] = newPercent;
            }
            if (change) {
                // dispatch in the GUI thread
                Runnable doSetValue = new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setValue(newPercent);
                        if (innerListener.isFinished()) {
                            dispose();
                        }
                    }
                };
                
                // On the dispatch thread the update runs at once; from any other thread it is
                // queued.
                if (EventQueue.isDispatchThread()) {
                    doSetValue.run();
                } else {
                    SwingUtilities.invokeLater(doSetValue);
                }
            }
        }
    }
    
    @Override
    public void taskStarted(long numSteps) {
        innerListener.taskStarted(numSteps);
        updateContents();
    }

    @Override
    public void stepStarted(long stepNumber) {
        innerListener.stepStarted(stepNumber);
        updateContents();
    }
    
    @Override
    public void stepFinished() {
        innerListener.stepFinished();
        updateContents();
    }


    @Override
    public void taskFinished() {
        innerListener.taskFinished();
        updateContents();
    }

    public void reset() {
        // Later callbacks go to this new listener.
        innerListener = new PercentBasedTaskProgressListener();
        progressBar.setValue(progressBar.getMinimum());
    }
}
