/*
 * Stand-in for the device adapter interface, part of the host that runs the watchdog (001) and
 * can't be had. Only the member the watchdog calls is here.
 */
package com.sun.jme.toolkit.deviceadapter.api;

public interface DeviceAdapter {
    void setDeviceConnectionWatchdogStarted();
}
