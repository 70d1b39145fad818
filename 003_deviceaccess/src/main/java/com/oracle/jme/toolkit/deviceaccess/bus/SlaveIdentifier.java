package com.oracle.jme.toolkit.deviceaccess.bus;

/**
 * An identifier for a slave device
 */
public interface SlaveIdentifier {

    /** @return the slave ID */
    int getID();

    /** @return the name */
    String getName();

    /** @return the bus number */
    int getBusNumber();

    /** @return the address */
    int getAddress();

}
