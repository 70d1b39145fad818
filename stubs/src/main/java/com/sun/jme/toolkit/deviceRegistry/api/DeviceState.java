/*
 * Stand-in for the device registry's device state, part of the host that runs the watchdog (001)
 * and can't be had. Only the members the watchdog calls are here, and a constructor for the host.
 */
package com.sun.jme.toolkit.deviceRegistry.api;

public class DeviceState {

    public static final DeviceState CONNECTED = new DeviceState("CONNECTED");

    private final String name;

    public DeviceState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
