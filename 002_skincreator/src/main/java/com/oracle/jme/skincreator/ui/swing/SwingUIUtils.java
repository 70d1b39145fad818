package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.ui.UIUtils;

import javax.swing.Action;

/**
 * Swing UI utilities
 */
public abstract class SwingUIUtils {

    private SwingUIUtils() {
    }

    /**
     * Initializes the name and mnemonic of an action from the localized text
     * matching the given key. The ampersand character '&amp;' can be used to
     * mark the mnemonic character. It will be cropped from the resulting name.
     *
     * @param action Action to initialize
     * @param key String being the key of the localized text; may be null
     */
    public static void initAction( final Action action, final String key ) {
        final String text = key == null ? null : UIUtils.getUIString( key );
        if ( text == null ) {
            action.putValue( Action.NAME,  null );
            return;
        }
        int mnemonicAmpersand = findMnemonicAmpersand( text );
        // The displayed index is reset first so a stale underline from a previous key never
        // remains.
        action.putValue( "SwingDisplayedMnemonicIndexKey",  -1 ); //NOI18N
        if ( mnemonicAmpersand < 0 ) {
            action.putValue( Action.NAME, text );
            // Without an ampersand, any previous mnemonic is cleared by setting keycode 0.
            SwingUIUtils.setMnemonic( action, 0 );
        } else {
            action.putValue(
                Action.NAME,
                text.substring( 0, mnemonicAmpersand ) +
                    text.substring( mnemonicAmpersand + 1 ) );
            if ( isMac() ) {
                SwingUIUtils.setMnemonic( action, 0 );
            } else {
                final char mnemonicChar = (char) text.charAt(
                    mnemonicAmpersand + 1 );
                // Underline the mnemonic character in HTML text
                if ( text.startsWith( "<html>" ) ) { //NOI18N
                    // For HTML text the "&X" pair is replaced by "<u>X</u>", which adds 3
                    // characters. The displayed index is moved by 3 to match.
                    action.putValue(
                            Action.NAME,  
                            text.substring(0, mnemonicAmpersand) + 
                                "<u>" + mnemonicChar + "</u>" +
                                text.substring(mnemonicAmpersand + 2)); //NOI18N
                    mnemonicAmpersand += 3;
                }
                // Only ASCII letters and digits become mnemonics; other characters leave the name
                // changed but set no key.
                if ( ( mnemonicChar >= 'A' && mnemonicChar <= 'Z' ) ||
                        ( mnemonicChar >= 'a' && mnemonicChar <= 'z' ) ||
                        ( mnemonicChar >= '0' && mnemonicChar <= '9' ) ) {
                    SwingUIUtils.setMnemonic( action, mnemonicChar );
                    action.putValue(
                        "SwingDisplayedMnemonicIndexKey",  mnemonicAmpersand ); //NOI18N
                }
            }
        }
    }

    /**
     * Returns the index of the mnemonic ampersand, or -1 when none is usable. For "Save &As" it
     * returns 5.
     */
    public static int findMnemonicAmpersand( final String text ) {
        final boolean html = text.toLowerCase().startsWith( "<html>" ); //NOI18N
        int pos = -1;
        do {
            pos = text.indexOf( '&',  pos + 1 );
            // do not allow & to be specified at end of string
            if ( pos >= 0 && pos + 1 < text.length() ) {
                final char mnemonicChar = (char) text.charAt( pos + 1 );
                // In HTML, an ampersand followed by letters or digits and then ';' is an entity
                // such as "&amp;", so it is skipped.
                if ( html ) { // e.g. <html>foo&amp;bar
                    boolean literal = false;
                    for ( int i = pos + 1; i < text.length(); i++ ) {
                        final char c = text.charAt(  i );
                        if ( c == ';' ) {
                            literal = true;
                            break;
                        } else if ( !Character.isLetterOrDigit( c ) ) {
                            break;
                        }
                    }
                    if ( literal ) {
                        continue;
                    }
                    return pos;
                }
                // treat "this & that" or 'this & that' as literal text
                if ( mnemonicChar == ' ' || mnemonicChar == '\'' &&
                        pos > 0 && text.charAt( pos - 1 ) == '\'' ) {
                    continue;
                }
                break;
            }
        } while ( pos >= 0 );
        return pos;
    }

    /**
     * Returns true, if we're running on Mac OS X.
     */
    private static boolean isMac() {
        // os.name is assumed present; a missing property would throw NullPointerException.
        final String os = System.getProperty( "os.name" ); //NOI18N
        return
                ( os.equals( "Mac OS X" ) || os.startsWith( "Darwin" ) );
    }

    private static void setMnemonic( final Action action, int keyCode ) {
        if ( isMac () ) {
            return;
        }

        // Lowercase letters are mapped to uppercase because key codes for letters use the
        // uppercase value, e.g. 'a' becomes 65.
        if ( keyCode >= 'a' && keyCode <= 'z' ) {
            keyCode += 'A' - 'a';
        }

        action.putValue( Action.MNEMONIC_KEY,  Integer.valueOf( keyCode ) );
    }
}
