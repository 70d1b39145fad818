package com.oracle.jme.toolkit.deviceaccess.mmio;

/**
 * Interface for accepting notifications of MMIO events and value changes.
 */
public interface MMIONotifier {

    // <editor-fold defaultstate="collapsed" desc="declarations">
    /**
     * Broadcast MMIO event.
     *
     * @param baseAddress the base address of the device published by the event
     * @param source the source of the event
     * @param value the value of the event
     */
    public void fireMMIOEvent(final int baseAddress, final int source, final int value);

    /**
     * Broadcast an integer value change to registered value change listeners.
     *
     * @param baseAddress the base address of the device whose value changed
     * @param value the new value
     */
    public void fireValueChanged(final int baseAddress, final int value);
    // </editor-fold>
}
