/*
 * Exercises the default memory-mapped I/O handler in three ways. Plain byte regions read back what
 * was written, two clock addresses return the live time and date in BCD, and writes are reported
 * to a registered notifier.
 */
package com.oracle.jme.toolkit.deviceaccess.mmio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class DefaultMMIOHandlerTest {

    /**
     * Packs a two-digit decimal into BCD, with the tens in the high nibble; for 59, 5 << 4 | 9
     * gives 0x59.
     */
    private static int bcd(int value) {
        return (value / 10) << 4 | value % 10;
    }

    @Test
    public void memorySetInARegionReadsBack() {
        DefaultMMIOHandler handler = new DefaultMMIOHandler();
        handler.setRawMemory(0x310, new byte[] {5, 6, 7});
        assertArrayEquals(new byte[] {6, 7}, handler.getRawMemory(0x311, 2));
    }

    @Test
    public void clockRegistersReturnTheCurrentTimeAndDateInBcdLeastSignificantByteFirst() {
        DefaultMMIOHandler handler = new DefaultMMIOHandler();
        Calendar before = Calendar.getInstance();
        byte[] time = handler.getRawMemory(0x40002800, 4);
        byte[] date = handler.getRawMemory(0x40002804, 4);
        Calendar after = Calendar.getInstance();
        // The minute may roll over between the reads, so the clock before or after them is taken.
        Calendar now = time[1] == (byte) bcd(before.get(Calendar.MINUTE)) ? before : after;
        assertEquals(bcd(now.get(Calendar.MINUTE)), time[1] & 0xFF);
        // The hour register holds the 12-hour hour in BCD, with bit 6 (0x40) set for PM; 3 PM
        // gives 0x43.
        assertEquals(bcd(now.get(Calendar.HOUR)) | (now.get(Calendar.AM_PM) == Calendar.PM ? 0x40 : 0), time[2] & 0xFF);
        assertEquals(0, time[3]);
        assertEquals(bcd(now.get(Calendar.DATE)), date[0] & 0xFF);
        // The month is 1-based BCD in the low bits, with the weekday counted from Sunday as 0 in
        // bits 5-7; a Tuesday in March gives 0x03 | 2 << 5 = 0x43.
        assertEquals(bcd(now.get(Calendar.MONTH) + 1) | (now.get(Calendar.DAY_OF_WEEK) - 1) << 5, date[1] & 0xFF);
        // The year is stored in BCD as the number of years since 2000.
        assertEquals(bcd(now.get(Calendar.YEAR) - 2000), date[2] & 0xFF);
    }

    @Test
    public void writesAreReportedAndTheTriggerRegisterFiresTheTestDeviceEvent() {
        final List<String> told = new ArrayList<String>();
        DefaultMMIOHandler handler = new DefaultMMIOHandler();
        handler.setMMIONotifier(new MMIONotifier() {
            public void fireMMIOEvent(int baseAddress, int source, int value) {
                told.add("event " + baseAddress + " " + Integer.toHexString(source) + " " + value);
            }

            public void fireValueChanged(int baseAddress, int value) {
                told.add("changed " + Integer.toHexString(baseAddress) + " " + value);
            }
        });
        handler.setRawMemory(0x2001FF30, new byte[] {1});
        handler.setRawMemory(0x300, new byte[] {1, 2});
        // Writing 1 to this address raises an event with base 1003 and the address as its source,
        // and it is also reported as a value change; the two-byte write at 0x300 must produce a
        // change reporting 2.
        assertTrue(told.toString(), told.contains("event 1003 2001ff30 1"));
        assertTrue(told.toString(), told.contains("changed 2001ff30 1"));
        assertTrue(told.toString(), told.contains("changed 300 2"));
    }
}
