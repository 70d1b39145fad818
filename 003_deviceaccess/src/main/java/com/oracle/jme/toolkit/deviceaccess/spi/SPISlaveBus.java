package com.oracle.jme.toolkit.deviceaccess.spi;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveBus;
import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;

import java.io.IOException;

/**
 * <p>
 * The interface to the SPI bus for all spi devices.
 * </p>
 * This interface is used for establishing contacts with Java Micro Embedded SPI slave bus devices.
 */
public interface SPISlaveBus extends SlaveBus {

    /**
     * Device identifier interface.
     */
    public interface SPISlaveIdentifier extends SlaveIdentifier {
    }

    /**
     * Write bytes to the spi slave, and reads back.
     *
     * @param txbuffer
     *            the buffer containing the data to transmit from the spi.
     * @param txCount
     *            the number of bytes to write
     * @param rxbuffer
     *            the buffer where data is read to from the spi.
     * @param rxCount
     *            the number of bytes to read.
     * @param slave
     *            the slave the bus is communicating with
     * @return the result of the transfer
     * @throws IOException
     *             if error occurs during processing.
     */
    int writeAndRead(byte[] txbuffer, int txCount, byte[] rxbuffer, int rxCount, SlaveIdentifier slave) throws IOException;

}
