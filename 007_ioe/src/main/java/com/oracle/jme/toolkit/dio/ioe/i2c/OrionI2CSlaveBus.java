/*
 * Routes I2C reads and writes from the emulated bus to one of three sensor panels, chosen by bus
 * number and address, and supplies the Swing panel that hosts them. The sensors are created only
 * when the events panel's initialize runs. Until then getSensor finds nothing, so reads return 0
 * and writes are dropped.
 */
package com.oracle.jme.toolkit.dio.ioe.i2c;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveEventsPanel;
import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;
import com.oracle.jme.toolkit.deviceaccess.i2c.I2CSlaveBus;
import com.oracle.jme.toolkit.dio.ioe.GSensor;
import com.oracle.jme.toolkit.dio.ioe.I2CSensor;
import com.oracle.jme.toolkit.dio.ioe.OrionSlaveBus;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.Box;

public class OrionI2CSlaveBus
        extends OrionSlaveBus<I2CSensor>
        implements I2CSlaveBus {

    /**
     * All three sensors sit on bus 1 and only the address tells them apart: 0x38 for the G sensor,
     * 0x44 for light and 0x4b for temperature.
     */
    private static final int G_SENSOR_BUS_NUMBER = 1;
    private static final int G_SENSOR_ADDRESS = 0x38;

    private static final int LIGHT_SENSOR_BUS_NUMBER = 1;
    private static final int LIGHT_SENSOR_ADDRESS = 0x44;

    private static final int TEMP_SENSOR_BUS_NUMBER = 1;
    private static final int TEMP_SENSOR_ADDRESS = 0x4b;
    private final SlaveEventsPanel panel;
    private GSensor gSensor = null;
    private LightSensor lightSensor = null;
    private TemperatureSensor tempSensor = null;

    public OrionI2CSlaveBus() {
        // Stacks the three sensor panels in one column; vertical glue in the last row takes the
        // spare height so the sensors stay at the top.
        panel = new SlaveEventsPanel() {
            public void initialize() {
                setLayout(new GridBagLayout());
                gSensor = new GSensor();
                lightSensor = new LightSensor();
                tempSensor = new TemperatureSensor();

                add(gSensor, new GridBagConstraints(
                        0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                        0));

                add(lightSensor, new GridBagConstraints(
                        0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0,
                        0));

                add(tempSensor, new GridBagConstraints(
                        0, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0,
                        0));

                add(Box.createVerticalGlue(), new GridBagConstraints(
                        0, 3, 1, 1, 0.0D, 1.0D, GridBagConstraints.WEST,
                        GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0,
                        0));
            }
        };
    }

    public SlaveEventsPanel contributeEventsPanel() {
        return panel;
    }

    /**
     * Returns the sensor whose bus number and address both match. It returns null for a null
     * slave, an unknown bus or address, or when called before the sensors exist, so a slave on bus
     * 2 at 0x44 gets null.
     */
    protected I2CSensor getSensor(final SlaveIdentifier slave) {

        if ((gSensor != null) && (slave != null)
                && (slave.getBusNumber() == G_SENSOR_BUS_NUMBER)
                && (slave.getAddress() == G_SENSOR_ADDRESS)) {
            return gSensor;
        } else if ((lightSensor != null) && (slave != null)
                && (slave.getBusNumber() == LIGHT_SENSOR_BUS_NUMBER)
                && (slave.getAddress() == LIGHT_SENSOR_ADDRESS)) {
            return lightSensor;
        } else if ((tempSensor != null) && (slave != null)
                && (slave.getBusNumber() == TEMP_SENSOR_BUS_NUMBER)
                && (slave.getAddress() == TEMP_SENSOR_ADDRESS)) {
            return tempSensor;
        } else {
            return null;
        }
    }

    /**
     * Reports 0 bytes read when no sensor answers at that slave.
     */
    public int read(byte[] data, int length, SlaveIdentifier slave)
            throws IOException {
        int rc = 0;
        I2CSensor sensor = getSensor(slave);
        if (sensor != null) {
            rc = sensor.read(data, length);
        }
        return rc;
    }

    /**
     * A write to a slave with no matching sensor is dropped without error.
     */
    public void write(byte[] data, SlaveIdentifier slave) throws IOException {
        I2CSensor sensor = getSensor(slave);
        if (sensor != null) {
            sensor.write(data);
        }
    }
}
