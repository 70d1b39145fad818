/*
 * Exercises the g-sensor, light sensor and temperature sensor behind the I2C and SPI buses. The
 * tests check register reads, writes that change range, resolution or limits, and the text the
 * events panel shows afterwards. Each test builds a bus, initializes its events panel, initializes
 * a slave, sets sliders on the Swing thread and then issues transfers from the test thread.
 * Draining the Swing queue after a write lets panel updates queued there run before the text
 * fields are inspected.
 */
package com.oracle.jme.toolkit.dio.ioe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveIdentifier;
import com.oracle.jme.toolkit.deviceaccess.i2c.I2CSlaveBus;
import com.oracle.jme.toolkit.dio.ioe.i2c.OrionI2CSlaveBus;
import com.oracle.jme.toolkit.dio.ioe.spi.OrionSPISlaveBus;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Drives the sample sensors through the buses the way the emulator does: the bus's events panel
 * is initialized on the Swing thread, then transfers come from another thread.
 */
public class OrionBusesTest {

    /**
     * The address doubles as the ID and the name is derived from it, so two calls with the same
     * bus and address describe the same slave.
     */
    private static SlaveIdentifier slave(final int bus, final int address) {
        return new I2CSlaveBus.I2CSlaveIdentifier() {
            public int getID() { return address; }
            public String getName() { return "slave" + address; }
            public int getBusNumber() { return bus; }
            public int getAddress() { return address; }
        };
    }

    /**
     * invokeAndWait throws if called on the Swing thread itself; these tests call it only from the
     * JUnit thread.
     */
    private static void onSwingThread(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /**
     * Posting an empty task and waiting for it ensures that every event queued before it, such as
     * a panel update triggered by a bus write, has already run.
     */
    private static void drainSwingQueue() throws Exception {
        onSwingThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Walks depth-first with the parent before its children, so get(0) is the outermost match and
     * slider indices follow the component order.
     */
    private static <T extends Component> List<T> find(Component root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                find(child, type, found);
            }
        }
        return found;
    }

    /**
     * Gathers the text of every text field under root, which is how the tests read what the panel
     * displays.
     */
    private static List<String> texts(Component root) {
        List<String> texts = new ArrayList<String>();
        for (JTextField field : find(root, JTextField.class, new ArrayList<JTextField>())) {
            texts.add(field.getText());
        }
        return texts;
    }

    /**
     * Initializes the panel before any slave, the same order the tests use throughout; a bus whose
     * panel was never initialized moves nothing.
     */
    private static OrionI2CSlaveBus i2cBus() throws Exception {
        final OrionI2CSlaveBus bus = new OrionI2CSlaveBus();
        onSwingThread(new Runnable() {
            public void run() {
                bus.contributeEventsPanel().initialize();
            }
        });
        return bus;
    }

    /**
     * Sets the register pointer with a one-byte write, then reads count bytes from that register
     * on, failing unless exactly count bytes come back.
     */
    private static byte[] readRegisters(I2CSlaveBus bus, SlaveIdentifier slave, int register, int count) throws Exception {
        bus.write(new byte[] {(byte) register}, slave);
        byte[] rx = new byte[count];
        assertEquals(count, bus.read(rx, count, slave));
        return rx;
    }

    @Test
    public void gSensorOverI2CReadsRegistersAndTheRangeRegisterChangesRangeAndEncoding() throws Exception {
        final OrionI2CSlaveBus bus = i2cBus();
        SlaveIdentifier gSensor = slave(1, 0x38);
        bus.initialize(gSensor);
        final GSensor panel = find(bus.contributeEventsPanel(), GSensor.class, new ArrayList<GSensor>()).get(0);
        onSwingThread(new Runnable() {
            public void run() {
                find(panel, JSlider.class, new ArrayList<JSlider>()).get(0).setValue(1000);
            }
        });
        // At 8 g the value is divided by 16: 62 = 0b111110 goes to bits 6-7 of the first byte and
        // the rest to the second.
        assertArrayEquals(new byte[] {(byte) 0x81, 0x0F, 0x01, 0x00}, readRegisters(bus, gSensor, 0x02, 4));

        // Writing 0x08 to range register 0x14 switches to ±4 g, and the panel shows this once the
        // Swing queue drains.
        bus.write(new byte[] {0x14, 0x08}, gSensor);
        drainSwingQueue();
        assertTrue(texts(panel).toString(), texts(panel).contains("\u00b14 g"));
        // At 4 g the divisor is 8: 125 = 0b1111101.
        assertArrayEquals(new byte[] {0x41, 0x1F}, readRegisters(bus, gSensor, 0x02, 2));
        // The range register reads back exactly the 0x08 that was written.
        assertArrayEquals(new byte[] {0x08}, readRegisters(bus, gSensor, 0x14, 1));
    }

