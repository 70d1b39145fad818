package com.oracle.jme.toolkit.deviceaccess.i2c;

import java.io.IOException;

/**
 * I2C slave bus device access interface.
 *
 * This interface is used for establishing contacts with Java Micro Embedded I2C slave bus devices.
 *
 */
public interface I2CSlaveBus {

    /**
     * Device identifier interface.
     */
    public interface I2CSlaveIdentifier {

        /**
         * Returns the ID of the bus device.
         *
         * @return the bus device ID.
         */
        int getID();

        /**
         * Returns the name of the bus device.
         *
         * @return the bus device name.
         */
        String getName();

        /**
         * Returns the bus number of the bus device.
         *
         * @return the bus device number.
         */
        int getBusNumber();

        /**
         * Returns the slave address of the bus device.
         *
         * @return the bus device slave address.
         */
        int getAddress();
    }

    // <editor-fold defaultstate="collapsed" desc="declarations">
    /**
     * Read data from the addressed I2C slave bus device.
     *
     * @param buffer a {@code byte} buffer.
     * @param size the length of the buffer.
     * @param device the I2C slave to be acted upon.
     * @return the number of {@code byte} values which were read.
     * @throws IOException if the read failed.
     */
    public int read(byte[] buffer, int size, I2CSlaveIdentifier device) throws IOException;

    /**
     * Write data to the addressed I2C slave bus device.
     *
     * @param buffer a {@code byte} buffer.
     * @param device the I2C slave to be acted upon.
     * @throws IOException if the write failed.
     */
    public void write(byte[] buffer, I2CSlaveIdentifier device) throws IOException;

    /**
     * Initialize the addressed I2C slave bus device.
     *
     * @param device the I2C slave to be acted upon.
     * @throws IOException if the initialization failed.
     */
    public void initialize(I2CSlaveIdentifier device) throws IOException;

    /**
     * Terminate the I2C slave bus device.
     *
     * @param device the device to be closed.
     * @throws IOException if the device cannot be closed.
     */
    public void close(I2CSlaveIdentifier device) throws IOException;
    // </editor-fold>
}
