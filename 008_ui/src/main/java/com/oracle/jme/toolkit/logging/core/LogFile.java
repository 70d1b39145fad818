package com.oracle.jme.toolkit.logging.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A log held in memory: lines, each with a level. At a filter level it shows the lines that the
 * level lets through, joined by the view line separator, and every offset, line number and
 * counter it gives is about that text.
 * <p/>
 * Appending locks the log file itself, so code holding its monitor sees no append in between.
 * Readers take only an inner lock that is never held while listeners are told, so a listener may
 * wait for a reader without a deadlock.
 */
public class LogFile implements LogCountersAccessor {

    /**
     * Every offset counts this separator once between lines; saveTo writes the platform's
     * separator instead.
     */
    private static final String VIEW_LINE_SEPARATOR = "\n";

    /**
     * One LogStatistics per filter level, each with its own copy of the lines it lets through. A
     * DEBUG line is stored only at DEBUG, but an ERROR line is stored at every level.
     */
    private final Map<LogLevel, LogStatistics> statistics = new EnumMap<LogLevel, LogStatistics>(LogLevel.class);
    /**
     * Listeners are told over a snapshot, so one may add or remove listeners while it is told
     * without a ConcurrentModificationException.
     */
    private final List<LogListener> listeners = new CopyOnWriteArrayList<LogListener>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public LogFile() {
        // Every level gets statistics here, so statistics.get never gives null for a level.
        for (final LogLevel filterLevel : LogLevel.values()) {
            statistics.put(filterLevel, new LogStatistics());
        }
    }

    /**
     * Appends a line and then tells every listener, on this thread.
     *
     * @param line the text of the line, without a line break
     */
    public synchronized void append(final LogLevel level, final String line) {
        // A new map for each append, since the event keeps it and reads it after the lock is
        // released.
        final Map<LogLevel, LogCounters> counters = new EnumMap<LogLevel, LogCounters>(LogLevel.class);
        lock.writeLock().lock();
        try {
            for (final Map.Entry<LogLevel, LogStatistics> entry : statistics.entrySet()) {
                if (entry.getKey().includes(level)) {
                    entry.getValue().add(line, level.getLevel());
                }
                // Counters are put for every level, even those that do not let the line through,
                // so an event answers for any filter level.
                counters.put(entry.getKey(), entry.getValue().getCounters());
            }
        } finally {
            lock.writeLock().unlock();
        }
        // Listeners are told only after the write lock is released. A reader on another thread
        // that a listener waits for is therefore not blocked.
        final LogAppendEvent event = new LogAppendEvent(level, counters);
        for (final LogListener listener : listeners) {
            listener.lineAppended(event);
        }
    }

    public void addLogListener(final LogListener listener) {
        listeners.add(listener);
    }

    public void removeLogListener(final LogListener listener) {
        listeners.remove(listener);
    }

    /**
     * The filter level is ignored; every level uses the same separator.
     */
    public String getViewLineSeparator(final LogLevel filterLevel) {
        return VIEW_LINE_SEPARATOR;
    }

    public LogCounters getLogCounters(final LogLevel filterLevel) {
        lock.readLock().lock();
        try {
            return statistics.get(filterLevel).getCounters();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * @param lastLine the index of the last line to take the text from
     * @return the characters [offset, offset + length) of the text at the filter level, made of
     *         the lines up to lastLine; fewer where that text ends first
     */
    public StringBuffer getText(final int offset, final int length, final int lastLine, final LogLevel filterLevel)
            throws IOException {
        lock.readLock().lock();
        try {
            return statistics.get(filterLevel).getText(offset, length, lastLine, VIEW_LINE_SEPARATOR);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * @return the index of the line that holds the offset of the text at the filter level, or a
     *         negative number past its end
     */
    public int getLineNumber(final int offset, final LogLevel filterLevel) throws IOException {
        lock.readLock().lock();
        try {
            return statistics.get(filterLevel).getLineNumber(offset, VIEW_LINE_SEPARATOR.length());
        } finally {
            lock.readLock().unlock();
        }
    }

    public LogStatistics.LineInfo getLineInfo(final int index, final LogLevel filterLevel) throws IOException {
        lock.readLock().lock();
        try {
            return statistics.get(filterLevel).getLineInfo(index);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Removes every line.
     */
    public synchronized void clear() throws IOException {
        lock.writeLock().lock();
        try {
            for (final LogStatistics filtered : statistics.values()) {
                filtered.clear();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Writes the lines that the filter level lets through, one a line, in UTF-8; the stream is
     * left open.
     */
    public void saveTo(final OutputStream out, final LogLevel filterLevel) throws IOException {
        // The writer is flushed but never closed, so the stream stays open.
        final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        lock.readLock().lock();
        try {
            // The live list is read under the read lock, so an append cannot change it during the
            // loop.
            for (final String line : statistics.get(filterLevel).getLines()) {
                writer.write(line);
                // Every line is followed by a separator, the last one too.
                writer.write(System.lineSeparator());
            }
        } finally {
            lock.readLock().unlock();
        }
        writer.flush();
    }
}
