package com.oracle.jme.toolkit.deviceaccess.spi;

import java.io.IOException;

/**
 * SPI slave bus device access interface.
 *
 * This interface is used for establishing contacts with Java Micro Embedded SPI slave bus devices.
 *
 */
public interface SPISlaveBus {

    /**
     * Device identifier interface.
     */
    public interface SPISlaveIdentifier {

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
     * Write data to and read data from the addressed SPI slave bus device.
     *
     * @param outBuffer the {@code byte} buffer to be written.
     * @param writeSize the number of bytes to write.
     * @param inBuffer the {@code byte} buffer to read into.
     * @param readSize the number of bytes to read.
     * @param device the SPI slave to be acted upon.
     * @return the number of {@code byte} values which were read.
     * @throws IOException if the transfer failed.
     */
    public int writeAndRead(byte[] outBuffer, int writeSize, byte[] inBuffer, int readSize, SPISlaveIdentifier device) throws IOException;

    /**
     * Initialize the addressed SPI slave bus device.
     *
     * @param device the SPI slave to be acted upon.
     * @throws IOException if the initialization failed.
     */
    public void initialize(SPISlaveIdentifier device) throws IOException;

    /**
     * Terminate the SPI slave bus device.
     *
     * @param device the device to be closed.
     * @throws IOException if the device cannot be closed.
     */
    public void close(SPISlaveIdentifier device) throws IOException;
    // </editor-fold>
}
