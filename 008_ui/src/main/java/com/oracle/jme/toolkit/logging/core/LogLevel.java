package com.oracle.jme.toolkit.logging.core;

/**
 * The level of a log line, and the filter level of a view: a filter level lets through the lines
 * whose level number is not above its own, so the highest level shows every line.
 */
public enum LogLevel {
    /**
     * Numbers grow with detail: ERROR lets through only errors, DEBUG every line.
     */
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4);

    private static final String UI_KEY_PREFIX = "LOG.VIEW.LEVEL.";

    private final int level;

    private LogLevel(final int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * @param level a level number, as a line's {@link LogStatistics.LineInfo#getLevel()} gives it
     * @return the log level with that number, or null if there is none
     */
    public LogLevel derive(final int level) {
        for (final LogLevel logLevel : values()) {
            if (logLevel.level == level) {
                return logLevel;
            }
        }
        return null;
    }

    /**
     * @return true if this filter level lets through lines of the given level
     */
    public boolean includes(final LogLevel lineLevel) {
        // For example, WARNING (2) lets through ERROR (1) but not INFO (3).
        return lineLevel.level <= level;
    }

    public String getDisplayNameUIKey() {
        return UI_KEY_PREFIX + name();
    }

    /**
     * @return the key of the colour the level's lines are shown in, as an RGB value in hex
     */
    public String getRGBColorUIKey() {
        // For example, "LOG.VIEW.LEVEL.ERROR.COLOR"; the tests parse its value in base 16.
        return UI_KEY_PREFIX + name() + ".COLOR";
    }
}
