package com.oracle.jme.toolkit.logging.ui;

import com.oracle.jme.toolkit.logging.core.LogFile;
import com.oracle.jme.toolkit.logging.core.LogLevel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * The log view presents a scrollable component with the contents of a log file.
 */
public class LogView extends JScrollPane {

    /**
     * Null while no log file is attached; setLogFile uses it to decide whether a previous document
     * has to be detached first.
     */
    private LogFile logFile;
    private LogViewDocument document;
    private JTextPane view = new JTextPane();
    private JToggleButton scrollLock;


    /**
     * Constructs an empty log view.
     */
    public LogView() {
        view.setEditable(false);

        // Use a generic mono-spaced font.
        view.setFont(new Font("Monospaced", Font.PLAIN, 12));
        view.setEditorKit(new LogViewEditorKit());
        setViewportView(view);

        // The icon is loaded from the classpath, so the image has to be packaged at this path.
        scrollLock = new JToggleButton(new ImageIcon(getClass().getResource("/images/ScrollLock.gif")));

        scrollLock.setToolTipText(ToolkitResources.getString("LOG.VIEW.SCROLL_LOCK.TIP"));
        // Flips the selection directly rather than clicking the button, so the shortcut toggles
        // scroll lock without firing the button's own action.
        AbstractAction scrollLockAction = new AbstractAction() {
            public void actionPerformed(final ActionEvent evt) {
                scrollLock.setSelected(!scrollLock.isSelected());
            }
        };

        // WHEN_IN_FOCUSED_WINDOW lets Ctrl+L toggle scroll lock from anywhere in the window. The
        // input map value and the action map key are the same object, which is what links the two.
        scrollLock.getInputMap(WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK), scrollLockAction);

        scrollLock.getActionMap().put(scrollLockAction, scrollLockAction);
        scrollLock.setMargin(new Insets(1, 0, 1, 0));

