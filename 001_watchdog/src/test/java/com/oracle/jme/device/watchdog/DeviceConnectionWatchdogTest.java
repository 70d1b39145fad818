/*
 * Tests the device connection watchdog through a host built with a watched device id and an
 * adapter. The tests check that only the watched device leaving CONNECTED reports a count-down,
 * and that the adapter is notified exactly once, by start and not by construction. They also check
 * that a failed callback registration is logged with the device id while start still returns
 * normally.
 */
package com.oracle.jme.device.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import standin.WatchdogHost;

public class DeviceConnectionWatchdogTest {

    /**
     * Collects one "started" entry per adapter notification, so its size counts them.
     */
    private final List<String> told = new ArrayList<String>();

    private final DeviceAdapter adapter = new DeviceAdapter() {
        public void setDeviceConnectionWatchdogStarted() {
            told.add("started");
        }
    };

    @Test
    public void onlyTheWatchedDeviceLeavingConnectedCountsDown() {
        WatchdogHost host = new WatchdogHost(7, adapter);
        host.start();
        // Device 8 is not the watched device 7, so even leaving CONNECTED gives false.
        assertFalse(host.stateChanged(8, "CONNECTED", "DISCONNECTED"));
        // The watched device entering CONNECTED, rather than leaving it, also gives false.
        assertFalse(host.stateChanged(7, "DISCONNECTED", "CONNECTED"));
        assertTrue(host.stateChanged(7, "CONNECTED", "DISCONNECTED"));
        host.stop();
    }

    @Test
    public void theAdapterNamedInTheRegistrationIsToldOnceTheModulesStarted() {
        WatchdogHost host = new WatchdogHost(3, adapter);
        // Constructing the host alone must not notify the adapter.
        assertTrue(told.isEmpty());
        host.start();
        assertEquals(1, told.size());
    }

    @Test
    public void aCallbackThatCannotBeRegisteredIsLoggedAndStartGoesOn() {
        final List<LoggingEvent> logged = new ArrayList<LoggingEvent>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logged.add(event);
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        // Captures every event logged for the watchdog class; the finally block detaches the
        // appender so later tests on the same logger are unaffected.
        Logger.getLogger(DeviceConnectionWatchdog.class).addAppender(appender);
        try {
            DeviceConnectionWatchdog watchdog = new DeviceConnectionWatchdog();
            watchdog.setDeviceIdHolder(new AtomicInteger(5));
            watchdog.setShutdownLatch(new CountDownLatch(1));
            watchdog.setDeviceManagerConnection(new ObjectServerConnection());
            watchdog.setContainer(new WatchdogHost(5, adapter));
            // Start must return without throwing, and the single logged message must carry id 5
            // from the holder set above.
            watchdog.start();
            assertEquals(1, logged.size());
            assertEquals("Failed to start on device 5", logged.get(0).getMessage());
        } finally {
            Logger.getLogger(DeviceConnectionWatchdog.class).removeAppender(appender);
        }
    }
}
