/*
 * Lifecycle contract that the bus calls when it initializes or closes a sensor.
 */
package com.oracle.jme.toolkit.dio.ioe;

public interface Sensor {
    void initialize();

    void close();

}
