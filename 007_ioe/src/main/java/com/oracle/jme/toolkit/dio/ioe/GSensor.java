/*
 * Simulates a three-axis accelerometer as a Swing panel backed by a 22-byte register array that a
 * bus reads and writes. Each X, Y or Z slider encodes its milli-g value into a two-byte register
 * pair whenever it changes, using the current range to scale it. Over I2C, a one-byte write sets a
 * read address and the next read copies registers from there, while longer writes carry
 * address/value pairs. Over SPI, one writeAndRead call either reads or writes, chosen by bit 7 of
 * the first byte. Writes to register 0x14 change range and bandwidth, which rescale the sliders
 * and refresh the labels.
 */
package com.oracle.jme.toolkit.dio.ioe;

import com.sun.kvem.util.ToolkitResources;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class GSensor extends SensorPanel implements I2CSensor, SPISensor {
    private static final int BMA150_BW_25HZ  = 0;
    private static final int BMA150_BW_50HZ  = 1;
    private static final int BMA150_BW_100HZ = 2;
    private static final int BMA150_BW_190HZ = 3;
    private static final int BMA150_BW_375HZ = 4;
    private static final int BMA150_BW_750HZ = 5;
    private static final int BMA150_BW_1500HZ = 6;
    private static final int BMA150_RANGE_2G = 0;
    private static final int BMA150_RANGE_4G = 1;
    private static final int BMA150_RANGE_8G = 2;
    /**
     * Marks that no read address is pending; only a one-byte I2C write sets a valid one.
     */
    private static final int I2C_INVALID_ADDR    = -1;
    /**
     * Maps range codes to slider limits in milli-g; the range field shows these divided by 1000.
     */
    private static final Map<Integer, Integer> rangeKeyToValue     = new HashMap<Integer, Integer>();
    static {
        rangeKeyToValue.put(BMA150_RANGE_2G, 2000);
        rangeKeyToValue.put(BMA150_RANGE_4G, 4000);
        rangeKeyToValue.put(BMA150_RANGE_8G, 8000);
    }
    /**
     * Maps bandwidth codes to the hertz value shown in the bandwidth field.
     */
    private static final Map<Integer, Integer> bandwidthKeyToValue = new HashMap<Integer, Integer>();
    static {
        bandwidthKeyToValue.put(BMA150_BW_25HZ,   25);
        bandwidthKeyToValue.put(BMA150_BW_50HZ,   50);
        bandwidthKeyToValue.put(BMA150_BW_100HZ, 100);
        bandwidthKeyToValue.put(BMA150_BW_190HZ, 190);
        bandwidthKeyToValue.put(BMA150_BW_375HZ, 375);
        bandwidthKeyToValue.put(BMA150_BW_750HZ, 750);
        bandwidthKeyToValue.put(BMA150_BW_1500HZ, 1500);
    }
    /**
     * Both hold codes, not physical values; the defaults match 0x30, the starting value of
     * register 0x14.
     */
    private int range = BMA150_RANGE_8G;
    private int bandwidth = BMA150_BW_25HZ;
    /**
     * Start address for the next I2C read, consumed and reset by read.
     */
    private int i2cReadStartAddr = I2C_INVALID_ADDR;
    private JSlider sliderX;
    private JSlider sliderY;
    private JSlider sliderZ;
    private JTextField rangeLabel;
    private JTextField bandwidthLabel;

    /*
     * Register block, indexed by register address.
     * 0x02-0x07 hold the X, Y and Z acceleration set by the sliders,
     * 0x14 holds the range and bandwidth settings.
     */
   byte[] sensorMemory = new byte[] {
                0x02,
                (byte) 0x12,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x64,
                0x00,
                0x00,
                0x03,
                0x14,
                (byte) 0x96,
                (byte) 0xa0,
                (byte) 0x96,
                0x00,
                0x00,
                (byte) 0xa2,
                0x0d,
                0x30, // 14 range (8G) and bandwidth
                (byte) 0x80,
        };

   public GSensor() {
        super("ORION.G-SENSOR");

        // Offsets 2, 4 and 6 are the first byte of each axis register pair.
        sliderX = createSlider(2);
        sliderY = createSlider(4);
        sliderZ = createSlider(6);

        rangeLabel     = createViewField();
        bandwidthLabel = createViewField();

        // With initialize true the range update runs at once, setting each slider to plus or minus
        // 8000 and value 0, which fires the slider listeners and writes the encoded value into the
        // registers.
        accRangeChanged(true);
        // Called after the ranges are set, so the preferred size it widens already includes the
        // tick labels.
        adjustSlidersSize(sliderX, sliderY, sliderZ);
        bandwidthChanged(true);

        // Row 0 holds the range and bandwidth captions with their read-only fields; rows 1 to 3
        // each hold one axis panel spanning all four columns.
        add(new JLabel(ToolkitResources.getString(getUiKey() + ".RANGE")), new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        add(rangeLabel, new GridBagConstraints(
                1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 0), 0, 0));
        add(new JLabel(ToolkitResources.getString(getUiKey() + ".BANDWIDTH")), new GridBagConstraints(
                2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 0), 0, 0));
        add(bandwidthLabel, new GridBagConstraints(
                3, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));

        add(createSliderPanel(sliderX, "ACCELERATION.X"), new GridBagConstraints(
                0, 1, 4, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));
        add(createSliderPanel(sliderY, "ACCELERATION.Y"), new GridBagConstraints(
                0, 2, 4, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 0, 5), 0, 0));
        add(createSliderPanel(sliderZ, "ACCELERATION.Z"), new GridBagConstraints(
                0, 3, 4, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
   }

   /**
    * The value is in milli-g and is divided by 4, 8 or 16 for the 2G, 4G or 8G range, giving a
    * signed 10-bit count; 8000 at 8G becomes 500, and -500 keeps its two's complement low bits
    * 0x20C. Any other range code leaves the value undivided.
    */
   private byte[] getBytesByGvalue(int value) {
        short shortValue = (short) value;

        switch(range) {
        case BMA150_RANGE_2G:
            shortValue /= 4;
            break;
        case BMA150_RANGE_4G:
            shortValue /= 8;
            break;
        case BMA150_RANGE_8G:
            shortValue /= 16;
            break;
        default:
            break;
        }
        // The low two bits go to bits 6-7 of the first byte, with bit 0 always set, and bits 2-9
        // fill the second byte; 500 (0x1F4) gives 0x01 and 0x7D.
        return new byte[] {
                (byte) (0x01 + ((shortValue & 0x03) <<6)),
                (byte) ( (shortValue & 0x3FC) >> 2)
        };
    }

    /**
     * The listener rewrites both bytes of the axis pair each time the slider value changes.
     */
    private JSlider createSlider(final int memoryOffset) {
        return createSlider(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent event) {
                    byte[] bs = getBytesByGvalue(((JSlider) event.getSource()).getValue());

                    sensorMemory[memoryOffset + 0] = bs[0];
                    sensorMemory[memoryOffset + 1] = bs[1];
                }
            });
    }

    /**
     * Used to set values to the internal registers container
     * @param address register address
     * @param value new register value
     * @return false if unsupported address found, true - otherwise
     */
    private boolean updateMemory(byte address, byte value) {
        // Only 0x0A-0x11, 0x14 and 0x15 are writable, so the acceleration pairs cannot be
        // overwritten; a negative byte address fails every test and is never used as an index.
        // Both callers ignore a false result, so rejected pairs are dropped without notice.
        if ((address >= 0x0A && address <= 0x11) || (address == 0x14) || (address == 0x15)) {
            sensorMemory[address] = value;
            if (address == 0x14) {
                // Bits 3-4 give the range and bits 0-2 give the bandwidth; for example 0x30, the
                // starting value, gives range 2 (8G) and bandwidth 0 (25 Hz).
                range = (value & 0x18) >> 3;
                bandwidth = value & 0x07;
                // Range code 3 and bandwidth code 7 have no map entry, so these calls then leave
                // the sliders and fields unchanged; passing false queues the UI work on the event
                // thread.
                accRangeChanged(false);
                bandwidthChanged(false);
            }
            return true;
        }
        return false;
    }

    private void bandwidthChanged(boolean initialize) {
        final Integer bandwidthValue = bandwidthKeyToValue.get(bandwidth);
        if (bandwidthValue != null) {
            updateUI(initialize, new Runnable() {
                    @Override
                    public void run() {
                        bandwidthLabel.setText(ToolkitResources.format(getUiKey() + ".BANDWIDTH.VALUE", bandwidthValue));
                    }
                });
        }
    }

    /**
     * Ticks split the span into eight major steps of four minor steps each; a limit of 8000 gives
     * a 16000 span, major spacing 2000 and minor spacing 500.
     */
    private void accRangeChanged(int limit, JSlider slider, boolean reset) {
        int minValue = -limit;
        int maxValue = limit;
        int majorTickSpacing = (maxValue - minValue) / 8;
        int minorTickSpacing = majorTickSpacing / 4;

        slider.setMinimum(-limit);
        slider.setMaximum(limit);
        slider.setMajorTickSpacing(majorTickSpacing);
        slider.setMinorTickSpacing(minorTickSpacing);
        // On reset the slider returns to 0; otherwise its value is clamped into the new limits, so
        // 6000 becomes 4000 when the range drops to 4G.
        slider.setValue(reset ? 0 : Math.min(Math.max(minValue, slider.getValue()), maxValue));
        // Labels are rebuilt because the previous table still carries the old range's numbers.
        slider.setLabelTable(slider.createStandardLabels(majorTickSpacing));
    }

    private void accRangeChanged(final boolean initialize) {
        final Integer rangeValue = rangeKeyToValue.get(range);

        if (rangeValue != null) {
            // Sliders reset to 0 only during construction; later range writes keep the current
            // positions where they fit.
            updateUI(initialize, new Runnable() {
                    @Override
                    public void run() {
                        accRangeChanged(rangeValue, sliderX, initialize);
                        accRangeChanged(rangeValue, sliderY, initialize);
                        accRangeChanged(rangeValue, sliderZ, initialize);
                        // Shown in g, so 8000 gives 8.
                        rangeLabel.setText(ToolkitResources.format(getUiKey() + ".RANGE.VALUE", rangeValue / 1000));
                    }
                });
        }
    }


    @Override
    public int read(byte[] rxData, int count) {
        int i = 0;

        // Nothing is copied unless a one-byte write has set the start address first.
        if ((this.i2cReadStartAddr == I2C_INVALID_ADDR)
                || (count <= 0)
                || (rxData == null)
                || (rxData.length == 0)) {
            return 0;
        }
        try {
            /* Iterate starting from the address set by the last write.
             * Bytes past the end of the register block are ignored.
             */
            for (i=0; i<count; i++) {
                // Copying stops when count, rxData or the register block runs out, whichever is
                // first, and i is then the number copied; a negative start address, from a byte of
                // 0x80 or above, fails at once and returns 0.
                rxData[i] = sensorMemory[this.i2cReadStartAddr+i];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        // The address is used once, so each read needs a new address write before it.
        this.i2cReadStartAddr = I2C_INVALID_ADDR;

        return i;
    }

    @Override
    public void write(byte[] txData) {
        if (txData == null) {
            return;
        }

        // The byte is sign-extended, so addresses 0x80-0xFF become negative and make the next read
        // return 0.
        if (txData.length == 1) {
            i2cReadStartAddr = txData[0];
        } else if (txData.length > 1) {
            // i2c write of register address/value pairs, just write them to registers
            for (int i=0; ((i + 1) < txData.length); i=i+2) {
                // Pairs are applied in order and an odd trailing byte is ignored; [0x14, 0x2A]
                // sets range code 1 (4G) and bandwidth code 2 (100 Hz).
                updateMemory(txData[i], txData[i+1]);
            }
        }
    }

    // Device performs writeAndRead to internal registers over SPI
    @Override
    public int writeAndRead(byte[] writeBytes, int writeCount, byte[] readBytes, int readCount) {
        int i = 0;
        int bytesToWrite = writeCount;

        // msb of first write byte determines R/W or W mode
        // set = Read mode
        if (bytesToWrite < 0) {
            // A negative writeCount is treated as no bytes written.
            bytesToWrite = 0;
        }
        // This returns before either mode runs, so a write-mode transfer also needs a positive
        // readCount to take effect.
        if (readCount <= 0) {
            return 0;
        }
        if ((writeBytes[0] & 0x80) != 0) {
            // Read mode
            int readOffset = 0;

            if (bytesToWrite == 0) {
                // There was no dummy byte written out,
                // so the first read byte is filled with 0xFF
                readBytes[0] = (byte) 0xFF;
                readOffset = 1;
            } else {
                // Have dummy byte, just reduce bytesToWrite by 1
                // because first byte of write array is actually register address
                bytesToWrite--;
            }

            // With writeBytes[0] of 0x82 and writeCount 1 no extra bytes remain and reading starts
            // at register 2; writeCount 3 would start two registers later, at 4.
            int indexOfFirstRegister = (writeBytes[0] & 0x7f) + bytesToWrite;

            int memoryLength = sensorMemory.length;

            // The copy ends at the last register or the last slot of readBytes, whichever comes
            // first.
            for (i=indexOfFirstRegister; i<memoryLength; i++) {
                if ((i - indexOfFirstRegister + readOffset) < readBytes.length) {
                    // Copy what was read from the "registers" to the buffer
                    readBytes[i - indexOfFirstRegister + readOffset] = sensorMemory[i];
                } else {
                    // stop if readBytes buffer is full
                    break;
                }
            }
            // Fill extra bytes (if any) with a constant value
            for (i=Math.max(readOffset, memoryLength - indexOfFirstRegister + readOffset); i<readBytes.length; i++) {
                // In the example above filling starts at 22 - 2 = 20; readBytes.length, not
                // readCount, bounds both loops.
                readBytes[i] = (byte)0xFF;
            }
        } else {  // Write mode
            // first write byte is the starting register address
            byte register = writeBytes[0];
            // Update the "register block" with the bytes supplied
            // in the write array from an application
            for (i=1; i<writeBytes.length; i++) {
                // Registers auto-increment from the start address, so [0x14, 0x30, 0x80] writes
                // 0x14 and 0x15; the loop runs over the whole array, not writeCount.
                updateMemory((byte)(register + i - 1), writeBytes[i]);
            }
        }

        // readCount is returned in both modes, whatever was actually copied.
        return readCount;
    }
}
