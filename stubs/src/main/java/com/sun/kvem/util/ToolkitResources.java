/*
 * Stand-in for the toolkit's own resource utility, which can't be had. Only the members that the
 * sensor panels (007) and the log viewer (008) call are here; the strings are read from
 * toolkit.properties beside this class.
 */
package com.sun.kvem.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;

public final class ToolkitResources {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.sun.kvem.util.toolkit");

    private ToolkitResources() {
    }

    /**
     * @throws java.util.MissingResourceException if the key is not in the bundle
     */
    public static String getString(String key) {
        return BUNDLE.getString(key);
    }

    public static String format(String key, Object... args) {
        return MessageFormat.format(getString(key), args);
    }

    /**
     * Sets the button's text; an '&amp;' before a letter or digit marks the mnemonic and is
     * dropped from the text.
     */
    public static void setLocalizedText(AbstractButton button, String text) {
        int ampersand = text.indexOf('&');
        if (ampersand < 0 || ampersand + 1 >= text.length()
                || !Character.isLetterOrDigit(text.charAt(ampersand + 1))) {
            button.setText(text);
            return;
        }
        button.setText(text.substring(0, ampersand) + text.substring(ampersand + 1));
        button.setMnemonic(Character.toUpperCase(text.charAt(ampersand + 1)));
        button.setDisplayedMnemonicIndex(ampersand);
    }
}
