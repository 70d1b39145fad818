package com.oracle.jme.skincreator.progress;

/**
 * This class is a proxy above real ITaskProgressListener which guaranties that not
 * null values of progressListener will be proccessed (i.e. call real ITaskProgressListener
 * methods are called if real ITaskProgressListener is set).
 */
public class SafeTaskProgressListenerProxy implements ITaskProgressListener {

    private ITaskProgressListener realListener;

    public SafeTaskProgressListenerProxy(ITaskProgressListener realListener) {
        this.realListener = realListener;
    }

    /**
     * Called when new task processing starts.
     *
     * {@link this#stepStarted(long)} nad {@link this#stepFinished()} methods
     * are called only while task is running. In other words
     * {@link this#stepStarted(long)} is called after
     * {@link ITaskProgressListener#taskStarted(long)} method but before
     * {@link ITaskProgressListener#taskFinished()}.
     *
     * @param taskLength approximate length of all task to adjust displayed progress
     */
    public void taskStarted(long taskLength) {
        if (realListener != null) {
            realListener.taskStarted(taskLength);
        }
    }

    /**
     * Called when some new step in current task started. Here should go:
     * creation of progress bar for current sub-task, set it's maximum value,
     * display it's name, etc.
     *
     * @param stepLength approximate length of this (current) step to adjust displayed progress.
     */
    public void stepStarted(long stepLength) {
        if (realListener != null) {
            realListener.stepStarted(stepLength);
        }
    }

    /**
     * Called when current step finished and relative to the step UI components
     * could be hidden.
     */
    public void stepFinished() {
        if (realListener != null) {
            realListener.stepFinished();
        }
    }

    /**
     * Called when task finished and relative to the task UI components could
     * be hidden.
     */
    public void taskFinished() {
        if (realListener != null) {
            realListener.taskFinished();
        }
    }
}
