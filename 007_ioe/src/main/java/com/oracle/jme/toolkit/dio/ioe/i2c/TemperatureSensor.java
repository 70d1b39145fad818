/*
 * Simulates an I2C temperature sensor as a Swing panel whose slider sets the local temperature,
 * with high and low limits and a status register whose bits report a tripped limit. Values are
 * kept in device encoding, which equals degrees in the default range and degrees plus 64 in the
 * extended range; they are converted at the slider and at the labels. The bus writes a register
 * address to choose what the next read returns, or an address and a value to set the configuration
 * or a limit. Each read returns at most one byte and deselects the register. Every slider move or
 * limit write evaluates the status bits again and refreshes the labels and flags.
 */
package com.oracle.jme.toolkit.dio.ioe.i2c;

import com.oracle.jme.toolkit.dio.ioe.I2CSensor;
import com.oracle.jme.toolkit.dio.ioe.SensorPanel;
import com.sun.kvem.util.ToolkitResources;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TemperatureSensor extends SensorPanel implements I2CSensor {

    private static final int TEMP_DEFAULT_MIN = 0;
    private static final int TEMP_DEFAULT_MAX = 127;
    /**
     * The extended range of -64 to 191 degrees maps onto device values 0 to 255 through the +64
     * offset.
     */
    private static final int TEMP_EXTENDED_MIN = -64;
    private static final int TEMP_EXTENDED_MAX = 191;
    private static final int TEMP_INIT = 20;
    private static final int TEMP_RANGE_DEFAULT = 0;
    private static final int TEMP_RANGE_EXTENDED = 1;
    /**
     * The configuration register has separate addresses for writing (0x09) and reading (0x03), and
     * so do the limits (0x0b/0x0c to write, 0x05/0x06 to read).
     */
    private static final int REG_LOCAL_TEMP_VALUE_ADDR = 0x00;
    private static final int REG_CONFIG1_WRITE_ADDR = 0x09;
    private static final int REG_CONFIG1_READ_ADDR = 0x03;
    private static final int REG_LOCAL_TEMP_HIGH_LIMIT = 0x0b;
    private static final int REG_LOCAL_TEMP_LO_LIMIT = 0x0c;
    private static final int READ_UNDEFINED = -1;
    private static final int READ_LOCAL_TEMP_VALUE = 0x00;
    private static final int READ_STATUS_1 = 0x02;
    private static final int READ_LOCAL_TEMP_HI_LIMIT = 0x05;
    private static final int READ_LOCAL_TEMP_LO_LIMIT = 0x06;
    private static final int TEMP_DEFAULT_LOCAL_HI_LIMIT = 85;
    private static final int TEMP_DEFAULT_LOCAL_LO_LIMIT = 0;
    private int regLocalTempValue = TEMP_INIT;
    private int regStatus1 = 0;
    /**
     * Field initializers run while tempRange is still the default, so the limits start as device
     * values 85 and 0.
     */
    private int regLocalTempHiLimit = userTempToDeviceTemp(TEMP_DEFAULT_LOCAL_HI_LIMIT);
    private int regLocalTempLoLimit = userTempToDeviceTemp(TEMP_DEFAULT_LOCAL_LO_LIMIT);
    private byte regConfig1 = 0;
    private int tempRange = TEMP_RANGE_DEFAULT;
    /**
     * Set by a write that names a readable register and reset by every read that passes the
     * argument check.
     */
    private int readMode = READ_UNDEFINED;
    private JSlider tempChanger;
    private JTextField lowLimit = createViewField();
    private JTextField highLimit = createViewField();
    private InterruptFlag lowLimitTripped = new InterruptFlag();
    private InterruptFlag highLimitTripped = new InterruptFlag();

    public TemperatureSensor() {
        super("ORION.TEMPERATURE-SENSOR");
        // The slider holds degrees, and each change stores the device encoding and checks the
        // limits again; in the extended range a slider value of 25 stores 89.
        tempChanger = createSlider(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                regLocalTempValue = userTempToDeviceTemp(tempChanger.getValue());
                checkLimits(regLocalTempValue);
            }
        });

        // setValue below can fire the listener, which relies on the limit fields already set by
        // the field initializers.
        tempChanger.setMinimum(TEMP_DEFAULT_MIN);
        tempChanger.setMaximum(TEMP_DEFAULT_MAX);
        tempChanger.setMajorTickSpacing(20);
        tempChanger.setMinorTickSpacing(1);
        tempChanger.setValue(TEMP_INIT);

        updateTempLimitText(true);

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".LIMIT.LOW")), new GridBagConstraints(
                0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0,
                0));
        add(lowLimit, new GridBagConstraints(
                1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                0, 0));

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".LIMIT.HIGH")), new GridBagConstraints(
                0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0,
                0));
        add(highLimit, new GridBagConstraints(
                1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                0, 0));

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".LIMIT.TRIPPED")), new GridBagConstraints(
                2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0,
                0));
        add(lowLimitTripped, new GridBagConstraints(
                3, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0,
                5), 0, 0));

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".LIMIT.TRIPPED")), new GridBagConstraints(
                2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0,
                0));
        add(highLimitTripped, new GridBagConstraints(
                3, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0,
                5), 0, 0));

        add(createSliderPanel(tempChanger, "VALUE"),
                new GridBagConstraints(0, 2, 4, 1, 1.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0,
                0));
    }

    /**
     * Shows both limits converted back to degrees and mirrors status bits 5 and 6 on the two
     * flags.
     */
    public void updateTempLimitText(final boolean immediate) {
        updateUI(immediate, new Runnable() {
            public void run() {
                highLimit.setText("" + deviceTempToUserTemp(regLocalTempHiLimit));
                lowLimit.setText("" + deviceTempToUserTemp(regLocalTempLoLimit));
                lowLimitTripped.setValue(isLowLimitTripped());
                highLimitTripped.setValue(isHighLimitTripped());
            }
        });
    }

    @Override
    public void initialize() {
        checkLimits(regLocalTempValue);
    }

    @Override
    public void close() {
        checkLimits(regLocalTempValue);
    }

    /**
     * Shift binds tighter than &, so this tests bit 6 (0x40); the low-limit check tests bit 5
     * (0x20).
     */
    private boolean isHighLimitTripped() {
        return (regStatus1 >>> 6 & 1) == 1;
    }

    private boolean isLowLimitTripped() {
        return (regStatus1 >>> 5 & 1) == 1;
    }

    /**
     * Returns one byte for a selected register and 0 otherwise, including on a second read,
     * because readMode is reset whenever the arguments pass the first check.
     */
    public int read(byte[] data, int length) {
        int result = 0;
        if ((data == null) || (data.length < 1) || length < 1) {
            return result;
        }
        switch (readMode) {
            case READ_LOCAL_TEMP_VALUE:
                // The cast keeps the low eight bits, so device value 200 in the extended range
                // arrives as the byte 0xC8.
                data[result] = (byte) regLocalTempValue;
                result = 1;
                break;
            case READ_STATUS_1:
                data[result] = (byte) regStatus1;
                result = 1;
                // The status byte is copied before the reset, so the caller sees the tripped bits
                // once; the next slider move or limit write sets them again if the value is still
                // out of bounds.
                resetStatusRegister1();
                break;
            case REG_CONFIG1_READ_ADDR:
                data[result] = regConfig1;
                result = 1;
                break;
            case READ_LOCAL_TEMP_HI_LIMIT:
                data[result] = (byte) regLocalTempHiLimit;
                result = 1;
                break;
            case READ_LOCAL_TEMP_LO_LIMIT:
                data[result] = (byte) regLocalTempLoLimit;
                result = 1;
                break;
        }
        readMode = READ_UNDEFINED;
        return result;
    }

    /**
     * Adds the 64-degree offset only in the extended range, so 25 becomes 89 there and stays 25 in
     * the default range.
     */
    private int userTempToDeviceTemp(final int userTemp) {
        if (tempRange == TEMP_RANGE_EXTENDED) {
            return userTemp + 64;
        } else {
            return userTemp;
        }
    }

    private int deviceTempToUserTemp(final int deviceTemp) {
        if (tempRange == TEMP_RANGE_EXTENDED) {
            return deviceTemp - 64;
        } else {
            return deviceTemp;
        }
    }

    public void write(byte[] data) {
        if ((data == null) || (data.length == 0)) {
            return;
        }
        // Address 0x00 only selects the temperature for reading, and any value byte after it is
        // ignored.
        if (data[0] == REG_LOCAL_TEMP_VALUE_ADDR) {
            readMode = READ_LOCAL_TEMP_VALUE;
        } else if (data[0] == REG_CONFIG1_WRITE_ADDR) {
            if (data.length < 2) {
                return;
            }
            regConfig1 = data[1];
            // Bit 2 of the configuration register selects the extended temperature range.
            int newTempRange = (regConfig1 >> 2) & 1;
            // An unchanged range bit leaves the slider as it is; the stored limits keep their
            // device values across a range change.
            if (newTempRange == tempRange) {
                return;
            }
            // tempRange is set before the bounds change because moving the bounds can clamp the
            // slider and fire its listener, which encodes the value using tempRange.
            tempRange = newTempRange;
            if (tempRange == TEMP_RANGE_EXTENDED) {
                tempChanger.setMinimum(TEMP_EXTENDED_MIN);
                tempChanger.setMaximum(TEMP_EXTENDED_MAX);
            } else {
                tempChanger.setMinimum(TEMP_DEFAULT_MIN);
                tempChanger.setMaximum(TEMP_DEFAULT_MAX);
            }
        } else if (data[0] == REG_LOCAL_TEMP_HIGH_LIMIT) {
            if (data.length < 2) {
                return;
            }
            // The value byte is read as unsigned 0 to 255 and clamped to the slider bounds in
            // degrees before storing, and the status is then checked against the new limit.
            regLocalTempHiLimit = adjustTempLimit(data[1] & 0xff);
            checkLimits(regLocalTempValue);
        } else if (data[0] == REG_LOCAL_TEMP_LO_LIMIT) {
            if (data.length < 2) {
                return;
            }
            regLocalTempLoLimit = adjustTempLimit(data[1] & 0xff);
            checkLimits(regLocalTempValue);
        } else if ((data[0] == READ_LOCAL_TEMP_HI_LIMIT)
                || (data[0] == READ_LOCAL_TEMP_LO_LIMIT)
                || (data[0] == READ_STATUS_1)
                || (data[0] == REG_CONFIG1_READ_ADDR)) {
            // Only these four read addresses set readMode, and any other address byte is ignored.
            readMode = data[0];
        }
    }

    /**
     * Clamps a device value to the slider's range in degrees. In the default range a raw 200
     * becomes 127; in the extended range a raw 10 is -54 degrees and stays 10.
     */
    private int adjustTempLimit(final int value) {
        return userTempToDeviceTemp(Math.max(Math.min(
                deviceTempToUserTemp(value), tempChanger.getMaximum()), tempChanger.getMinimum()));
    }

    /**
     * Comparisons are strict, so a temperature equal to a limit trips nothing: with high limit 85,
     * device value 86 sets 0x40 and 85 clears it. 0xbf and 0xdf clear only bit 6 and bit 5
     * respectively.
     */
    private void checkLimits(final int val) {
        if (val > regLocalTempHiLimit) {
            regStatus1 |= 0x40;
        } else {
            regStatus1 &= 0xbf;
        }
        if (val < regLocalTempLoLimit) {
            regStatus1 |= 0x20;
        } else {
            regStatus1 &= 0xdf;
        }
        updateTempLimitText(false);
    }

    /**
     * Clears both tripped bits after a status read and refreshes the flags to match.
     */
    private void resetStatusRegister1() {
        regStatus1 &= 0xbf;
        regStatus1 &= 0xdf;
        updateTempLimitText(false);
    }
}
