/*
 * Presents a log file as a read-only Swing StyledDocument without holding its text: lengths come
 * from the log file's per-level counters, and text and line elements are fetched from the file on
 * demand. The log file reports new lines through lineAppended, which updates the counters and
 * queues one pending line element per line. A background thread swaps that queue out every 700 ms
 * and posts a single batched insert event to the event dispatch thread, which notifies document
 * listeners and the owning LogView. The read/write lock guards the counters, the pending queue,
 * the longest-line cache and the view reference, which detachFromView clears to end the updates.
 */
package com.oracle.jme.toolkit.logging.ui;

import com.oracle.jme.toolkit.logging.core.LogAppendEvent;
import com.oracle.jme.toolkit.logging.core.LogCounters;
import com.oracle.jme.toolkit.logging.core.LogFile;
import com.oracle.jme.toolkit.logging.core.LogLevel;
import com.oracle.jme.toolkit.logging.core.LogListener;
import com.oracle.jme.toolkit.logging.core.LogStatistics;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;

/**
 * This class implements a dynamic styled document used for the log view UI component. Whenever a
 * line is added to the log file, the document automatically adjusts its size, so the appropriate
 * offsets and line numbers remain in effect. Furthermore, the document listeners are informed
 * about the change.
 * <p/>
 * Note that repeated calls to the various methods of this document can be quite costly, as the
 * underlying log file is accessed. In particular, the <code>getText()</code> method is
 * not suited for dumping the entire file content into a huge string.
 */
public class LogViewDocument implements StyledDocument, LogListener {

    private LogFile logFile;
    /**
     * Number of lines visible at this document's level. Together with numberOfCharacters it fixes
     * every offset in the document.
     */
    private int numberOfLines;
    /**
     * Characters in those lines, not counting separators; getLength adds one separator per line
     * boundary.
     */
    private int numberOfCharacters;
    /**
     * Created lazily by addDocumentListener, so it stays null until the first listener registers.
     */
    private List<DocumentListener> listeners;
    private Position startPosition;
    private Map<Object, Object> properties = Collections.synchronizedMap(new HashMap<Object, Object>());
    private Element rootElement;
    /**
     * Guards numberOfLines, numberOfCharacters, changes, the longest-line cache and logView, which
     * are shared between the log file's callbacks, the updater thread and the event dispatch
     * thread.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private LogView logView;
    private LogLevel logLevel;
    /**
     * Separator placed between lines in document offsets. Its length is counted once per line
     * boundary and never after the last line.
     */
    private String viewSeparator;
    private int viewSeparatorLength;
    private Font font;
    private TabExpander tabExpander; // used to calculate the width of a text
    /**
     * Used to measure the pixel width of candidate lines for the longest-line cache.
     */
    private FontMetrics fontMetrics;

    // Calculating the longest line is expensive, so we remember the last calculated longest line:
    private String longestLine = null;
    /**
     * Pixel width of longestLine. A newly measured line replaces the cache only if it is wider.
     */
    private int longestLineWidth = 0;
    /**
     * Document offset at which longestLine was read; a cache hit needs both this offset and the
     * length to match.
     */
    private int longestLineOffset = 0;

    /**
     * Line elements appended since the last flush. The updater thread replaces this list instead
     * of clearing it, so appends can continue while the old batch is fired.
     */
    private List<Element> changes = new ArrayList<Element>();


