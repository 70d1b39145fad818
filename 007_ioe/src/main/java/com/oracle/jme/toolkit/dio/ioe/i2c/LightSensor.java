/*
 * Simulates an I2C light sensor as a Swing panel, with a nine-byte register array holding command,
 * data and threshold bytes and a slider supplying the measured value. The bus calls write with one
 * byte to select a register and then calls read to fetch it. It calls write with an index and a
 * value to set a register: COMMAND1 writes set the reported sensor type, COMMAND2 writes set range
 * and resolution, and threshold writes recompute the limits. Moving the slider or changing the
 * limits checks the value against the thresholds again, which raises or clears the interrupt bit
 * in COMMAND1 and the on-screen flag. Every write and slider move re-encodes the data registers
 * from the slider.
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

public class LightSensor extends SensorPanel
        implements I2CSensor {

    /**
     * readMode holds this value when no register is selected, and read then returns 0 bytes.
     */
    private static final int READ_UNDEFINED = -1;
    private static final int COMMAND1 = 0;
    private static final int COMMAND2 = 1;
    private static final int DATA_LSB = 2;
    private static final int DATA_MSB = 3;
    private static final int INT_LT_LSB = 4;
    private static final int INT_LT_MSB = 5;
    private static final int INT_HT_LSB = 6;
    private static final int INT_HT_MSB = 7;
    private static final int TEST = 8;

    /**
     * Each row is the {min, max} pair for range index 0 to 3, shown by getRange; the index comes
     * from the low two bits of a COMMAND2 write.
     */
    private static final double[][] RANGES;
    /**
     * Data width in bits per resolution index, so index 0 (the default) gives 16 bits and index 3
     * gives 4; the width sets the slider maximum and the threshold mask.
     */
    private static final int[] RESOLUTIONS;
    /**
     * Register selected by the last one-byte write; read resets it to READ_UNDEFINED except after
     * reading COMMAND1.
     */
    private int readMode = READ_UNDEFINED;
    private LightSensorType type = LightSensorType.ALS;
    private int opMode = 0;
    private int range = 0;
    private int resolution = 0;
    /**
     * Register file indexed by the COMMAND1..TEST constants; the high threshold bytes start at
     * 0xff, so the initial limits are 0 and 65535 and the interrupt starts clear.
     */
    private byte[] sensorMemory = new byte[]{
        0x00, 0x00, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, 0
    };
    private int lowTH = 0;
    private int highTH = 65535;
    private JSlider lightChanger;
    private InterruptFlag interruptFlag;
    private JTextField lowLimitLabel = createViewField();
    private JTextField highLimitLabel = createViewField();
    private JTextField resolutionLabel = createViewField();
    private JTextField typeLabel = createViewField();
    private JTextField rangeLabel = createViewField();

    static {

        RANGES = new double[][]{
            {0.015d, 1000d}, {0.06d, 4000d}, {0.24d, 16000d}, {0.96d, 64000d}
        };
        RESOLUTIONS = new int[]{
            16, 12, 8, 4
        };

    }

    public LightSensor() {

        super("ORION.LIGHT-SENSOR");

        interruptFlag = new InterruptFlag();
        // Each slider move checks the thresholds first, then re-encodes the new value into the
        // data registers.
        lightChanger = createSlider(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                checkLimits(false);
                updateSensorMemory();
            }
        });

        // Resolution must be applied first, because updateLimits masks thresholds by it and
        // updateSensorMemory encodes the slider value with it.
        resolutionChanged(true);
        updateLimits(true);
        updateSensorMemory();
        typeChanged(true);
        rangeChanged(true);
        adjustSlidersSize(lightChanger);

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".TYPE")), new GridBagConstraints(
                0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0,
                0));
        add(typeLabel, new GridBagConstraints(
                1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0,
                0), 0, 0));

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".RANGE")), new GridBagConstraints(
                0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0,
                0));
        add(rangeLabel, new GridBagConstraints(
                1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0,
                0), 0, 0));

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".RESOLUTION")), new GridBagConstraints(
                0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0,
                0));
        add(resolutionLabel, new GridBagConstraints(
                1, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0,
                0), 0, 0));

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".LIMIT.LOW")), new GridBagConstraints(
                2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0,
                0));
        add(lowLimitLabel, new GridBagConstraints(
                3, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0,
                5), 0, 0));

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".LIMIT.HIGH")), new GridBagConstraints(
                2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0,
                0));
        add(highLimitLabel, new GridBagConstraints(
                3, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0,
                5), 0, 0));

        add(new JLabel(ToolkitResources.getString(
                getUiKey() + ".INTERRUPT")), new GridBagConstraints(
                2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0,
                0));
        add(interruptFlag, new GridBagConstraints(
                3, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0,
                5), 0, 0));
        add(createSliderPanel(lightChanger, "VALUE"),
                new GridBagConstraints(0, 3, 4, 1, 1.0D, 0.0D,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0,
                0));

    }

    /**
     * Formats the current range with a one-based number; for range 0 the arguments are 1, "0.015"
     * and "1000.0", because concatenating a double to a string keeps its decimal point.
     */
    private String getRange() {
        double rangeMin = RANGES[range][0];
        double rangeMax = RANGES[range][1];
        return ToolkitResources.format(getUiKey() + ".RANGE.VALUE", new Object[]{
                    (range + 1), "" + rangeMin, "" + rangeMax
                });
    }

    private int getResolution() {
        return RESOLUTIONS[resolution];
    }

    /**
     * Both lifecycle hooks only check the interrupt again against the current slider value.
     */
    public void initialize() {
        checkLimits(false);
    }

    public void close() {
        checkLimits(false);
    }

    /**
     * A slider value outside the closed interval [lowTH, highTH] sets bit 2 (0x04) of COMMAND1 and
     * the flag, and a value equal to a threshold counts as inside. With lowTH 10 and highTH 100,
     * slider 101 raises the interrupt and slider 100 clears it.
     */
    private void checkLimits(final boolean immediate) {
        if ((lowTH > lightChanger.getValue())
                || (lightChanger.getValue() > highTH)) {
            sensorMemory[COMMAND1] |= 0x04;
            updateUI(immediate, new Runnable() {
                public void run() {
                    interruptFlag.setValue(true);
                }
            });
        } else {
            clearInterruptFlag(immediate);
        }
    }

    private void clearInterruptFlag(final boolean immediate) {
        // 0xfb clears only bit 2 and leaves the other COMMAND1 bits as the bus wrote them.
        sensorMemory[COMMAND1] &= 0xfb;
        updateUI(immediate, new Runnable() {
            public void run() {
                interruptFlag.setValue(false);
            }
        });
    }

    /**
     * Rebuilds both thresholds from their LSB/MSB registers, masks them to the current resolution,
     * shows them and checks the interrupt again.
     */
    private void updateLimits(final boolean immediate) {
        // The shift sign-extends the MSB byte, so 0xff/0xff yields -1 here; the mask below turns
        // that into 65535 at 16 bits or 4095 at 12 bits.
        lowTH = (sensorMemory[INT_LT_MSB] << 8) | (0xff & sensorMemory[INT_LT_LSB]);
        highTH = (sensorMemory[INT_HT_MSB] << 8) | (0xff & sensorMemory[INT_HT_LSB]);
        // At 8 bits the mask is 0xff, so a threshold of 0x0123 becomes 0x23.
        int mask = (1 << getResolution()) - 1;
        lowTH &= mask;
        highTH &= mask;
        updateUI(immediate, new Runnable() {
            public void run() {
                lowLimitLabel.setText("" + lowTH);
                highLimitLabel.setText("" + highTH);
            }
        });
        checkLimits(immediate);
    }

    /**
     * Keeps DATA_LSB and DATA_MSB in step with the slider, so a bus read of those registers sees
     * the latest value.
     */
    private void updateSensorMemory() {
        byte[] dataBytes = getBytesByLightValue(lightChanger.getValue());
        sensorMemory[DATA_LSB] = dataBytes[0];
        sensorMemory[DATA_MSB] = dataBytes[1];
    }

    // Splits the light value into the LSB/MSB data register bytes for the current resolution.
    private byte[] getBytesByLightValue(int lightValue) {
        byte[] dataBytes = new byte[2];
        int lv = lightValue;
        // Each case places the low byte of the value in LSB and the rest in MSB. For 16 bits,
        // 0x1234 becomes LSB 0x34 and MSB 0x12. For 12 bits, 0xABC becomes 0xBC and 0x0A; for 8
        // and 4 bits, MSB is 0.
        switch (getResolution()) {
            case 4:
                dataBytes[0] = (byte) (lv & 0x0f);
                lv >>= 8;
                dataBytes[1] = (byte) (lv & 0x0f);
                break;
            case 8:
                for (int i = 0; i < 2; i++) {
                    dataBytes[i] = (byte) (lv & 0xff);
                    lv >>>= 8;
                }
                break;
            case 12:
                dataBytes[0] = (byte) (lv & 0xff);
                lv >>= 8;
                dataBytes[1] = (byte) (lv & 0x0f);
                break;
            case 16:
                for (int i = 0; i < 2; i++) {
                    dataBytes[i] = (byte) (lv & 0xff);
                    lv >>>= 8;
                }
                break;
        }
        return dataBytes;
    }

    /**
     * Returns how many bytes were copied into data, starting at index 0; it returns 0 while no
     * register is selected or when the buffer or length is empty.
     */
    public int read(byte[] data, int length) {
        int result = 0;
        if ((data == null) || (data.length == 0) || (length == 0)) {
            return result;
        }
        if (readMode == READ_UNDEFINED) {
            return result;
        }
        // A COMMAND1 read returns one byte whatever length asks for and clears the interrupt bit
        // and flag after the copy. It keeps COMMAND1 selected, so later reads repeat it without a
        // new select.
        if (readMode == COMMAND1) {
            data[result] = sensorMemory[COMMAND1];
            result++;
            clearInterruptFlag(false);
            return result;
        } else {
            // Copies consecutive registers starting at the selected one, and the exception ends
            // the copy at the end of sensorMemory or of data. Selecting INT_HT_MSB and asking for
            // 4 bytes copies registers 7 and 8 and returns 2.
            try {
                for (int i = 0; i < length; i++) {
                    data[result] = sensorMemory[readMode + i];
                    result++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        // Any read other than COMMAND1 deselects the register, so the next read needs a fresh
        // one-byte write.
        readMode = READ_UNDEFINED;
        return result;
    }

    public void write(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // A single byte selects the register to read next.
        if (data.length == 1) {
            // data[0] is a signed byte, so values from 0x80 up are negative and select TEST, just
            // as 9 and above do.
            if (data[0] < 0 || data[0] > TEST) {
                readMode = TEST;
            } else {
                readMode = data[0];
            }
            return;
        }
        // Two or more bytes are a register write: data[0] is the index and data[1] the value.
        // Extra bytes are ignored, and so is a write to a register that does not exist.
        if (data[0] < 0 || data[0] > TEST) {
            return;
        }
        // The raw byte is stored before it is decoded, so a COMMAND1 write also overwrites the
        // interrupt bit until the next limit check.
        sensorMemory[data[0]] = data[1];
        if (data[0] == COMMAND1) {
            opMode = data[1];
            // Exact values are matched after masking to unsigned: 0x40 or 0xC0 select IR, 0x60 or
            // 0xE0 select PROXIMITY, and any other value, 0 included, falls back to ALS.
            switch (opMode & 0xff) {
                case 64:
                case 192:
                    type = LightSensorType.IR;
                    break;
                case 96:
                case 224:
                    type = LightSensorType.PROXIMITY;
                    break;
                default:
                    type = LightSensorType.ALS;
            }
            typeChanged(false);
        } else if (data[0] == COMMAND2) {
            // Bits 0-1 give the range index and bits 2-3 the resolution index; writing 0x06
            // selects range 2 (0.24 to 16000) and 12-bit resolution.
            range = (data[1] & 0x03);
            resolution = (data[1] >> 2) & 0x03;
            rangeChanged(false);
            resolutionChanged(false);
        } else if (data[0] >= INT_LT_LSB && data[0] <= INT_HT_MSB) {
            updateLimits(false);
        }
        // Re-encodes the data registers for the possibly new resolution; if the write targeted
        // DATA_LSB or DATA_MSB, the slider value replaces it here.
        updateSensorMemory();
    }

    private void typeChanged(boolean immediate) {
        updateUI(immediate, new Runnable() {
            public void run() {
                typeLabel.setText(ToolkitResources.getString(
                        getUiKey() + ".TYPE." + type.name()));
            }
        });
    }

    private void rangeChanged(boolean immediate) {
        updateUI(immediate, new Runnable() {
            public void run() {
                rangeLabel.setText(getRange());
            }
        });
    }

    /**
     * Rescales the slider to the current bit width. At 16 bits the maximum is 65535, ticks fall
     * every 6553 and initialization sets the value to 13107; later calls clamp the existing value
     * into 0..maximum instead. At 4 bits the maximum is 15 with ticks every 1.
     */
    private void resolutionChanged(final boolean initialize) {
        final int resolutionMax = (1 << getResolution()) - 1;
        final int resolutionSpacing = resolutionMax / 10;
        updateUI(initialize, new Runnable() {
            public void run() {
                resolutionLabel.setText(ToolkitResources.format(getUiKey() + ".RESOLUTION.VALUE", getResolution()));
                lightChanger.setMaximum(resolutionMax);
                lightChanger.setMajorTickSpacing(resolutionSpacing);
                lightChanger.setValue(initialize
                        ? resolutionMax / 5
                        : Math.min(Math.max(0, lightChanger.getValue()), resolutionMax));
                lightChanger.setLabelTable(lightChanger.createStandardLabels(resolutionSpacing));
            }
        });
    }

    /**
     * Sensor mode decoded from COMMAND1; its name selects the TYPE label resource key.
     */
    private enum LightSensorType {

        ALS,
        PROXIMITY,
        IR
    }
}