        // Not focusable, so clicking it leaves keyboard focus and the caret in the text pane.
        scrollLock.setFocusable(false);
        setCorner(UPPER_RIGHT_CORNER, scrollLock);
        // The corner is shown in a strip cut from the top of the vertical scroll bar by
        // LogViewLayout.
        setLayout(new LogViewLayout());
    }


    /**
     * Attach the log file to this view. If a log file is currently attached, this action detaches and replaces
     * it.
     *
     * @param logFile the log file to attach, or <code>null</code> if no log file is to be attached.
     */
    public void attachLogFile(final LogFile logFile, final LogLevel logLevel) {
        setLogFile(logFile, logLevel);
    }


    /**
     * Detaches the currently attached log file.
     */
    public void detachLogFile() {
        setLogFile(null, null);
    }


    /**
     * Order matters: the old document is detached from its log file before the field is replaced.
     * Passing null only clears the view.
     */
    private void setLogFile(final LogFile logFile, final LogLevel logLevel) {

        // Detach the document from the log file, so that the listener registered at the log file
        // no longer holds a reference to the document.
        if (this.logFile != null) {
            document.detachFromView();
            document = null;

            // Attach an empty document in place of the detached one.
            view.setDocument(new DefaultStyledDocument());
        }

        this.logFile = logFile;
        if (logFile != null) {
            // The new document reads the file's counters and registers itself as listener. Doing
            // this while holding the log file's monitor keeps other code that locks the same file
            // from running in between.
            synchronized (logFile) {
                document = new LogViewDocument(logFile, this, logLevel);
                view.setDocument(document);
            }
        }
    }


    /**
     * Called when the document has changed; scrolls to the end unless the scroll lock is on, and
     * repaints the view.
     */
    void documentChanged() {
        // The scroll is deferred to the event thread so the maximum is read after the new length
        // has been laid out. With scroll lock on, only a repaint happens.
        if (isVisible() && !scrollLock.isSelected()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    getVerticalScrollBar().setValue(getVerticalScrollBar().getMaximum());
                }
            });
        }
        repaint();
    }


    /**
     * Returns the text component that is being used by the log view to display the contents of
     * the log file.
     *
     * @return the text component that is being used by the log view to display the contents of
     *         the log file.
     */
    JTextPane getView() {
        return view;
    }


    /*
     * This class is used to setup the paint method for the text drawing, so that each line is
     * drawn in the colour and font of its element and tab characters are expanded.
     */
    private static class LogViewEditorKit extends StyledEditorKit {

        private ViewFactory viewFactory = new ViewFactory() {

            public View create(final Element element) {
                // Every call of drawText paints its whole range in one colour and font.
                return new PlainView(element) {

                    private int drawText(final Graphics graphics, final int x, final int y, final int p0,
                                         final int p1) throws BadLocationException {
                        // The element under the midpoint of the range decides the style. For p0=10
                        // and p1=20 this is the line containing offset 15.
                        final Element element = getElement().getElement(
                                getElement().getElementIndex((p1 + p0) / 2));

                        final StyledDocument document = (StyledDocument) getDocument();
                        // The borrowed segment is returned in finally, which also clears its
                        // array.
                        final Segment sharedSegment = SegmentCache.getSharedSegment();
                        try {

                            final AttributeSet attributeSet = element.getAttributes();
                            graphics.setColor(document.getForeground(attributeSet));
                            graphics.setFont(document.getFont(attributeSet));

                            document.getText(p0, p1 - p0, sharedSegment);
                            return Utilities.drawTabbedText(sharedSegment, x, y, graphics, this, p0);
                        } finally {
                            SegmentCache.releaseSharedSegment(sharedSegment);
                        }
                    }

                    // Selected and unselected text are drawn the same way, so the line colour is
                    // kept inside a selection.
                    @Override
                    protected int drawUnselectedText(final Graphics graphics, final int x, final int y, final int p0,
                                                     final int p1) throws BadLocationException {
                        return drawText(graphics, x, y, p0, p1);
                    }

                    @Override
                    protected int drawSelectedText(final Graphics graphics, final int x, final int y, final int p0,
                                                   final int p1) throws BadLocationException {
                        return drawText(graphics, x, y, p0, p1);
                    }
                };
            }
        };


        public synchronized ViewFactory getViewFactory() {
            return viewFactory;
        }
    }


    /**
     * After the standard layout, the corner component's preferred height is taken off the top of a
     * visible vertical scroll bar and the component is placed in that strip.
     */
    private static class LogViewLayout extends ScrollPaneLayout {

        @Override
        public void layoutContainer(final Container parent) {
            super.layoutContainer(parent);

            if (vsb.isVisible() && upperRight != null) {
                final Rectangle vsbBounds = vsb.getBounds();
                final Rectangle rectangle = new Rectangle(vsbBounds.x, vsbBounds.y, vsbBounds.width,
                        upperRight.getPreferredSize().height);
                vsbBounds.y += rectangle.height;
                vsbBounds.height -= rectangle.height;

                vsb.setBounds(vsbBounds);
                upperRight.setBounds(rectangle);
            }
        }
    }


    /**
     * A pool of Segments reused by the painter so drawing does not allocate a new one each time.
     * Segments are handed out last-in, first-out.
     */
    private static class SegmentCache {

        private static SegmentCache sharedCache = new SegmentCache();

        public static SegmentCache getSharedInstance() {
            return sharedCache;
        }


        public static Segment getSharedSegment() {
            return getSharedInstance().getSegment();
        }


        public static void releaseSharedSegment(final Segment segment) {
            getSharedInstance().releaseSegment(segment);
        }

        private List<Segment> segments;

        public SegmentCache() {
            segments = new ArrayList<Segment>(11);
        }


        public Segment getSegment() {
            synchronized (this) {
                int size = segments.size();

                if (size > 0) {
                    return segments.remove(size - 1);
                }
            }

            // Created outside the lock when the pool is empty. Only segments from here are ever
            // pooled.
            return new CachedSegment();
        }


        /**
         * Foreign segments are ignored. Pooled ones lose their array so the pool does not keep log
         * text alive.
         */
        public void releaseSegment(final Segment segment) {
            if (segment instanceof CachedSegment) {
                synchronized (this) {
                    segment.array = null;
                    segment.count = 0;
                    segments.add(segment);
                }
            }
        }

        private static class CachedSegment extends Segment {
            // Purely used as a signature as to where this came from
        }
    }
}