    /**
     * A document is always associated with exactly one log file.
     *
     * @param _logFile the log file, which the document is associated with.
     * @param _logView the view to inform about the file changes.
     */
    public LogViewDocument(final LogFile _logFile, final LogView _logView, final LogLevel _logLevel) {
        logFile = _logFile;
        logView = _logView;
        logLevel = _logLevel;
        viewSeparator = logFile.getViewLineSeparator(_logLevel);
        viewSeparatorLength = viewSeparator.length();
        font = _logView.getView().getFont();
        fontMetrics = _logView.getFontMetrics(font);
        // The listener is registered before the counters are read, so a line appended in between
        // is counted by lineAppended. The Math.max calls below then keep whichever value is
        // larger.
        logFile.addLogListener(this);
        final LogCounters docLogCounters = _logFile.getLogCounters(_logLevel);

        rwLock.writeLock().lock();
        try {
            numberOfLines = Math.max(docLogCounters.getNumberOfLines(), numberOfLines);
            numberOfCharacters = Math.max(docLogCounters.getNumberOfCharacters(), numberOfCharacters);
        } finally {
            rwLock.writeLock().unlock();
        }
        // The start position stays fixed at zero because lines are only ever appended at the end.
        startPosition = createNewPosition(0);
        rootElement = new DocumentRootElement(this);

        // Coalesces appends: instead of firing one event per line, it flushes all pending lines at
        // most once per 700 ms sleep.
        new Thread(new Runnable() {

            public void run() {
                // The loop ends once detachFromView has cleared logView or the thread is
                // interrupted.
                while (logView != null && (!Thread.interrupted())) {
                    try {
                        Thread.sleep(700);
                    } catch (final InterruptedException ex) {
                        // Ignored; the loop ends once the document is detached from its view.
                    }

                    rwLock.writeLock().lock();
                    List<Element> currentChanges = null;
                    try {
                        // The list is swapped under the write lock, so lineAppended never adds to
                        // a list that is already being turned into an event.
                        if (!changes.isEmpty()) {
                            currentChanges = changes;
                            changes = new ArrayList<Element>();
                        }
                    } finally {
                        rwLock.writeLock().unlock();
                    }
                    if (currentChanges != null) {
                        final DocumentEvent e = new LineAppendedEvent(currentChanges, LogViewDocument.this);
                        // Listeners and the text pane are Swing objects, so the event is delivered
                        // on the event dispatch thread rather than on this thread.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                fireInsertDocumentEvent(e);
                            }
                        });
                    }
                }
            }
        }, "Log View Updating Thread").start();
    }


    /**
     * Detach this document from its current associated log file. After calling this method, this
     * document is no longer mutable through changes in the log file. Views of this document,
     * should thus no longer display it.
     */
    public void detachFromView() {
        // Takes the write lock so the detach cannot interleave with lineAppended. Once logView is
        // null, fireInsertDocumentEvent stops touching the view and the updater thread exits after
        // its current sleep.
        rwLock.writeLock().lock();

        try {
            logFile.removeLogListener(this);
            logView = null;
        } finally {
            rwLock.writeLock().unlock();
        }
    }


    /**
     * Lazily takes the first child of the text pane's root view as the tab expander. The cast
     * relies on that view being the PlainView from LogView's view factory. Needs an attached view
     * on first call.
     */
    public TabExpander getTabExpander() {
        if (tabExpander == null) {
            tabExpander = (TabExpander) logView.getView().getUI().getRootView(logView.getView()).getView(0);
        }

        return tabExpander;
    }


    public int getLength() {
        // Separators sit only between lines. Example: 3 lines, 50 characters and separator length
        // 1 give 2 * 1 + 50 = 52.
        return (numberOfLines == 0) ? 0 : ((numberOfLines - 1) * viewSeparatorLength) + numberOfCharacters;
    }


    public void remove(final int offs, final int len) throws BadLocationException {
        // Logs are not editable.
    }


    /**
     * Uses the write lock rather than a read lock, so r runs with no concurrent append, flush or
     * cache update.
     */
    public void render(final Runnable r) {
        rwLock.writeLock().lock();
        try {
            r.run();
        } finally {
            rwLock.writeLock().unlock();
        }
    }


    /**
     * Serves repeated requests for the widest line from the cache. Otherwise it snapshots the line
     * count and character count under the read lock and reads from the log file outside the lock.
     */
    public String getText(final int offs, final int len) throws BadLocationException {
        if (offs < 0) {
            throw new BadLocationException("Invalid location", offs);
        }

        int lastLine;
        int numChars;
        rwLock.readLock().lock();
        try {
            if (longestLine != null) {
                // A cache hit needs the exact offset and length of the cached line.
                if ((offs == longestLineOffset) && (len == longestLine.length())) {
                    return longestLine;
                }
            }
            lastLine = numberOfLines - 1;
            numChars = numberOfCharacters;
        } finally {
            rwLock.readLock().unlock();
        }

        final StringBuffer buf;
        try {
            buf = logFile.getText(offs, len, lastLine, logLevel);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new BadLocationException("Invalid location", offs);
        }

        // check for the last line without any new line character.
        if ((buf.length() < len) && (offs + buf.length() - (Math.max(lastLine, 0) * viewSeparatorLength) == numChars)) {
            buf.append('\n');
        }

        // Still short after the padding means the range runs past the document end.
        if (buf.length() < len) {
            throw new BadLocationException("Invalid location", offs);
        }

        final int newLineCharacterOffset = buf.indexOf(viewSeparator);
        final String result = buf.toString();

        // cache the longest line.
        if ((newLineCharacterOffset < 0) || (newLineCharacterOffset + viewSeparatorLength) == len) {

            // The width is measured in pixels with tabs expanded, starting at x = 0.
            final int width = Utilities.getTabbedTextWidth(new Segment(result.toCharArray(), 0, result.length()),
                    fontMetrics, 0, getTabExpander(),
                    offs);

            rwLock.writeLock().lock();
            if ((longestLine == null) || (width > longestLineWidth)) {
                longestLine = result;
                longestLineWidth = width;
                longestLineOffset = offs;
            }
            rwLock.writeLock().unlock();
        }

        return result;

    }


    /**
     * The list is created on first use. Listeners are kept in registration order and notified in
     * that order.
     */
    public void addDocumentListener(final DocumentListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<DocumentListener>();
        }

        listeners.add(listener);
    }


    public void removeDocumentListener(final DocumentListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }


    public void addUndoableEditListener(final UndoableEditListener listener) {
        // Logs are not editable.
    }


    public void removeUndoableEditListener(final UndoableEditListener listener) {
        // Logs are not editable.
    }


    public Element getDefaultRootElement() {
        return rootElement;
    }


    public Element[] getRootElements() {
        return new Element[]{getDefaultRootElement()};
    }


    /**
     * Positions store a fixed offset and do not move with later appends.
     */
    private static Position createNewPosition(final int offs) {
        return new Position() {

            public int getOffset() {
                return offs;
            }
        };
    }


    /**
     * Built from the current length on each call, so it reflects appends made since any earlier
     * call.
     */
    public Position getEndPosition() {
        return createNewPosition(getLength());
    }


    public Position getStartPosition() {
        return startPosition;
    }


    public Position createPosition(final int offs) throws BadLocationException {
        return createNewPosition(offs);
    }


    public void getText(final int offset, final int length, final Segment txt) throws BadLocationException {
        // Normally you would get the actual location of the array returned
        // by getText, but in this case we do not know the real location.
        txt.array = getText(offset, length).toCharArray();
        txt.offset = 0;
        // count is the requested length. getText throws rather than return fewer characters.
        txt.count = length;
    }


    public Object getProperty(final Object key) {
        return properties.get(key);
    }


    public void putProperty(final Object key, final Object value) {
        properties.put(key, value);
    }


    /**
     * Inserting is a no-op, like remove. The document changes only through lineAppended.
     */
    public void insertString(final int offset, final String str, final AttributeSet a) throws BadLocationException {
        // Logs are not editable.
    }


    /**
     * Named styles are not supported: style lookups return null and style changes do nothing.
     */
    public Style addStyle(final String nm, final Style parent) {
        return null;
    }


    public void removeStyle(final String nm) {
    }


    public Style getStyle(final String nm) {
        return null;
    }


    public void setCharacterAttributes(final int offset, final int length, final AttributeSet s,
                                       final boolean replace) {
    }


    public void setParagraphAttributes(final int offset, final int length, final AttributeSet s,
                                       final boolean replace) {
    }


    public void setLogicalStyle(final int pos, final Style s) {
    }


    public Style getLogicalStyle(final int p) {
        return null;
    }


    /**
     * There are no paragraph elements, so every position maps to the root.
     */
    public Element getParagraphElement(final int pos) {
        return rootElement;
    }


    /**
     * Locates the line element holding pos through the root's index lookup. The root's getElement
     * takes the read lock again, which the reentrant lock allows.
     */
    public Element getCharacterElement(final int pos) {
        rwLock.readLock().lock();
        try {
            return rootElement.getElement(rootElement.getElementIndex(pos));
        } finally {
            rwLock.readLock().unlock();
        }
    }


    public Color getForeground(final AttributeSet attr) {
        // The colour comes from the line element's attributes, which carry the colour of its log
        // level.
        return StyleConstants.getForeground(attr);
    }


    public Color getBackground(final AttributeSet attr) {
        // The background does not depend on the attributes.
        return Color.WHITE;
    }


    public Font getFont(final AttributeSet attr) {
        return font;
    }


    /**
     * Called by the log file for each appended line. The counters are taken from the event rather
     * than incremented, so they match the file's own counts.
     */
    public void lineAppended(final LogAppendEvent event) {
        // A line that this document's level hides changes neither its counters nor its lines.
        if (!logLevel.includes(event.getLogLevel())) {
            return;
        }
        rwLock.writeLock().lock();

        // The new line starts one separator past the old length. Example: 2 lines, 5 characters,
        // separator 1 give 5 + 2 = 7, while the old length is 6.
        final int appendOffset = (numberOfCharacters) + (numberOfLines * viewSeparatorLength);
        // The growth of the character counter is the length of the new line.
        final int appendedCharacters = (event.getLogCountersAccessor().getLogCounters(logLevel).getNumberOfCharacters())
                - numberOfCharacters;

        // The previously last pending line now ends with a line separator.
        final int lastIndex = changes.size() - 1;
        // The pending element that was last gets its "+1" end marker replaced by a full separator.
        // Example: separator 2, [7,11) for a 3-character line becomes [7,12).
        if (lastIndex >= 0) {
            final DocumentLineElement ele = (DocumentLineElement) changes.get(lastIndex);
            changes.set(lastIndex, new DocumentLineElement(ele.getStartOffset(),
                    (ele.getEndOffset() - 1) + viewSeparatorLength, ele
                    .getParentElement(), ele.getLogLevel()));

        }

        numberOfLines = event.getLogCountersAccessor().getLogCounters(logLevel).getNumberOfLines();
        numberOfCharacters = event.getLogCountersAccessor().getLogCounters(logLevel).getNumberOfCharacters();

        // The new line is now the last one, so its end is one past its text instead of a separator
        // past it.
        changes.add(new DocumentLineElement(appendOffset, appendOffset + appendedCharacters + 1, rootElement,
                event.getLogLevel()));

        rwLock.writeLock().unlock();
    }


    /**
     * Runs on the event dispatch thread. The caret is saved before the listeners run and restored
     * after the view has scrolled, so the notification does not move it.
     */
    private void fireInsertDocumentEvent(final DocumentEvent evt) {
        rwLock.readLock().lock();
        final LogView currentView = logView;
        rwLock.readLock().unlock();

        int dot = 0;
        if (currentView != null) {
            dot = currentView.getView().getCaret().getDot();
        }

        if (listeners != null) {
            for (DocumentListener listener : listeners) {
                listener.insertUpdate(evt);
            }
        }

        if (currentView != null) {
            currentView.documentChanged();

            // Restore the caret position from before the listeners were notified.
            currentView.getView().getCaret().setDot(dot);
        }
    }

    // /////////////////////////////////////////////////////////////
    // Private Classes

    private static class DocumentLineElement implements Element {

        private int startOffset;
        private int endOffset;
        private Element parent;
        private LogLevel logLevel;
        private AttributeSet attributes;


        /**
         * A leaf covering one line, from startOffset up to endOffset, coloured by its log level.
         */
        public DocumentLineElement(final int startOffset, final int endOffset, final Element parent,
                                   final LogLevel level) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.parent = parent;
            this.logLevel = level;

            // A null level, used for the placeholder line of an empty document, carries no colour
            // attribute.
            if (level == null) {
                attributes = SimpleAttributeSet.EMPTY;
            } else {
                final SimpleAttributeSet attrs = new SimpleAttributeSet();
                // The colour is read from the toolkit resources under the level's key and parsed
                // as a base-16 integer.
                StyleConstants.setForeground(attrs, new Color(
                        Integer.parseInt(ToolkitResources.getString(level.getRGBColorUIKey()), 16)));
                attributes = attrs;
            }
        }


        public int getElementCount() {
            return 1;
        }


        public int getEndOffset() {
            return endOffset;
        }


        public int getStartOffset() {
            return startOffset;
        }


        public boolean isLeaf() {
            return true;
        }


        public int getElementIndex(final int pos) {
            return -1;
        }


        public String getName() {
            return null;
        }


        public AttributeSet getAttributes() {
            return attributes;
        }


        /**
         * Delegates to the parent, so every element must be created with a non-null parent; all
         * callers pass the root.
         */
        public Document getDocument() {
            return getParentElement().getDocument();
        }


        public Element getParentElement() {
            return parent;
        }


        public Element getElement(final int index) {
            return null;
        }


        public LogLevel getLogLevel() {
            return logLevel;
        }
    }


    /**
     * The root element of a log file document corresponds to the entire document. That is its
     * offsets are zero and the length of the whole log file. The child elements of the root element
     * are the individual lines of the log file.
     */
    private static class DocumentRootElement implements Element {

        private LogViewDocument doc;


        public DocumentRootElement(final LogViewDocument doc) {
            this.doc = doc;
        }


        public int getElementCount() {
            // An empty document still reports one child, the placeholder line that getElement(0)
            // builds.
            return (doc.numberOfLines == 0) ? 1 : doc.numberOfLines;
        }


        public int getEndOffset() {
            // One past the document length, which matches the extra "+1" at the end of the last
            // line element.
            return getDocument().getEndPosition().getOffset() + 1;
        }


        public int getStartOffset() {
            return 0;
        }


        public boolean isLeaf() {
            return false;
        }


        /**
         * Maps an offset to a line through the log file. A negative index or a read failure falls
         * back to the last line.
         */
        public int getElementIndex(final int offset) {
            if (doc.numberOfLines == 0) {
                return 0;
            }

            int index = -1;
            try {
                index = doc.logFile.getLineNumber(offset, doc.logLevel);
            } catch (final IOException e) {
                e.printStackTrace();
            }
            return (index < 0) ? (doc.numberOfLines - 1) : index; // text past the line count is
            // interpreted as the last
            // line.
        }


        public String getName() {
            return null;
        }


        public AttributeSet getAttributes() {
            return SimpleAttributeSet.EMPTY;
        }


        public Document getDocument() {
            return doc;
        }


        public Element getParentElement() {
            return null;
        }


        /**
         * Builds the line element on demand from the log file's line info, reading the line count
         * under the read lock.
         */
        public Element getElement(final int index) {
            int numLines;

            doc.rwLock.readLock().lock();
            try {
                numLines = doc.numberOfLines;
            } finally {
                doc.rwLock.readLock().unlock();
            }

            if ((index == 0) && (numLines == 0)) {
                // for empty files, we return a single empty line.
                return new DocumentLineElement(0, 1, this, null);
            }

            if (index >= numLines) {
                return null; // no such element
            }

            DocumentLineElement element = null;
            try {
                final LogStatistics.LineInfo info = doc.logFile.getLineInfo(index, doc.logLevel);
                final int len = doc.viewSeparatorLength;
                // The start adds one separator per earlier line to the line's character offset.
                // Example: separator 2, index 2, char offset 10, length 4 give start 14 and end
                // 18.
                final int start = index * len + info.getCharOffset();
                final int end = start + info.getLength();
                // A non-last line ends after its separator (18 + 2 = 20); the last line ends one
                // past its text (19). Its level comes from deriving the line's own level from the
                // document's level.
                element = new DocumentLineElement(start, end + ((index == numLines - 1) ? 1 : len), this,
                        doc.logLevel.derive(info.getLevel()));

            } catch (final IOException e) {
                e.printStackTrace();
                // in case of an error, we return the null element.
            }
            // Null on a read failure, just as for an index past the end.
            return element;
        }
    }


    /**
     * One INSERT event covering a batch of consecutive appended lines.
     */
    private static class LineAppendedEvent implements DocumentEvent {

        private int offset;
        private int length;
        private LogViewDocument doc;
        private Element[] changes;


        LineAppendedEvent(final List<Element> elements, final LogViewDocument doc) {
            this.changes = elements.toArray(new Element[elements.size()]);
            // The updater thread builds this only from a non-empty list, so the first and last
            // elements exist.
            offset = elements.get(0).getStartOffset();
            // Drops the "+1" end marker of the last element. Example: elements [7,12) and [12,15)
            // give 15 - 7 - 1 = 7.
            length = elements.get(elements.size() - 1).getEndOffset() - offset - 1;
            this.doc = doc;
        }


        /**
         * Whatever element is asked about, reports every batched line as added to the root at
         * index 0 with nothing removed.
         */
        public ElementChange getChange(final Element elem) {
            return new ElementChange() {

                public Element[] getChildrenRemoved() {
                    return new Element[]{};
                }


                public Element[] getChildrenAdded() {
                    return changes;
                }


                public Element getElement() {
                    return doc.rootElement;
                }


                public int getIndex() {
                    return 0;
                }
            };
        }


        public Document getDocument() {
            return doc;
        }


        public EventType getType() {
            return EventType.INSERT;
        }


        public int getOffset() {
            return offset;
        }


        public int getLength() {
            return length;
        }
    }
}
