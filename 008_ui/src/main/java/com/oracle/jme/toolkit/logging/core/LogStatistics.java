package com.oracle.jme.toolkit.logging.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a log that one filter level lets through. They make up a text in which they follow
 * each other joined by a separator; each line owns the separator after it.
 */
public class LogStatistics {

    /**
     * Where a line starts among the characters of the lines before it, separators not counted,
     * how long it is and its level number.
     */
    public static class LineInfo {
        /**
         * Counts only the characters of earlier lines; getStart adds the separators.
         */
        private final int charOffset;
        private final int length;
        private final int level;

        LineInfo(final int charOffset, final int length, final int level) {
            this.charOffset = charOffset;
            this.length = length;
            this.level = level;
        }

        public int getCharOffset() {
            return charOffset;
        }

        public int getLength() {
            return length;
        }

        public int getLevel() {
            return level;
        }
    }

    private final List<String> lines = new ArrayList<String>();
    private final List<LineInfo> lineInfos = new ArrayList<LineInfo>();
    private int numberOfCharacters;

    void add(final String line, final int level) {
        lines.add(line);
        // The offset is the character total before this line is added.
        lineInfos.add(new LineInfo(numberOfCharacters, line.length(), level));
        numberOfCharacters += line.length();
    }

    void clear() {
        lines.clear();
        lineInfos.clear();
        numberOfCharacters = 0;
    }

    List<String> getLines() {
        // The live list is returned, not a copy; LogFile reads it under its read lock.
        return lines;
    }

    LogCounters getCounters() {
        return new LogCounters(lines.size(), numberOfCharacters);
    }

    LineInfo getLineInfo(final int index) {
        return lineInfos.get(index);
    }

    private int getStart(final int index, final int separatorLength) {
        return lineInfos.get(index).getCharOffset() + index * separatorLength;
    }

    /**
     * @return the index of the line that owns the offset of the text, or a negative number if the
     *         offset is outside the text; the last line also owns the offset at the end
     */
    int getLineNumber(final int offset, final int separatorLength) {
        int low = 0;
        int high = lines.size() - 1;
        // An empty list or a negative offset gives -1.
        if (high < 0 || offset < 0) {
            return -1;
        }
        while (low < high) {
            // This finds the last line whose start is not above the offset. Rounding the middle up
            // makes low = middle always move, so the loop ends. Offsets on a separator belong to
            // the line before it.
            final int middle = (low + high + 1) / 2;
            if (getStart(middle, separatorLength) <= offset) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        // Only the last line can be passed: an offset equal to its end is kept, anything beyond
        // gives -1.
        final boolean pastTheEnd = low == lines.size() - 1
                && offset > getStart(low, separatorLength) + lineInfos.get(low).getLength();
        return pastTheEnd ? -1 : low;
    }

    /**
     * @return the characters [offset, offset + length) of the text made of the lines up to
     *         lastLine; fewer where that text ends first
     */
    StringBuffer getText(final int offset, final int length, final int lastLine, final String separator) {
        final StringBuffer text = new StringBuffer();
        // lastLine is clipped to the last line; with no lines both are -1 and the next check
        // returns empty.
        final int last = Math.min(lastLine, lines.size() - 1);
        final int first = getLineNumber(offset, separator.length());
        // An offset that starts after lastLine's line gives empty text.
        if (first < 0 || first > last) {
            return text;
        }
        // The offset's position inside the first line, possibly on its separator.
        int skip = offset - getStart(first, separator.length());
        for (int i = first; i <= last && text.length() < length; i++) {
            // The last line taken gets no separator, so the text stops at its end even when more
            // lines follow.
            final String line = (i < last) ? lines.get(i) + separator : lines.get(i);
            // Skip can reach the line's end when the offset is at the end of the last line taken;
            // nothing is appended then.
            if (skip < line.length()) {
                // Takes no more than the characters still wanted.
                text.append(line, skip, Math.min(line.length(), skip + length - text.length()));
            }
            skip = 0;
        }
        return text;
    }
}
