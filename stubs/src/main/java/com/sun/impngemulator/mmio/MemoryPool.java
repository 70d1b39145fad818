/*
 * Stand-in for the device emulator's MMIO memory pool, which is part of the host program and
 * can't be had. Only the members DefaultMMIOHandler calls are here.
 */
package com.sun.impngemulator.mmio;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory made of regions at absolute addresses. Bytes written are read back; a range that does
 * not lie inside one region is refused with an IllegalArgumentException.
 */
public class MemoryPool {

    private final List<Region> regions = new ArrayList<Region>();

    public synchronized void addRegion(int start, int size) {
        regions.add(new Region(start, new byte[size]));
    }

    public synchronized byte[] getData(int address, int length) {
        Region region = find(address, length);
        byte[] data = new byte[length];
        System.arraycopy(region.bytes, address - region.start, data, 0, length);
        return data;
    }

    public synchronized void setData(int address, byte[] data) {
        Region region = find(address, data.length);
        System.arraycopy(data, 0, region.bytes, address - region.start, data.length);
    }

    private Region find(int address, int length) {
        for (Region region : regions) {
            long offset = (long) address - region.start;
            if (length >= 0 && offset >= 0 && offset + length <= region.bytes.length) {
                return region;
            }
        }
        throw new IllegalArgumentException("No memory region holds 0x" + Integer.toHexString(address)
                + " to 0x" + Integer.toHexString(address + length));
    }

    private static class Region {
        final int start;
        final byte[] bytes;

        Region(int start, byte[] bytes) {
            this.start = start;
            this.bytes = bytes;
        }
    }
}
