/*
 * Adapts a SlaveBus to the simulated sensors: subclasses map each slave identifier to a sensor
 * through getSensor, and initialize and close forward to that sensor, doing nothing when getSensor
 * returns null.
 */
package com.oracle.jme.toolkit.dio.ioe;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveBus;
import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;

import java.io.IOException;

public abstract class OrionSlaveBus<T extends Sensor> implements SlaveBus {
    protected abstract T getSensor(SlaveIdentifier id);

    @Override
    public void initialize(SlaveIdentifier id) throws IOException {
        Sensor sensor = getSensor(id);

        if (sensor != null) {
            sensor.initialize();
        }
    }

    @Override
    public void close(SlaveIdentifier id) throws IOException {
        Sensor sensor = getSensor(id);

        if (sensor != null) {
            sensor.close();
        }
    }
}
