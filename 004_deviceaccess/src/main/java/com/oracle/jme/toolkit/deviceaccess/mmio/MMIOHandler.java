package com.oracle.jme.toolkit.deviceaccess.mmio;

/**
 * Memory Mapped I/O handling interface.
 */
public interface MMIOHandler {

    // <editor-fold defaultstate="collapsed" desc="declarations">
    /**
     * Set the MMIO handler for the developer board.
     *
     * @param size the size of the region to be addressed.
     */
    public void initialize(final int size);

    /**
     * Release the MMIO handler for the developer board.
     *
     * @param baseAddress the physical address where this MMIO occurs
     */
    public void finalize(final int baseAddress);

    /**
     * Read the contents of the memory mapped register. The region to be read
     * must be within the area of maximum size which was passed in at
     * initialization time.
     *
     * @param offset the start of value to be read
     * @param size the length of the value to be read
     * @return the requested value as an array of bytes.
     * @throws IllegalArgumentException if the combination of offset and size
     * take the implied region beyond the end of the available area.
     */
    public byte[] getRawMemory(final int offset, final int size) throws IllegalArgumentException;

    /**
     * Write the contents of the memory mapped register. The region to be
     * written must be within the area of maximum size which was passed in at
     * initialization time.
     *
     * @param offset the start of value to be written
     * @param rawObject The value written as an array of bytes
     * @throws IllegalArgumentException if the combination of offset and length
     * of {@code rawObject} take the implied region beyond the end of the
     * available area.
     */
    public void setRawMemory(final int offset, final byte[] rawObject) throws IllegalArgumentException;

    /**
     * Set the MMIO notifier for the developer board.
     *
     * @param mmioNotifier the MMIO notifier to be set for board
     */
    public void setMMIONotifier(final MMIONotifier mmioNotifier);

    /**
     * Reorder bytes, if needed, according to little endian to mixed endian
     * requirements of the associated MMIO handler. Implementations of
     * {@code MMIOHandler} which are dealing with streams of bytes, such as
     * register arrays, must implement this method to correctly handle the case
     * of devices whose memory model for endianness differs from that specified
     * by the byte ordering specified by the bus.
     *
     * @param wordLength length of the machine words in the MMIO bus
     * @param byteBuffer the contents of the {@code ByteBuffer}
     * @return byte array to which byte ordering of native MMIO handler
     * has been applied
     */
    public byte[] littleEndianToMixedEndian(final int wordLength, final byte[] byteBuffer);

    /**
     * Reorder bytes, if needed, according to MMIO handler's required endianness.
     * Implementations of {@code MMIOHandler} which are dealing with
     * streams of bytes, such as register arrays, must implement this method to
     * correctly handle the case of devices whose memory model for endianness
     * differs from that specified by the byte ordering specified by the bus.
     *
     * @param machineWordSize length of the machine words in the MMIO bus
     * @param byteBuffer the contents of the {@code ByteBuffer}
     * @return byte array to which byte ordering from the MMIO handler has been
     * applied
     */
    public byte[] mixedEndianToLittleEndian(final int machineWordSize, final byte[] byteBuffer);
    // </editor-fold>
}
