package com.oracle.jme.skincreator.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * A writable copy of the sample toolkit home in stubs/, with a release folder beside it.
 */
public class SampleToolkitHome {

    /**
     * home receives the copy; release starts empty and holds the work folder and any device
     * manager port file.
     */
    public final File home;
    public final File release;

    public SampleToolkitHome(File folder) throws IOException {
        home = new File(folder, "toolkit-home");
        release = new File(folder, "release");
        release.mkdirs();
        // Relative, so it resolves against the working directory; tests must run from the module
        // folder that holds stubs/.
        Path source = new File("stubs/toolkit-home").toPath();
        // Files.walk visits a folder before its contents, starting with source itself, so every
        // target folder exists before a file is copied into it.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = home.toPath().resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Without REPLACE_EXISTING this fails on an existing file, so each instance
                    // needs a folder not yet holding a copy.
                    Files.copy(path, target);
                }
            }
        }
    }

    /**
     * @return a provider on this toolkit home, starting afresh as the program does
     */
    public SkinCreatorProvider newProvider() {
        // Lookups point at this copy, and closing the device manager does nothing here.
        SkinCreatorProvider provider = new SkinCreatorProvider() {
            @Override
            protected void closeDeviceManager() {
            }

            @Override
            public File findToolkitHome() {
                return home;
            }

            @Override
            public File findReleaseDir() {
                return release;
            }

            @Override
            public File findWorkDir() {
                return new File(release, "work");
            }
        };
        provider.initializeLoggingSystem();
        return provider;
    }

    /**
     * @return the folder of the device generated for the named skin
     */
    public File deviceFolder(String skinName) {
        return new File(home, "toolkit-lib/process/device-manager/device-adapter/" + skinName);
    }
}
