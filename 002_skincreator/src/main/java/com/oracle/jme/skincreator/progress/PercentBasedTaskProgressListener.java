package com.oracle.jme.skincreator.progress;

import java.util.ArrayList;

/**
 * This class implements interface {@link ITaskProgressListener}
 * and supports absolute progress value in percents from 0 to 100
 * and it's information storages between 0 and 100.
 */
public class PercentBasedTaskProgressListener implements ITaskProgressListener {

    /**
     * Stack of nested tasks; the top entry is the one steps are applied to.
     */
    private ArrayList<ProgressStorage> taskStack;//taskStorage - the percent % range of all current task
    private ProgressStorage currentProgressStorage = null;//current step progress storage and it's percent % range
    private int start; //start of the progress in percents
    private int finish;//finish of the progress in percents
    private boolean started = false;

    /**
     * Default constructor, which initializes start and finish progress values with 0 and 100 respectively.
     */
    public PercentBasedTaskProgressListener() {
        this(0, 100);
    }

    /**
     * Constructor, which initializes start and finish progress values.
     *
     * @param start start value of the progress in percents
     * @param finish finish value of the progress in percents
     */
    public PercentBasedTaskProgressListener(int start, int finish) {
        this.taskStack = new ArrayList<ProgressStorage>();
        this.start = start;
        this.finish = finish;
    }

    /**
     * Called when new task processing starts.
     * <p/>
     * <p>{@link this#stepStarted(long)} nad {@link this#stepFinished()} methods
     * are called only while task is running. In other words
     * {@link this#stepStarted(long)} is called after
     * {@link ITaskProgressListener#taskStarted(long)} method but before
     * {@link ITaskProgressListener#taskFinished()}.
     *
     * @param taskLength approximate length of all task to adjust displayed progress
     */
    public void taskStarted(long taskLength) {
        // A nested task takes over the percent range of its parent's current step, from getCurrent
        // to getNext. A top-level task takes the whole start to finish range.
        double currentTaskStorageStart;
        double currentTaskStorageFinish;

        if (currentProgressStorage != null) {
            currentTaskStorageStart = currentProgressStorage.getCurrent();
            currentTaskStorageFinish = currentProgressStorage.getNext();
        } else {
            currentTaskStorageStart = start;
            currentTaskStorageFinish = finish;
        }

        currentProgressStorage = new ProgressStorage(currentTaskStorageStart, currentTaskStorageFinish, taskLength);
        taskStack.add(currentProgressStorage);

        started = true;
    }

    /**
     * Called when some new step in current task started. Here should go:
     * creation of progress bar for current sub-task, set it's maximum value,
     * display it's name, etc.
     *
     * @param stepLength approximate length of this (current) step to adjust displayed progress.
     */
    public void stepStarted(long stepLength) {
        currentProgressStorage.stepStarted(stepLength);
    }

    /**
     * Called when current step finished and relative to the step UI components
     * could be hidden.
     */
    public void stepFinished() {
        currentProgressStorage.stepFinished();
    }

    /**
     * Called when task finished and relative to the task UI components could
     * be hidden.
     */
    public void taskFinished() {
        if (currentProgressStorage != null) {
            taskStack.remove(taskStack.size() - 1);
        }
        if (taskStack.size() > 0) {
            currentProgressStorage = taskStack.get(taskStack.size() - 1);
            currentProgressStorage.stepFinished();
        } else {
            currentProgressStorage = null;
        }
    }

    /**
     * Returns current progress in percents
     *
     * @return current progress in percents
     */
    public int getPercent() {
        if (currentProgressStorage != null) {
            return (int) currentProgressStorage.getCurrent();
        }
        return isFinished() ? finish : start;
    }

    /**
     * Checks whether task processing is finished. I.e. whether task was started
     * and there is no task with {@link ProgressStorage} external representation.
     *
     * @return true if task already finished
     */
    public boolean isFinished() {
        return started && currentProgressStorage == null;
    }

    /**
     * Inner class, which helps doing such nice things as hierarchical tracking of the
     * processes.
     */
    private class ProgressStorage {
        private double start;
        private double finish;
        private long length;
        private long currentValue;
        private long nextValue;

        /**
         * Constructor, which initializes new progress object
         *
         * @param start    start of the progress
         * @param finish   end value of the progress, must be greater or equal to start
         * @param length   current step length
         */
        public ProgressStorage(double start, double finish, long length) {
            this.start = start;
            this.finish = finish;
            this.length = length;
            this.currentValue = 0;
            this.nextValue = 0;
        }

        /**
         * Called when step started
         *
         * @param step step length
         */
        public void stepStarted(long step) {
            // If the step would pass length, the counter restarts at the step size instead. For
            // example, with length 10, current 8 and step 5, next becomes 5, not 13.
            nextValue = currentValue + step;
            if (nextValue > length) {
                nextValue = step;
            }
        }

        /**
         * Called when step finished
         */
        public void stepFinished() {
            currentValue = nextValue;
        }

        /**
         * Returns current progress
         *
         * @return current progress
         */
        public double getCurrent() {
            return start + (finish - start) * currentValue / (length != 0 ? length : length + 1);
        }

        /**
         * Return next value of the progress
         *
         * @return next value of the progress
         */
        public double getNext() {
            return start + (finish - start) * nextValue / (length != 0 ? length : length + 1);
        }
    }

}
