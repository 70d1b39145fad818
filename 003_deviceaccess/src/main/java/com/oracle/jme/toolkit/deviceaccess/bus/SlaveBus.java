package com.oracle.jme.toolkit.deviceaccess.bus;

import java.io.IOException;

/**
 * A common interface to serial buses (I2C, SPI...)
 */
public interface SlaveBus {

    /**
     * Initializes the specified slave, opening the needed resources as required.
     *
     * @param slave
     *            the slave to initialize
     * @throws IOException
     *             if error occurs during initialization.
     */
    void initialize(SlaveIdentifier slave) throws IOException;

    /**
     * Close the slave, cleaning up all allocated resources as required.
     *
     * @param slave
     *            the device to be closed.
     * @throws IOException
     *             if error occurs during processing.
     */
    void close(SlaveIdentifier slave) throws IOException;

    /**
     * @return the {@link SlaveEventsPanel} contributed by this {@link SlaveBus}
     *         implementation. Note that it must support multiple {@link SlaveEventsPanel} instances
     */
    SlaveEventsPanel contributeEventsPanel();
}
