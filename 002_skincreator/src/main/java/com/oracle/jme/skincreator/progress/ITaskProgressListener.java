package com.oracle.jme.skincreator.progress;

/**
 * This interface allows to notify obervers about some process
 * progress and visualize it on the some sort of progress bar or
 * similar component.
 */
public interface ITaskProgressListener {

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
    public void taskStarted(long taskLength);

    /**
     * Called when some new step in current task started. Here should go:
     * creation of progress bar for current sub-task, set it's maximum value,
     * display it's name, etc.
     *
     * @param stepLength approximate length of this (current) step to adjust displayed progress.
     */
    public void stepStarted(long stepLength);

    /**
     * Called when current step finished and relative to the step UI components
     * could be hidden.
     */
    public void stepFinished();

    /**
     * Called when task finished and relative to the task UI components could
     * be hidden.
     */
    public void taskFinished();

}
