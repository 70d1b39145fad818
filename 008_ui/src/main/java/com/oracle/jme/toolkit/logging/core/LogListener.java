package com.oracle.jme.toolkit.logging.core;

/**
 * Told of each line appended to a log file, on the appending thread.
 */
public interface LogListener {
    /**
     * Runs while the appending thread holds the log file's monitor but not its read-write lock.
     */
    void lineAppended(LogAppendEvent event);
}
