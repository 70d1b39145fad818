package com.oracle.jme.toolkit.logging.core;

import java.util.Map;

/**
 * A line appended to a log file: its level, and the log's counters right after it was appended.
 */
public class LogAppendEvent implements LogCountersAccessor {
    private final LogLevel logLevel;
    private final Map<LogLevel, LogCounters> counters;

    /**
     * The map is kept as given; LogFile builds a new one for each append, so it does not change
     * after the event is made.
     */
    LogAppendEvent(final LogLevel logLevel, final Map<LogLevel, LogCounters> counters) {
        this.logLevel = logLevel;
        this.counters = counters;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Returns the event itself, so the counters are those right after this line, not the log's
     * current ones.
     */
    public LogCountersAccessor getLogCountersAccessor() {
        return this;
    }

    public LogCounters getLogCounters(final LogLevel filterLevel) {
        return counters.get(filterLevel);
    }
}
