package com.oracle.jme.skincreator.ui;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileSystemView;

/**
 * This class provides util methods for UI-related operations like getting i18n Strings
 */
public abstract class UIUtils {

    /**
     * Loaded once when the class loads; a missing bundle makes class initialization fail.
     */
    private static ResourceBundle i18n = ResourceBundle.getBundle("I18N", Locale.getDefault(), getResourcesClassLoader());

    private static File lastUserDir = FileSystemView.getFileSystemView().getDefaultDirectory();

    /**
     * Returns a String value from the ResourceBundle
     *
     * @param key key
     * @return String stored in the ResourceBundle used by this class
     */
    public static String getUIString(String key) {
        return i18n.getString(key);
    }

    private UIUtils() {
        //hide utils constructor
    }

    /**
     * Returns the class loader used to look up resources. When this class is loaded
     * from a file (e.g. a jar), the directory containing that file is added to the
     * search path.
     *
     * @return class loader for resources
     */
    private static ClassLoader getResourcesClassLoader() {
        Class utils = UIUtils.class;

        URL codeLocationUrl = null;
        // Any failure to locate the code source leaves the plain class loader.
        try {
            File executable = new File(utils.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Only a file such as a jar adds its parent directory to the search path; a classes
            // directory does not.
            if (executable.isFile()) {
                codeLocationUrl = executable.getParentFile().toURI().toURL();
            }
        } catch (Throwable ignored) {
        }
        ClassLoader result = utils.getClassLoader();
        if (codeLocationUrl != null) {
            result = new URLClassLoader(new URL[]{codeLocationUrl}, result);
        }
        return result;
    }

    /**
     * Returns last folder selected by user. If no then the default
     * directory is returned.
     *
     * @param fileName file chosen by user
     * @return last folder or the default directory if there is no last folders yet
     */
    public static File getLastUserDir(String fileName) {
        File result = null;
        if (fileName != null) {
            result = new File(fileName);
            if (!result.isDirectory()) {
                result = result.getParentFile();
            }
            if (result != null && !result.isDirectory()) {
                result = null;
            }
        }

        if (result == null) {
            result = lastUserDir;
        } else {
            lastUserDir = result;
        }
        return lastUserDir;
    }

    public static void setLastUserDir(File currentDirectory) {
        lastUserDir = currentDirectory;
    }

    /**
     * Interface which defines exception printing.
     */
    public interface ExceptionPrinter {
        /**
         * Prints given exception to somewhere.
         *
         * @param exc exception to be printed
         */
        public void printException(Throwable exc);
    }
}
