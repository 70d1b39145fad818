/*
 * Stand-in for the container that runs the device connection watchdog (001), a host program that
 * is not rebuilt here. It does only the container's part for this module: it serves a device
 * registration manager, a device manager and the device's adapter over an in-process connection,
 * starts the watchdog, tells it that the modules started, and passes the device state changes
 * typed on standard input to the registered listeners until the watchdog reports a disconnect.
 */
package standin;

import com.oracle.jme.device.watchdog.DeviceConnectionWatchdog;
import com.sun.jme.toolkit.bootstrap.BareContainer;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.BasicConfigurator;

public class WatchdogHost implements BareContainer {

    private final List<StartupListener> startupListeners = new CopyOnWriteArrayList<StartupListener>();
    private final List<DeviceStateListener> stateListeners = new CopyOnWriteArrayList<DeviceStateListener>();
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);
    private final DeviceConnectionWatchdog watchdog = new DeviceConnectionWatchdog();

    /**
     * The device registry's manager of state listeners, called by name over the connection.
     */
    public class DeviceRegistrationManager {
        public void addDeviceStateListener(DeviceStateListener listener) {
            stateListeners.add(listener);
        }

        public void removeDeviceStateListener(DeviceStateListener listener) {
            stateListeners.remove(listener);
        }
    }

    public WatchdogHost(final int deviceId, DeviceAdapter adapter) {
        final String adapterName = "DeviceAdapter" + deviceId;
        ObjectServerConnection connection = new ObjectServerConnection();
        connection.registerObject("DeviceRegistrationManager", new DeviceRegistrationManager());
        connection.registerObject("DeviceManager", new DeviceManager() {
            public RegistrationData getDeviceRegistration(int id) {
                return id == deviceId ? new RegistrationData(adapterName) : null;
            }
        });
        connection.registerObject(adapterName, adapter);
        watchdog.setDeviceIdHolder(new AtomicInteger(deviceId));
        watchdog.setShutdownLatch(shutdownLatch);
        watchdog.setDeviceManagerConnection(connection);
        watchdog.setContainer(this);
    }

    public void addStartupListener(StartupListener listener) {
        startupListeners.add(listener);
    }

    public void removeStartupListener(StartupListener listener) {
        startupListeners.remove(listener);
    }

    /**
     * Starts the watchdog, then tells the container's listeners that the modules started.
     */
    public void start() {
        watchdog.start();
        for (StartupListener listener : startupListeners) {
            listener.modulesStarted();
        }
    }

    /**
     * Passes one state change to the listeners.
     *
     * @return true once the watchdog's latch has counted down
     */
    public boolean stateChanged(int deviceId, String oldState, String newState) {
        for (DeviceStateListener listener : stateListeners) {
            listener.stateChanged(deviceId, new DeviceState(oldState), new DeviceState(newState));
        }
        return shutdownLatch.getCount() == 0;
    }

    public void stop() {
        watchdog.stop();
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        final int deviceId = Integer.parseInt(args[0]);
        WatchdogHost host = new WatchdogHost(deviceId, new DeviceAdapter() {
            public void setDeviceConnectionWatchdogStarted() {
                System.out.println("adapter of device " + deviceId + ": the watchdog started");
            }
        });
        host.start();
        System.out.println("type state changes: DEVICE-ID OLD-STATE NEW-STATE, e.g. " + deviceId + " CONNECTED DISCONNECTED");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length != 3 || !words[0].matches("-?\\d+")) {
                System.out.println("usage: DEVICE-ID OLD-STATE NEW-STATE");
            } else if (host.stateChanged(Integer.parseInt(words[0]), words[1], words[2])) {
                System.out.println("device " + deviceId + " disconnected");
                break;
            }
        }
        host.stop();
    }
}
