package com.oracle.jme.skincreator.progress;

/**
 * This class provides possibility of task progress tracking when
 * task doesn't have it's progress exactly calculated (or it's cals
 * is not available). It just gradually and exponentially increases
 * progress until finishes.
 */
public abstract class ExponentialProgressTask {

    /**
     * Delay between simulated progress updates, in milliseconds.
     */
    private static final long UPDATE_TIMEOUT = 1 * 1000;

    /**
     * Runs task for exponential progress listener
     *
     * @param progressListener listener which waits for task finish
     * @param runnable task itself
     */
    public static void runExponentialProgressTask(final ITaskProgressListener progressListener, Runnable runnable) {
        progressListener.taskStarted(1l << 28);
        long currentProgress = 1l << 24;
        progressListener.stepStarted(currentProgress);

        final long startProgress = currentProgress;

        // The update thread only ever calls stepFinished before stepStarted, so each pair closes
        // the step opened earlier.
        final Thread updateThread = new Thread("Progress Update Thread") {
            private long progress = 0;
            private long currentStep = startProgress;

            public void run() {
                while (!interrupted()) {
                    progressListener.stepFinished();
                    progress += 1;
                    if (progress >= 8) {
                        progress = 0;
                        currentStep /= 2;
                    }
                    progressListener.stepStarted(currentStep);
                    try {
                        sleep(UPDATE_TIMEOUT);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        updateThread.start();

        // Blocks until the task returns. If it throws, the update thread is stopped but
        // taskFinished is not called.
        try {
            runnable.run();
        } finally {
            updateThread.interrupt();//we should stop the thread while runnable is finished
            // Its last step calls come before the ones below.
            try {
                updateThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Closes the last step opened by the update thread, then closes the task.
        progressListener.stepFinished();
        progressListener.taskFinished();
    }

}
