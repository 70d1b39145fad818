package com.oracle.jme.toolkit.logging.core;

/**
 * Gives the counters of a log at a filter level.
 */
public interface LogCountersAccessor {
    /**
     * A log file gives current counters; an append event gives those right after its line.
     */
    LogCounters getLogCounters(LogLevel filterLevel);
}
