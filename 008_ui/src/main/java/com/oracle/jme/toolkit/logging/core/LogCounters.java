package com.oracle.jme.toolkit.logging.core;

/**
 * How many lines of a log a filter level lets through, and how many characters they hold, line
 * separators not counted.
 */
public class LogCounters {
    private final int numberOfLines;
    private final int numberOfCharacters;

    /**
     * Fields are final, so a counters object never changes; each read of a log makes a new one.
     */
    public LogCounters(final int numberOfLines, final int numberOfCharacters) {
        this.numberOfLines = numberOfLines;
        this.numberOfCharacters = numberOfCharacters;
    }

    public int getNumberOfLines() {
        return numberOfLines;
    }

    public int getNumberOfCharacters() {
        return numberOfCharacters;
    }
}
