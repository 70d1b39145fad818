/*
 * Stand-in for the toolkit's module container, part of the host that runs the watchdog (001) and
 * can't be had. Only the members the watchdog calls are here.
 */
package com.sun.jme.toolkit.bootstrap;

public interface BareContainer {

    /**
     * Told when all modules of the container have started.
     */
    interface StartupListener {
        void modulesStarted();
    }

    void addStartupListener(StartupListener listener);

    void removeStartupListener(StartupListener listener);
}
