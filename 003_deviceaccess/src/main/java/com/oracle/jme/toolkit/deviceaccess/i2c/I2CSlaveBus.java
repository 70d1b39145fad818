package com.oracle.jme.toolkit.deviceaccess.i2c;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveBus;
import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;

import java.io.IOException;

/**
 * <p>
 * The interface to the I2C bus for all i2c devices.
 * </p>
 * This interface is used for establishing contacts with Java Micro Embedded I2C slave bus devices.
 */
public interface I2CSlaveBus extends SlaveBus {

    /**
     * Device identifier interface.
     */
    public interface I2CSlaveIdentifier extends SlaveIdentifier {
    }

    /**
     * Read bytes from the i2c slave.
     *
     *@param rxbuffer
     *            the buffer where data is read to from the i2c.
     *@param len
     *            the number of bytes to read.
     *@param slave
     *            the slave the bus is communicating with
     *@return the number of bytes read
     * @throws IOException
     *             if error occurs during processing.
     */
    int read(byte[] rxbuffer, int len, SlaveIdentifier slave) throws IOException;

    /**
     * Write bytes to the i2c slave.
     *
     * @param txbuffer
     *            the buffer containing the data to transmit to the i2c slave.
     * @param slave
     *            the slave the bus is communicating with
     * @throws IOException
     *             if error occurs during processing.
     */
    void write(byte[] txbuffer, SlaveIdentifier slave) throws IOException;
}
