/*
 * Writes log records as SimpleFormatter text to one file at the given absolute path, with no size
 * limit, overwriting rather than appending.
 */
package com.oracle.jme.skincreator.core;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

public class SkinCreatorLoggingFileHandler extends FileHandler {

    public SkinCreatorLoggingFileHandler(File logFile) throws IOException, SecurityException {
        super(logFile.getAbsolutePath(), 0, 1, false);
        setFormatter(new SimpleFormatter());
    }
}
