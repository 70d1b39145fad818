/*
 * Stand-in for a device's registration in the device registry, part of the host that runs the
 * watchdog (001) and can't be had. Only the member the watchdog calls is here, and a constructor
 * for the host.
 */
package com.sun.jme.toolkit.deviceRegistry.api;

public class RegistrationData {

    private final String adapter;

    public RegistrationData(String adapter) {
        this.adapter = adapter;
    }

    /**
     * @return the name the device's adapter is registered under
     */
    public String getAdapter() {
        return adapter;
    }
}
