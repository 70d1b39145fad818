/*
 * Checks that the default I2C bus buffers written bytes per slave and hands them back in write
 * order. A read never returns more bytes than are buffered, and a slave at another address reads
 * nothing.
 */
package com.oracle.jme.toolkit.deviceaccess.i2c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.oracle.jme.toolkit.deviceaccess.i2c.I2CSlaveBus.I2CSlaveIdentifier;

import org.junit.Test;

public class DefaultI2CSlaveBusTest {

    /**
     * Each call builds a fresh identifier, so these reads only succeed if the bus matches slaves
     * by their values (the address here) rather than by object identity.
     */
    private static I2CSlaveIdentifier slave(final int address) {
        return new I2CSlaveIdentifier() {
            public int getID() { return 7; }
            public String getName() { return "loop"; }
            public int getBusNumber() { return 1; }
            public int getAddress() { return address; }
        };
    }

    @Test
    public void bytesWrittenToASlaveComeBackInOrderFromItsBufferOnly() throws Exception {
        I2CSlaveBus bus = new DefaultI2CSlaveBus();
        bus.initialize(slave(0x20));
        bus.write(new byte[] {1, 2}, slave(0x20));
        bus.write(new byte[] {3}, slave(0x20));

        byte[] other = new byte[4];
        assertEquals(0, bus.read(other, 4, slave(0x21)));

        byte[] first = new byte[2];
        assertEquals(2, bus.read(first, 2, slave(0x20)));
        assertArrayEquals(new byte[] {1, 2}, first);
        byte[] rest = new byte[4];
        // Asking for 4 bytes when only byte 3 is left returns 1, because reads stop at what is
        // buffered.
        assertEquals(1, bus.read(rest, 4, slave(0x20)));
        assertEquals(3, rest[0]);
        assertEquals(0, bus.read(rest, 4, slave(0x20)));
    }
}
