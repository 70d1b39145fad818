/*
 * Stand-in for the device registry's device manager, part of the host that runs the watchdog
 * (001) and can't be had. Only the member the watchdog calls is here.
 */
package com.sun.jme.toolkit.deviceRegistry.api;

public interface DeviceManager {
    RegistrationData getDeviceRegistration(int deviceId);
}
