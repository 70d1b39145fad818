/*
 * Stand-in for the device registry's state listener, part of the host that runs the watchdog
 * (001) and can't be had.
 */
package com.sun.jme.toolkit.deviceRegistry.api;

public interface DeviceStateListener {
    void stateChanged(int deviceId, DeviceState oldState, DeviceState newState);
}