    @Test
    public void gSensorOverSPIReadsWithBit7SetAndWritesRegistersWithout() throws Exception {
        final OrionSPISlaveBus bus = new OrionSPISlaveBus();
        onSwingThread(new Runnable() {
            public void run() {
                bus.contributeEventsPanel().initialize();
            }
        });
        SlaveIdentifier gSensor = slave(1, 400);
        bus.initialize(gSensor);
        final GSensor panel = find(bus.contributeEventsPanel(), GSensor.class, new ArrayList<GSensor>()).get(0);
        onSwingThread(new Runnable() {
            public void run() {
                find(panel, JSlider.class, new ArrayList<JSlider>()).get(2).setValue(8000);
            }
        });

        // A read of six registers from X to Z returns all six; at 8 g, 8000 / 16 = 500 is 0x01 and 0x7D.
        byte[] rx = new byte[6];
        // Bit 7 in 0x82 marks a read starting at register 0x02.
        assertEquals(6, bus.writeAndRead(new byte[] {(byte) 0x82}, 1, rx, 6, gSensor));
        assertArrayEquals(new byte[] {0x01, 0x00, 0x01, 0x00, 0x01, 0x7D}, rx);

        // Without bit 7, 0x0A writes 0x11 and 0x22 to registers 0x0A and 0x0B. Reading three bytes
        // from 0x8A returns both of them followed by the next register's 0x14.
        bus.writeAndRead(new byte[] {0x0A, 0x11, 0x22}, 3, new byte[1], 1, gSensor);
        rx = new byte[3];
        bus.writeAndRead(new byte[] {(byte) 0x8A}, 1, rx, 3, gSensor);
        assertArrayEquals(new byte[] {0x11, 0x22, 0x14}, rx);
    }

    @Test
    public void gSensorStartingRangeRegisterWrittenBackKeepsTheRangeThePanelShows() throws Exception {
        OrionI2CSlaveBus bus = i2cBus();
        SlaveIdentifier gSensor = slave(1, 0x38);
        bus.initialize(gSensor);
        Component panel = find(bus.contributeEventsPanel(), GSensor.class, new ArrayList<GSensor>()).get(0);
        // The panel starts at ±8 g, and writing the range register's own value back must leave
        // that range unchanged.
        assertTrue(texts(panel).toString(), texts(panel).contains("\u00b18 g"));
        bus.write(new byte[] {0x14, readRegisters(bus, gSensor, 0x14, 1)[0]}, gSensor);
        drainSwingQueue();
        assertTrue(texts(panel).toString(), texts(panel).contains("\u00b18 g"));
    }

