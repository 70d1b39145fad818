/*
 * Exercises LogFile through its public methods: the view text that getText builds, offset-to-line
 * lookups, per-line info, clearing, and the events listeners receive. The text helper rebuilds a
 * level's whole view from its counters, so assertions can compare against literal strings joined
 * by "\n".
 */
package com.oracle.jme.toolkit.logging.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LogFileTest {

    private static String text(LogFile log, LogLevel level) throws Exception {
        LogCounters counters = log.getLogCounters(level);
        // Characters plus one separator between each pair of lines: at DEBUG after three appends
        // this is 2+3+4 = 9 characters and 3 lines, so 9 + 2 = 11; an empty log gives 0.
        int length = counters.getNumberOfCharacters() + Math.max(0, counters.getNumberOfLines() - 1);
        // The last line argument is the index numberOfLines - 1, which is -1 on an empty log, and
        // getText then returns nothing.
        return log.getText(0, length, counters.getNumberOfLines() - 1, level).toString();
    }

    @Test
    public void offsetsLineNumbersAndLineInfoAgreeAtTwoFilterLevels() throws Exception {
        LogFile log = new LogFile();
        assertEquals("", text(log, LogLevel.DEBUG));
        // An empty log has no line even at offset 0.
        assertEquals(-1, log.getLineNumber(0, LogLevel.DEBUG));

        log.append(LogLevel.INFO, "ab");
        log.append(LogLevel.DEBUG, "cde");
        log.append(LogLevel.ERROR, "fghi");

        assertEquals("ab\ncde\nfghi", text(log, LogLevel.DEBUG));
        // INFO (3) lets through the ERROR (1) and INFO (3) lines and drops the DEBUG (4) line.
        assertEquals("ab\nfghi", text(log, LogLevel.INFO));
        // The last line argument is an index: the text stops after that line, without a separator.
        assertEquals("cde", log.getText(3, 10, 1, LogLevel.DEBUG).toString());
        // Offset 1 of "ab\ncde\nfghi" is 'b', and three characters run across the separator.
        assertEquals("b\nc", log.getText(1, 3, 2, LogLevel.DEBUG).toString());
        assertEquals("", log.getText(3, 3, 0, LogLevel.DEBUG).toString());

        // The separator belongs to the line before it; the last line owns the end of the text.
        assertEquals(0, log.getLineNumber(2, LogLevel.DEBUG));
        assertEquals(1, log.getLineNumber(3, LogLevel.DEBUG));
        // The DEBUG text is 11 characters long, so offset 11 is its end.
        assertEquals(2, log.getLineNumber(11, LogLevel.DEBUG));
        assertTrue(log.getLineNumber(12, LogLevel.DEBUG) < 0);
        // In "ab\nfghi", offset 3 starts "fghi", 7 is the end, and 8 is past it.
        assertEquals(1, log.getLineNumber(3, LogLevel.INFO));
        assertEquals(1, log.getLineNumber(7, LogLevel.INFO));
        assertTrue(log.getLineNumber(8, LogLevel.INFO) < 0);

        LogStatistics.LineInfo last = log.getLineInfo(1, LogLevel.INFO);
        // The offset leaves separators out: only "ab" comes before "fghi".
        assertEquals(2, last.getCharOffset());
        assertEquals(4, last.getLength());
        assertEquals(LogLevel.ERROR, LogLevel.INFO.derive(last.getLevel()));
        assertEquals(LogLevel.DEBUG, LogLevel.INFO.derive(log.getLineInfo(1, LogLevel.DEBUG).getLevel()));

        log.clear();
        assertEquals(0, log.getLogCounters(LogLevel.DEBUG).getNumberOfLines());
        assertEquals("", text(log, LogLevel.DEBUG));
    }

    @Test
    public void listenersGetCountersThatIncludeTheLine() {
        LogFile log = new LogFile();
        final List<String> told = new ArrayList<String>();
        log.addLogListener(new LogListener() {
            public void lineAppended(LogAppendEvent event) {
                LogCounters counters = event.getLogCountersAccessor().getLogCounters(LogLevel.WARNING);
                told.add(event.getLogLevel() + " " + counters.getNumberOfLines() + " " + counters.getNumberOfCharacters());
            }
        });
        log.append(LogLevel.ERROR, "abc");
        log.append(LogLevel.INFO, "de");
        // The WARNING counters skip the INFO line, so they stay at 1 line and 3 characters, yet
        // the listener is told of both appends.
        assertEquals("[ERROR 1 3, INFO 1 3]", told.toString());
    }
}
