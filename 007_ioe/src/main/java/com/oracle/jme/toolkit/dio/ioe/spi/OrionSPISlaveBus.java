/*
 * Routes SPI write-and-read transfers to an emulated accelerometer that is shown in a Swing events
 * panel. The panel's initialize callback creates the GSensor and places it above vertical glue.
 * Until that callback runs, gSensor stays null and every lookup returns null. writeAndRead looks
 * up the sensor for a slave identifier and delegates the transfer to it, returning 0 when nothing
 * matches.
 */
package com.oracle.jme.toolkit.dio.ioe.spi;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveEventsPanel;
import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;
import com.oracle.jme.toolkit.deviceaccess.spi.SPISlaveBus;
import com.oracle.jme.toolkit.dio.ioe.GSensor;
import com.oracle.jme.toolkit.dio.ioe.OrionSlaveBus;
import com.oracle.jme.toolkit.dio.ioe.SPISensor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.Box;

/**
 * SPI bus for Orion
 */
public class OrionSPISlaveBus extends OrionSlaveBus<SPISensor> implements SPISlaveBus {
    /** SPI bus number */
    private static final int G_SENSOR_BUS_NUMBER = 1;
    
    /** Accelerometer address on the bus */
    private static final int G_SENSOR_ADDRESS = 400;

    /**
     * Built once in the constructor and returned by contributeEventsPanel, so every caller gets
     * the same panel instance.
     */
    private final SlaveEventsPanel panel;

    /**
     * Set only by the panel's initialize and read by getSensor.
     */
    private GSensor gSensor = null;

    public OrionSPISlaveBus() {
        panel = new SlaveEventsPanel() {
            @Override
            public void initialize() {
                setLayout(new GridBagLayout());

                gSensor = new GSensor();
                
                add(gSensor, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

                // and stick something in the final row which expands to take up the rest of the space
                add(Box.createVerticalGlue(), new GridBagConstraints(0, 1, 1, 1, 0, 1.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
            }
        };
    }

    @Override
    public SlaveEventsPanel contributeEventsPanel() {
        return panel;
    }

    @Override
    protected SPISensor getSensor(SlaveIdentifier identifier) {
        if (gSensor != null) {
            // Only bus 1 at address 400 maps to the sensor; a null identifier or any other pair
            // falls through to null.
            if ((identifier != null) && (identifier.getBusNumber() == G_SENSOR_BUS_NUMBER) && (identifier.getAddress() == G_SENSOR_ADDRESS)) {
                return gSensor;
            }   
        }
        
        return null;
    }
    
    @Override
    public int writeAndRead(byte[] writeBuffer, int writeCount, byte[] readBuffer, int readCount, SlaveIdentifier identifier) throws IOException {
        SPISensor sensor = getSensor(identifier);
        
        if (sensor != null) {
            return sensor.writeAndRead(writeBuffer, writeCount, readBuffer, readCount);
        }
        
        // An unmatched identifier yields a zero count instead of an exception.
        return 0;
    }
}
