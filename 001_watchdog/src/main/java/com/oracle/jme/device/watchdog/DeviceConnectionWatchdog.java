package com.oracle.jme.device.watchdog;

import com.sun.jme.toolkit.bootstrap.BareContainer;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceManager;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceState;
import com.sun.jme.toolkit.deviceRegistry.api.DeviceStateListener;
import com.sun.jme.toolkit.deviceRegistry.api.RegistrationData;
import com.sun.jme.toolkit.deviceadapter.api.DeviceAdapter;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Simple watchdog that will shut down when the device this instance
 * corresponds to disconnects from the controller.
 *
 */
public class DeviceConnectionWatchdog implements DeviceStateListener, BareContainer.StartupListener {

	/**
	 * Default Constructor
	 */
	public DeviceConnectionWatchdog() {
	}

	private static final Logger LOGGER = Logger.getLogger(DeviceConnectionWatchdog.class);

	private AtomicInteger deviceIdHolder;
	private CountDownLatch shutdownLatch;
	private BareContainer container;
	private ObjectServerConnection deviceManagerConnection;

	public void setDeviceIdHolder(AtomicInteger deviceIdHolder) {
		this.deviceIdHolder = deviceIdHolder;
	}

	public void setShutdownLatch(CountDownLatch shutdownLatch) {
		this.shutdownLatch = shutdownLatch;
	}

	public void setDeviceManagerConnection(ObjectServerConnection deviceManagerConnection) {
		this.deviceManagerConnection = deviceManagerConnection;
	}

	public void setContainer(BareContainer container) {
		this.container = container;
	}

	/**
	 * Start the monitor
	 */
	public void start() {
		try {
			// On a registration failure the startup listener is not added, so the adapter is not
			// told the watchdog started when disconnects will never reach this listener.
			deviceManagerConnection.registerCallback("DeviceRegistrationManager", DeviceStateListener.class, this, "addDeviceStateListener", "removeDeviceStateListener");
		} catch (Exception e) {
			LOGGER.error("Failed to start on device " + deviceIdHolder.get(), e);
			return;
		}
		container.addStartupListener(this);
	}

	/**
	 * Stop monitoring
	 */
	public void stop() {
		// The device state callback registered in start is not removed here.
		container.removeStartupListener(this);
	}

	/**
	 * {@inheritDoc}
	 *
	 * This will notify the device adapter that it's device connection watchdog has started
	 */
	public void modulesStarted() {
		try {
			// Runs after the container's modules are up. Any lookup failure is logged and the
			// adapter is left unnotified.
			RegistrationData deviceRegistration = deviceManagerConnection.findObject(DeviceManager.class, "DeviceManager").getDeviceRegistration(deviceIdHolder.get());
			DeviceAdapter deviceAdapter = deviceManagerConnection.findObject(DeviceAdapter.class, deviceRegistration.getAdapter());
			deviceAdapter.setDeviceConnectionWatchdogStarted();
		} catch (Exception e) {
			LOGGER.error("Failed to notify device adapter that watchdog started", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void stateChanged(int deviceId, DeviceState oldState, DeviceState newState) {
		// Events for every device arrive through this one callback, so those for other device ids
		// are ignored.
		if (deviceId == deviceIdHolder.get()) {
			if (DeviceState.CONNECTED.getName().equals(oldState.getName())) {
				// Any transition out of CONNECTED counts as a disconnect, not only a move to one
				// particular state. States are compared by name rather than by reference. Repeated
				// events are harmless because the latch never counts below zero.
				shutdownLatch.countDown();
			}
		}
	}

}