    @Test
    public void lightSensorRangeResolutionThresholdsAndReadToClearInterrupt() throws Exception {
        OrionI2CSlaveBus bus = i2cBus();
        SlaveIdentifier light = slave(1, 0x44);
        bus.initialize(light);
        Component panel = bus.contributeEventsPanel();

        bus.write(new byte[] {1, 0x05}, light);
        drainSwingQueue();
        // After 0x05 is written to register 1, the panel shows range 2 and 12 bits, and the
        // interrupt flag (bit 2 of register 0) stays clear.
        assertTrue(texts(panel).toString(), texts(panel).contains("2: 0.06 to 4000.0 lux"));
        assertTrue(texts(panel).toString(), texts(panel).contains("12 bits"));
        assertEquals(0, readRegisters(bus, light, 0, 1)[0] & 0x04);

        // A high threshold of 16 is below the slider value (4095 after the resolution change).
        bus.write(new byte[] {6, 0x10}, light);
        // Registers 6 and 7 hold the high threshold with register 6 as the low byte, so 0x10 and
        // 0x00 give 16, which the panel then shows.
        bus.write(new byte[] {7, 0x00}, light);
        drainSwingQueue();
        assertTrue(texts(panel).toString(), texts(panel).contains("16"));
        // The flag is set because the reading exceeds 16, and reading register 0 clears it, so the
        // second read shows 0.
        assertEquals(0x04, readRegisters(bus, light, 0, 1)[0] & 0x04);
        assertEquals(0, readRegisters(bus, light, 0, 1)[0] & 0x04);

        bus.write(new byte[] {7, (byte) 0xFF}, light);
        bus.write(new byte[] {6, (byte) 0xFF}, light);
        // Raising the high threshold to 0xFFFF puts it above any reading, so the flag stays clear.
        assertEquals(0, readRegisters(bus, light, 0, 1)[0] & 0x04);

        // At 8 and 4 bits the clamped value lies wholly in the LSB data register.
        bus.write(new byte[] {1, 0x08}, light);
        drainSwingQueue();
        // With 0x08 the reading of 4095 clamps to 255 (0xFF).
        assertArrayEquals(new byte[] {(byte) 0xFF, 0x00}, readRegisters(bus, light, 2, 2));
        bus.write(new byte[] {1, 0x0C}, light);
        drainSwingQueue();
        // With 0x0C it clamps to 15 (0x0F), and register 3 stays 0.
        assertArrayEquals(new byte[] {0x0F, 0x00}, readRegisters(bus, light, 2, 2));
    }

    @Test
    public void temperatureSensorStartsAt20TripsLimitsAndOffsetsTheExtendedRange() throws Exception {
        OrionI2CSlaveBus bus = i2cBus();
        SlaveIdentifier temperature = slave(1, 0x4B);
        bus.initialize(temperature);
        // The temperature register 0x00 reads 20 at start, and status register 0x02 is clear.
        assertEquals(20, readRegisters(bus, temperature, 0x00, 1)[0]);
        assertEquals(0, readRegisters(bus, temperature, 0x02, 1)[0]);

        bus.write(new byte[] {0x0B, 10}, temperature);
        // A limit of 10 in 0x0B sets status bit 0x40, and reading the status register clears it.
        assertEquals(0x40, readRegisters(bus, temperature, 0x02, 1)[0]);
        assertEquals(0, readRegisters(bus, temperature, 0x02, 1)[0]);
        bus.write(new byte[] {0x0C, 30}, temperature);
        // While 0x0B still holds 10, writing 30 to 0x0C sets 0x20 as well as 0x40.
        assertEquals(0x60, readRegisters(bus, temperature, 0x02, 1)[0]);

        bus.write(new byte[] {0x09, 0x04}, temperature);
        assertEquals(0x04, readRegisters(bus, temperature, 0x03, 1)[0]);
        // Writing 0x04 to 0x09 reads back at 0x03 and selects the extended range, where the
        // temperature reads with an offset of 64: 20 + 64 = 84.
        assertEquals(20 + 64, readRegisters(bus, temperature, 0x00, 1)[0]);
        bus.write(new byte[] {0x0B, 100}, temperature);
        // A limit written to 0x0B reads back unchanged at 0x05.
        assertEquals(100, readRegisters(bus, temperature, 0x05, 1)[0]);
    }

    @Test
    public void transfersToUnknownSlavesOrBeforeThePanelIsInitializedMoveNothing() throws Exception {
        byte[] rx = new byte[4];
        OrionI2CSlaveBus uninitialized = new OrionI2CSlaveBus();
        // With no panel initialized, writes are dropped and reads return 0; the same holds for an
        // SPI bus.
        uninitialized.write(new byte[] {0x00}, slave(1, 0x38));
        assertEquals(0, uninitialized.read(rx, 4, slave(1, 0x38)));
        assertEquals(0, new OrionSPISlaveBus().writeAndRead(new byte[] {(byte) 0x80}, 1, rx, 4, slave(1, 400)));

        OrionI2CSlaveBus bus = i2cBus();
        // Even with the panel initialized, a slave on bus 2 that was never initialized moves
        // nothing.
        bus.write(new byte[] {0x00}, slave(2, 0x38));
        assertEquals(0, bus.read(rx, 4, slave(2, 0x38)));
    }
}
