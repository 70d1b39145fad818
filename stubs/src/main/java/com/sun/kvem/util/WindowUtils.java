/*
 * Stand-in for the toolkit's own window utility, which can't be had. Only the member that the
 * log viewer (008) calls is here.
 */
package com.sun.kvem.util;

import java.awt.Rectangle;
import java.awt.Window;

public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * Places the window to the right of its owner, or to its left where the screen has no room;
     * centred on the screen when the owner is null.
     */
    public static void placeNextTo(Window window, Window owner) {
        if (owner == null) {
            window.setLocationRelativeTo(null);
            return;
        }
        Rectangle screen = owner.getGraphicsConfiguration().getBounds();
        int x = owner.getX() + owner.getWidth();
        if (x + window.getWidth() > screen.x + screen.width) {
            x = Math.max(screen.x, owner.getX() - window.getWidth());
        }
        window.setLocation(x, owner.getY());
    }
}
