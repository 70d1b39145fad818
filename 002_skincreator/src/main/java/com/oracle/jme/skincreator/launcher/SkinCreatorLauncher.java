/*
 * Starts the skin creator UI from six positional arguments and blocks the calling thread until the
 * main window closes. The launcher's fields are filled through setters, either by main or by a
 * caller. start() then quiets one JMX logger, applies the system look and feel, and builds the
 * frame from those fields. It shows the frame and waits on a flag that the window's close listener
 * sets. It then counts down the optional shutdown latch, so another thread can wait for the UI to
 * end.
 */
package com.oracle.jme.skincreator.launcher;

import com.oracle.jme.skincreator.ui.swing.SkinCreatorFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * Main java application class showing launches the frame with UI
 */
public class SkinCreatorLauncher {

    private String toolkitHome;
    private String releaseDirectory;
    private String workDirectory;
    private String deviceManagerHost;
    private String deviceManagerContext;
    private String rmiRegistryFile;
    /**
     * Counted down once, at the end of start(), whether or not a frame was created; it stays null
     * if no caller waits for shutdown.
     */
    private CountDownLatch shutdownLatch;

    public void setShutdownLatch(CountDownLatch shutdownLatch) {
        this.shutdownLatch = shutdownLatch;
    }

    public void setReleaseDirectory(String releaseDirectory) {
        this.releaseDirectory = releaseDirectory;
    }

    public void setToolkitHome(String toolkitHome) {
        this.toolkitHome = toolkitHome;
    }

    public void setDeviceManagerHost(String deviceManagerHost) {
        this.deviceManagerHost = deviceManagerHost;
    }

    public void setDeviceManagerContext(String deviceManagerContext) {
        this.deviceManagerContext = deviceManagerContext;
    }

    public void setRmiRegistryFile(String rmiRegistryFile) {
        this.rmiRegistryFile = rmiRegistryFile;
    }

    public void setWorkDirectory(String workDirectory) {
        this.workDirectory = workDirectory;
    }

    /**
     * Main method, which lauchches the UI
     * @param args
     */
    public static void main(String[] args) {
        SkinCreatorLauncher launcher = new SkinCreatorLauncher();

        // Arguments are positional: toolkit home, release directory, work directory, device
        // manager host, RMI registry file, device manager context. With fewer than six, this
        // throws ArrayIndexOutOfBoundsException before any UI is shown.
        launcher.setToolkitHome(args[0]);
        launcher.setReleaseDirectory(args[1]);
        launcher.setWorkDirectory(args[2]);
        launcher.setDeviceManagerHost(args[3]);
        launcher.setRmiRegistryFile(args[4]);
        launcher.setDeviceManagerContext(args[5]);

        launcher.start();
    }

    /**
     * Launches the main UI
     */
    public void start() {
        initializeLoggingSystem();

        try {
            // A failure here is only printed, and the UI goes on with the default look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // toolkitHome, releaseDirectory and rmiRegistryFile must be set before start(), since new
        // File(null) throws NullPointerException.
        SkinCreatorFrame frame = SkinCreatorFrame.create(new File(toolkitHome), new File(releaseDirectory), workDirectory,
                deviceManagerHost, new File(rmiRegistryFile), deviceManagerContext);
        // With no frame there is nothing to wait for, so control goes straight to the latch.
        if (frame != null) {
            // The flag is also the monitor. The listener sets it under the same lock as the wait
            // loop, so a close that happens before wait() is still seen and not lost.
            final AtomicBoolean closed = new AtomicBoolean(false);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    synchronized (closed) {
                        closed.set(true);
                        closed.notifyAll();
                    }
                }
            });
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            // The loop re-checks the flag after each wakeup. Interrupts are swallowed, so the
            // thread keeps waiting until windowClosed fires.
            synchronized (closed) {
                while (!closed.get()) {
                    try {
                        closed.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        if (shutdownLatch != null) shutdownLatch.countDown();
    }

    private void initializeLoggingSystem() {
        // Messages below SEVERE from this logger are dropped.
        Logger.getLogger("javax.management.remote.misc").setLevel(Level.SEVERE);
    }

    public void stop() {

    }
}
