/*
 * Contract for sensors reached over SPI, where one call writes and reads bytes.
 */
package com.oracle.jme.toolkit.dio.ioe;

public interface SPISensor extends Sensor {
    int writeAndRead(byte[] writeData, int bytesToWrite, byte[] readData, int bytesToRead);
}
