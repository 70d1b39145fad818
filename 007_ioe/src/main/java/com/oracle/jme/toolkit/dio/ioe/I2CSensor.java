/*
 * Contract for sensors reached over I2C through separate write and read calls.
 */
package com.oracle.jme.toolkit.dio.ioe;

public interface I2CSensor extends Sensor {
    int read(byte[] rxData, int count);

    void write(byte[] txData);
}
