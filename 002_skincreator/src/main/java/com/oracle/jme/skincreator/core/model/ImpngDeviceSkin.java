package com.oracle.jme.skincreator.core.model;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.XMLHelper;
import com.oracle.jme.skincreator.progress.ITaskProgressListener;
import com.oracle.jme.skincreator.progress.SafeTaskProgressListenerProxy;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.lang.model.SourceVersion;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This is an IMPNG (embedded board) device skin descriptor. Besides the common skin definition it
 * holds the peripherals of the board (GPIO pins and ports, I2C and SPI slaves, MMIO devices with
 * their memory, ADC and DAC channels, pulse counters) and the custom implementations of its I2C
 * bus, SPI bus and MMIO handler. The jar of a custom implementation is stored with the skin
 * definition, in a folder named by its code type.
 */
public class ImpngDeviceSkin extends DeviceSkin {

    /** Code type of the I2C bus implementation, as the template names its code folders */
    private static final String CODE_TYPE_I2C = "I2C";
    /** Code type of the SPI bus implementation */
    private static final String CODE_TYPE_SPI = "SPI";
    /** Code type of the MMIO handler implementation */
    private static final String CODE_TYPE_MMIO = "MMIO";
    /** The code types a custom implementation can replace */
    private static final List<String> CODE_TYPES = Arrays.asList(CODE_TYPE_I2C, CODE_TYPE_SPI, CODE_TYPE_MMIO);

    /** Device properties bean - the class of a custom implementation is "<code type>Implementation" */
    private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_IMPLEMENTATION_SUFFIX = "Implementation";

    /** XML Skin descriptor - element names, in the order they are saved */
    private static final String XML_TAG_GPIO_PORT = "gpioPort";
    /**
     * The element of each peripheral kind is saved in this order. getEntityMaps keeps it.
     */
    private static final String XML_TAG_GPIO_PIN = "gpioPin";
    private static final String XML_TAG_I2C_SLAVE = "i2cSlave";
    private static final String XML_TAG_SPI_SLAVE = "spiSlave";
    private static final String XML_TAG_MMIO_DEVICE = "mmioDevice";
    private static final String XML_TAG_MMIO_MEMORY = "memory";
    private static final String XML_TAG_ADC_CHANNEL = "adcChannel";
    private static final String XML_TAG_DAC_CHANNEL = "dacChannel";
    private static final String XML_TAG_PULSE_COUNTER = "pulseCounter";
    private static final String XML_TAG_IMPLEMENTATION = "implementation";

    /** XML Skin descriptor - attribute names */
    private static final String XML_ATTRIBUTE_ASSIGN_ID = "assignID";
    private static final String XML_ATTRIBUTE_DIRECTION = "direction";
    private static final String XML_ATTRIBUTE_PORT_NUMBER = "portNumber";
    private static final String XML_ATTRIBUTE_PIN_NUMBER = "pinNumber";
    private static final String XML_ATTRIBUTE_PORT = "port";
    private static final String XML_ATTRIBUTE_ORDER = "order";
    private static final String XML_ATTRIBUTE_VALUE = "value";
    private static final String XML_ATTRIBUTE_TRIGGER = "trigger";
    private static final String XML_ATTRIBUTE_BUS = "bus";
    private static final String XML_ATTRIBUTE_ADDRESS = "address";
    private static final String XML_ATTRIBUTE_ADDRESS_SIZE = "addressSize";
    private static final String XML_ATTRIBUTE_WORD_LENGTH = "wordLength";
    private static final String XML_ATTRIBUTE_BIT_ORDERING = "bitOrdering";
    private static final String XML_ATTRIBUTE_BYTE_ORDERING = "byteOrdering";
    private static final String XML_ATTRIBUTE_EVENTS = "events";
    private static final String XML_ATTRIBUTE_TYPE = "type";
    private static final String XML_ATTRIBUTE_SIZE = "size";
    private static final String XML_ATTRIBUTE_CONVERTER = "converter";
    private static final String XML_ATTRIBUTE_CHANNEL = "channel";
    private static final String XML_ATTRIBUTE_MIN_VALUE = "minValue";
    private static final String XML_ATTRIBUTE_RESOLUTION = "resolution";
    private static final String XML_ATTRIBUTE_MIN_SAMPLING_INTERVAL = "minSamplingInterval";
    private static final String XML_ATTRIBUTE_SAMPLING_INTERVAL = "samplingInterval";
    private static final String XML_ATTRIBUTE_VREF = "vRef";
    private static final String XML_ATTRIBUTE_SAMPLING_TIME = "samplingTime";
    private static final String XML_ATTRIBUTE_NUMBER = "number";
    private static final String XML_ATTRIBUTE_PIN = "pin";
    private static final String XML_ATTRIBUTE_JAR = "jar";
    private static final String XML_ATTRIBUTE_CLASS = "class";

    /**
     * GPIO pin direction.
     */
    public static enum GPIODirection {
        INPUT,
        OUTPUT,
        BOTH_INIT_INPUT,
        BOTH_INIT_OUTPUT;

        @Override
        public String toString() {
            // toString gives the localised UI text. The XML always holds name(), which readEnum
            // parses back.
            return UIUtils.getUIString("GPIODirection." + name());
        }
    }

    /**
     * GPIO pin interrupt trigger.
     */
    public static enum GPIOPinTrigger {
        NONE,
        FALLING_EDGE,
        RISING_EDGE,
        BOTH_EDGES,
        HIGH_LEVEL,
        LOW_LEVEL,
        BOTH_LEVELS;

        @Override
        public String toString() {
            return UIUtils.getUIString("GPIOPinTrigger." + name());
        }
    }

    /**
     * Pulse counter type.
     */
    public static enum PulseCounterType {
        FALLING_EDGE_ONLY,
        RISING_EDGE_ONLY,
        NEGATIVE_PULSE_ONLY,
        POSITIVE_PULSE_ONLY;

        @Override
        public String toString() {
            return UIUtils.getUIString("PulseCounterType." + name());
        }
    }

    /**
     * I2C slave address size.
     */
    public static enum I2CSlaveAddressSize {
        SIZE_7(7),
        SIZE_10(10);

        private final int bits;

        private I2CSlaveAddressSize(int bits) {
            this.bits = bits;
        }

        /**
         * @return the largest address of this size, for example 0x7F for 7 bits
         */
        public int getMaxAddress() {
            // 7 bits give (1 << 7) - 1 = 127 = 0x7F. 10 bits give 1023 = 0x3FF.
            return (1 << bits) - 1;
        }

        @Override
        public String toString() {
            return UIUtils.getUIString("I2CSlaveAddressSize." + name());
        }
    }

    /**
     * SPI slave bit ordering.
     */
    public static enum SPISlaveBitOrdering {
        BIG_ENDIAN,
        LITTLE_ENDIAN;

        @Override
        public String toString() {
            return UIUtils.getUIString("SPISlaveBitOrdering." + name());
        }
    }

    /**
     * MMIO device byte ordering.
     */
    public static enum ByteOrdering {
        BIG_ENDIAN,
        LITTLE_ENDIAN,
        MIXED_ENDIAN;

        @Override
        public String toString() {
            return UIUtils.getUIString("ByteOrdering." + name());
        }
    }

    /**
     * MMIO memory type: a register of a fixed size, or a block of any size.
     */
    public static enum MemoryType {
        BYTE(1),
        SHORT(2),
        INT(4),
        LONG(8),
        /**
         * A block starts at 1 byte. Its real size is held by MMIOMemory.
         */
        BLOCK(1);

        private final int size;

        private MemoryType(int size) {
            this.size = size;
        }

        /**
         * @return the size in bytes of a register of this type; for a block, its smallest size
         */
        public int getSize() {
            return size;
        }

        @Override
        public String toString() {
            return UIUtils.getUIString("MemoryType." + name());
        }
    }

    /**
     * A named peripheral of the board. Copies made by {@link #copyFrom(ImpngEntity)} are
     * complete, so editing a copy never changes the original.
     */
    public abstract static class ImpngEntity {
        private String name = "";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Copies every field of the given entity, which is of the same class, into this one.
         * @param entity the entity to copy
         */
        public void copyFrom(ImpngEntity entity) {
            name = entity.name;
        }

        /**
         * @return the XML attributes the entity is saved with, which also hold all its data
         */
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            attributes.put(XML_ATTRIBUTE_NAME, name);
            return attributes;
        }

        /**
         * Reads the entity from the XML attributes it was saved with.
         * @param attributes XML attributes
         * @throws SAXException if a value is missing, unknown or out of its range
         */
        protected void readAttributes(Attributes attributes) throws SAXException {
            name = readString(attributes, XML_ATTRIBUTE_NAME, true);
        }

        /**
         * @param entity another entity
         * @return true if both entities hold the same data
         */
        protected boolean isSameAs(ImpngEntity entity) {
            // Only the saved attributes are compared. A field left out of getAttributes is ignored
            // unless isSameAs is overridden, as MMIODevice does for its memory. Map equality
            // ignores the insertion order.
            return getClass() == entity.getClass() && getAttributes().equals(entity.getAttributes());
        }

        protected void save(String tag, TransformerHandler hd) throws SAXException {
            XMLHelper.printElement(tag, getAttributes(), hd);
        }
    }

    /**
     * A peripheral with an ID, unique across the skin. An entity may go without an ID; then
     * {@link #getID()} returns -1 and the stored ID is kept for when one is assigned again.
     */
    public abstract static class ImpngEntityWithID extends ImpngEntity {
        private int id = -1;
        private boolean assignID = true;

        /**
         * @return the ID, or -1 if no ID is assigned
         */
        public int getID() {
            // The stored ID is kept while assignID is false, so assigning again brings it back.
            return assignID ? id : -1;
        }

        public void setID(int id) {
            this.id = id;
        }

        public boolean assignID() {
            return assignID;
        }

        public void setAssignID(boolean assignID) {
            this.assignID = assignID;
        }

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            id = ((ImpngEntityWithID) entity).id;
            assignID = ((ImpngEntityWithID) entity).assignID;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            // The stored ID is saved even when none is assigned, so it survives a save and load.
            attributes.put(XML_ATTRIBUTE_ID, "" + id);
            attributes.put(XML_ATTRIBUTE_ASSIGN_ID, "" + assignID);
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            // -1 is accepted and means the entity never had an ID.
            id = readInteger(attributes, XML_ATTRIBUTE_ID, -1, Integer.MAX_VALUE, 10);
            assignID = readBoolean(attributes, XML_ATTRIBUTE_ASSIGN_ID);
        }
    }

    /**
     * A GPIO pin or port.
     */
    public abstract static class GPIOEntity extends ImpngEntityWithID {
        private GPIODirection direction = GPIODirection.INPUT;

        public GPIODirection getDirection() {
            return direction;
        }

        public void setDirection(GPIODirection direction) {
            this.direction = direction;
        }

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            direction = ((GPIOEntity) entity).direction;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_DIRECTION, direction.name());
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            direction = readEnum(GPIODirection.class, attributes, XML_ATTRIBUTE_DIRECTION);
        }
    }

    /**
     * A GPIO pin, which may be bound to a port at a bit position (its order).
     */
    public static class GPIOPin extends GPIOEntity {
        private int portNumber;
        private int pinNumber;
        private String gpioPortName;
        private int order = -1;
        private boolean value;
        private GPIOPinTrigger trigger = GPIOPinTrigger.NONE;

        public int getPortNumber() {
            return portNumber;
        }

        public void setPortNumber(int portNumber) {
            this.portNumber = portNumber;
        }

        public int getPinNumber() {
            return pinNumber;
        }

        public void setPinNumber(int pinNumber) {
            this.pinNumber = pinNumber;
        }

        /**
         * @return the name of the port the pin is bound to, or null if it is not bound
         */
        public String getGPIOPortName() {
            return gpioPortName;
        }

        public void setGPIOPortName(String gpioPortName) {
            this.gpioPortName = gpioPortName;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        /**
         * @return the bit position in the bound port, or -1 if the pin is not bound
         */
        public int getActualOrder() {
            // The order is kept while the pin is unbound, so binding the pin again restores its
            // bit position.
            return gpioPortName == null ? -1 : order;
        }

        /**
         * @return the initial level of the pin
         */
        public boolean getValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        public GPIOPinTrigger getTrigger() {
            return trigger;
        }

        public void setTrigger(GPIOPinTrigger trigger) {
            this.trigger = trigger;
        }

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            GPIOPin pin = (GPIOPin) entity;
            portNumber = pin.portNumber;
            pinNumber = pin.pinNumber;
            gpioPortName = pin.gpioPortName;
            order = pin.order;
            value = pin.value;
            trigger = pin.trigger;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_PORT_NUMBER, "" + portNumber);
            attributes.put(XML_ATTRIBUTE_PIN_NUMBER, "" + pinNumber);
            if (gpioPortName != null) {
                attributes.put(XML_ATTRIBUTE_PORT, gpioPortName);
            }
            // The order is saved even for an unbound pin, for the same reason.
            attributes.put(XML_ATTRIBUTE_ORDER, "" + order);
            attributes.put(XML_ATTRIBUTE_VALUE, "" + value);
            attributes.put(XML_ATTRIBUTE_TRIGGER, trigger.name());
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            portNumber = readInteger(attributes, XML_ATTRIBUTE_PORT_NUMBER, 0, Integer.MAX_VALUE, 10);
            pinNumber = readInteger(attributes, XML_ATTRIBUTE_PIN_NUMBER, 0, Integer.MAX_VALUE, 10);
            // With no port attribute the pin is unbound (null).
            gpioPortName = readString(attributes, XML_ATTRIBUTE_PORT, false);
            order = readInteger(attributes, XML_ATTRIBUTE_ORDER, -1, Integer.MAX_VALUE, 10);
            value = readBoolean(attributes, XML_ATTRIBUTE_VALUE);
            trigger = readEnum(GPIOPinTrigger.class, attributes, XML_ATTRIBUTE_TRIGGER);
        }
    }

    /**
     * A GPIO port, made of the pins bound to it.
     */
    public static class GPIOPort extends GPIOEntity {

        /**
         * @param boundPinsCount number of pins bound to the port
         * @return the largest value of the port
         */
        public int getMaxValue(int boundPinsCount) {
            // Java shift counts wrap at 32, so 32 pins would give (1 << 0) - 1 = 0. The guard caps
            // the result at Integer.MAX_VALUE. For example, 3 pins give 7.
            return boundPinsCount >= 31 ? Integer.MAX_VALUE : (1 << boundPinsCount) - 1;
        }

        /**
         * @param pinValuesOrderedByOrder the values of the bound pins, by their order
         * @return the value of the port: the pin of order i gives bit i
         */
        public int getValue(boolean[] pinValuesOrderedByOrder) {
            int value = 0;
            for (int i = 0; i < pinValuesOrderedByOrder.length; i++) {
                if (pinValuesOrderedByOrder[i]) {
                    // For example, values {true, false, true} give 0b101 = 5.
                    value |= 1 << i;
                }
            }
            return value;
        }
    }

    /**
     * A slave on a serial bus.
     */
    public abstract static class BusSlave extends ImpngEntityWithID {
        private int busNumber;
        private int address;

        public int getBusNumber() {
            return busNumber;
        }

        public void setBusNumber(int busNumber) {
            this.busNumber = busNumber;
        }

        public int getAddress() {
            return address;
        }

        public void setAddress(int address) {
            this.address = address;
        }

        /**
         * @return the largest address the slave can have
         */
        public abstract int getMaxAddress();

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            busNumber = ((BusSlave) entity).busNumber;
            address = ((BusSlave) entity).address;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_BUS, "" + busNumber);
            // Saved as "0x" and lower-case hex, for example 0x50. readAddress reads it with base
            // 16.
            attributes.put(XML_ATTRIBUTE_ADDRESS, "0x" + Integer.toHexString(address));
            return attributes;
        }

        /**
         * The address is read last, as its range depends on the other attributes.
         */
        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            busNumber = readInteger(attributes, XML_ATTRIBUTE_BUS, 0, Integer.MAX_VALUE, 10);
        }

        /**
         * Each subclass must call this after reading the attributes getMaxAddress depends on.
         * Called earlier, an I2C slave would be checked against the default 7-bit limit and 0x3FF
         * would be rejected.
         */
        protected void readAddress(Attributes attributes) throws SAXException {
            address = readInteger(attributes, XML_ATTRIBUTE_ADDRESS, 0, getMaxAddress(), 16);
        }
    }

    /**
     * An I2C slave.
     */
    public static class I2CSlave extends BusSlave {
        private I2CSlaveAddressSize addressSize = I2CSlaveAddressSize.SIZE_7;

        public I2CSlaveAddressSize getAddressSize() {
            return addressSize;
        }

        public void setAddressSize(I2CSlaveAddressSize addressSize) {
            this.addressSize = addressSize;
        }

        @Override
        public int getMaxAddress() {
            return addressSize.getMaxAddress();
        }

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            addressSize = ((I2CSlave) entity).addressSize;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_ADDRESS_SIZE, addressSize.name());
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            addressSize = readEnum(I2CSlaveAddressSize.class, attributes, XML_ATTRIBUTE_ADDRESS_SIZE);
            // The address is read after addressSize, so a 10-bit slave may have addresses up to
            // 0x3FF.
            readAddress(attributes);
        }
    }

    /**
     * An SPI slave; its address is the chip select.
     */
    public static class SPISlave extends BusSlave {
        private int wordLength = 8;
        private SPISlaveBitOrdering bitOrdering = SPISlaveBitOrdering.BIG_ENDIAN;

        public int getWordLength() {
            return wordLength;
        }

        public void setWordLength(int wordLength) {
            this.wordLength = wordLength;
        }

        public SPISlaveBitOrdering getBitOrdering() {
            return bitOrdering;
        }

        public void setBitOrdering(SPISlaveBitOrdering bitOrdering) {
            this.bitOrdering = bitOrdering;
        }

        @Override
        public int getMaxAddress() {
            // The chip select has no upper limit besides the int range.
            return Integer.MAX_VALUE;
        }

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            wordLength = ((SPISlave) entity).wordLength;
            bitOrdering = ((SPISlave) entity).bitOrdering;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_WORD_LENGTH, "" + wordLength);
            attributes.put(XML_ATTRIBUTE_BIT_ORDERING, bitOrdering.name());
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            // The word length must be 1 to 32 bits.
            wordLength = readInteger(attributes, XML_ATTRIBUTE_WORD_LENGTH, 1, 32, 10);
            bitOrdering = readEnum(SPISlaveBitOrdering.class, attributes, XML_ATTRIBUTE_BIT_ORDERING);
            readAddress(attributes);
        }
    }

    /**
     * A memory mapped device with its memory, keyed by lower-case memory name.
     */
    public static class MMIODevice extends ImpngEntityWithID {
        /**
         * readEntity keys each memory by its lower-case name. The getter returns this map itself,
         * not a copy.
         */
        private Map<String, MMIOMemory> memory = new LinkedHashMap<String, MMIOMemory>();
        private ByteOrdering byteOrdering = ByteOrdering.LITTLE_ENDIAN;
        private boolean eventsSupported;

        public Map<String, MMIOMemory> getMemory() {
            return memory;
        }

        public ByteOrdering getByteOrdering() {
            return byteOrdering;
        }

        public void setByteOrdering(ByteOrdering byteOrdering) {
            this.byteOrdering = byteOrdering;
        }

        public boolean areEventsSupported() {
            return eventsSupported;
        }

        public void setEventsSupported(boolean eventsSupported) {
            this.eventsSupported = eventsSupported;
        }

        /**
         * The memory is copied too, into a new map of new memory entities.
         */
        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            MMIODevice device = (MMIODevice) entity;
            byteOrdering = device.byteOrdering;
            eventsSupported = device.eventsSupported;
            memory = new LinkedHashMap<String, MMIOMemory>();
            for (Map.Entry<String, MMIOMemory> entry : device.memory.entrySet()) {
                MMIOMemory memoryCopy = new MMIOMemory();
                memoryCopy.copyFrom(entry.getValue());
                memory.put(entry.getKey(), memoryCopy);
            }
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_BYTE_ORDERING, byteOrdering.name());
            attributes.put(XML_ATTRIBUTE_EVENTS, "" + eventsSupported);
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            byteOrdering = readEnum(ByteOrdering.class, attributes, XML_ATTRIBUTE_BYTE_ORDERING);
            eventsSupported = readBoolean(attributes, XML_ATTRIBUTE_EVENTS);
        }

        @Override
        protected boolean isSameAs(ImpngEntity entity) {
            // The memory is not part of the attributes, so it is compared separately, by key and
            // then by entry.
            return super.isSameAs(entity) && isSameEntities(memory, ((MMIODevice) entity).memory);
        }

        /**
         * The memory is saved inside the device element.
         */
        @Override
        protected void save(String tag, TransformerHandler hd) throws SAXException {
            XMLHelper.printElementStart(tag, getAttributes(), hd);
            for (MMIOMemory memoryEntity : memory.values()) {
                memoryEntity.save(XML_TAG_MMIO_MEMORY, hd);
            }
            XMLHelper.printElementEnd(tag, hd);
        }
    }

    /**
     * A register or block of memory of an MMIO device. Its name is unique within the device.
     */
    public static class MMIOMemory extends ImpngEntity {
        private MemoryType type = MemoryType.INT;
        private int size = MemoryType.INT.getSize();
        private int address;

        public MemoryType getType() {
            return type;
        }

        public void setType(MemoryType type) {
            this.type = type;
        }

        /**
         * @return the size set for a block; other types take their size from the type
         */
        public int getSize() {
            // The stored size survives a change of type. It applies again if the type goes back to
            // BLOCK.
            return type == MemoryType.BLOCK ? size : type.getSize();
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getAddress() {
            return address;
        }

        public void setAddress(int address) {
            this.address = address;
        }

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            MMIOMemory memory = (MMIOMemory) entity;
            type = memory.type;
            size = memory.size;
            address = memory.address;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_TYPE, type.name());
            // getSize is saved, not the stored size. A non-block therefore saves its type's size,
            // for example 4 for INT, and a block size set earlier is lost.
            attributes.put(XML_ATTRIBUTE_SIZE, "" + getSize());
            attributes.put(XML_ATTRIBUTE_ADDRESS, "0x" + Integer.toHexString(address));
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            type = readEnum(MemoryType.class, attributes, XML_ATTRIBUTE_TYPE);
            size = readInteger(attributes, XML_ATTRIBUTE_SIZE, 1, Integer.MAX_VALUE, 10);
            // The type and size are read first, because they bound the address. The last byte must
            // stay within int: an INT may start at most at Integer.MAX_VALUE - 4 = 0x7FFFFFFB.
            address = readInteger(attributes, XML_ATTRIBUTE_ADDRESS, 0, Integer.MAX_VALUE - getSize(), 16);
        }
    }

    /**
     * An ADC or DAC channel.
     */
    public abstract static class DACOrADCChannel extends ImpngEntityWithID {
        private int converterNumber;
        private int channelNumber;
        private int minValue;
        private int resolution = 8;
        private int minSamplingInterval = 1;
        private int samplingInterval = 1;
        private int vRefValue;

        public int getConverterNumber() {
            return converterNumber;
        }

        public void setConverterNumber(int converterNumber) {
            this.converterNumber = converterNumber;
        }

        public int getChannelNumber() {
            return channelNumber;
        }

        public void setChannelNumber(int channelNumber) {
            this.channelNumber = channelNumber;
        }

        public int getMinValue() {
            return minValue;
        }

        public void setMinValue(int minValue) {
            this.minValue = minValue;
        }

        public int getResolution() {
            return resolution;
        }

        public void setResolution(int resolution) {
            this.resolution = resolution;
        }

        /**
         * @return the largest resolution in bits whose values, counted from the minimum value,
         *         all fit into an int
         */
        public int getMaxResolution() {
            int maxResolution = 31;
            // Long arithmetic avoids overflow. minValue 0 gives 31, since 0 + 2^31 - 1 fits.
            // minValue 1 gives 30. minValue Integer.MAX_VALUE - 1 gives 1.
            while (maxResolution > 0 && (long) minValue + (1L << maxResolution) - 1 > Integer.MAX_VALUE) {
                maxResolution--;
            }
            return maxResolution;
        }

        public int getMinSamplingInterval() {
            return minSamplingInterval;
        }

        public void setMinSamplingInterval(int minSamplingInterval) {
            this.minSamplingInterval = minSamplingInterval;
        }

        public int getSamplingInterval() {
            return samplingInterval;
        }

        public void setSamplingInterval(int samplingInterval) {
            this.samplingInterval = samplingInterval;
        }

        public int getVRefValue() {
            return vRefValue;
        }

        public void setVRefValue(int vRefValue) {
            this.vRefValue = vRefValue;
        }

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            DACOrADCChannel channel = (DACOrADCChannel) entity;
            converterNumber = channel.converterNumber;
            channelNumber = channel.channelNumber;
            minValue = channel.minValue;
            resolution = channel.resolution;
            minSamplingInterval = channel.minSamplingInterval;
            samplingInterval = channel.samplingInterval;
            vRefValue = channel.vRefValue;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_CONVERTER, "" + converterNumber);
            attributes.put(XML_ATTRIBUTE_CHANNEL, "" + channelNumber);
            attributes.put(XML_ATTRIBUTE_MIN_VALUE, "" + minValue);
            attributes.put(XML_ATTRIBUTE_RESOLUTION, "" + resolution);
            attributes.put(XML_ATTRIBUTE_MIN_SAMPLING_INTERVAL, "" + minSamplingInterval);
            attributes.put(XML_ATTRIBUTE_SAMPLING_INTERVAL, "" + samplingInterval);
            attributes.put(XML_ATTRIBUTE_VREF, "" + vRefValue);
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            converterNumber = readInteger(attributes, XML_ATTRIBUTE_CONVERTER, 0, Integer.MAX_VALUE, 10);
            channelNumber = readInteger(attributes, XML_ATTRIBUTE_CHANNEL, 0, Integer.MAX_VALUE, 10);
            // Capped at Integer.MAX_VALUE - 1 so that getMaxResolution is at least 1 and the
            // resolution check below can pass.
            minValue = readInteger(attributes, XML_ATTRIBUTE_MIN_VALUE, 0, Integer.MAX_VALUE - 1, 10);
            // Read after minValue, because the allowed resolution depends on it.
            resolution = readInteger(attributes, XML_ATTRIBUTE_RESOLUTION, 1, getMaxResolution(), 10);
            minSamplingInterval = readInteger(attributes, XML_ATTRIBUTE_MIN_SAMPLING_INTERVAL, 1, Integer.MAX_VALUE, 10);
            // Read after minSamplingInterval, which is its lower bound.
            samplingInterval = readInteger(attributes, XML_ATTRIBUTE_SAMPLING_INTERVAL, minSamplingInterval, Integer.MAX_VALUE, 10);
            vRefValue = readInteger(attributes, XML_ATTRIBUTE_VREF, 0, Integer.MAX_VALUE, 10);
        }
    }

    /**
     * An ADC channel.
     */
    public static class ADCChannel extends DACOrADCChannel {
        private int samplingTime = 1;

        public int getSamplingTime() {
            return samplingTime;
        }

        public void setSamplingTime(int samplingTime) {
            this.samplingTime = samplingTime;
        }

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            samplingTime = ((ADCChannel) entity).samplingTime;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_SAMPLING_TIME, "" + samplingTime);
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            samplingTime = readInteger(attributes, XML_ATTRIBUTE_SAMPLING_TIME, 1, Integer.MAX_VALUE, 10);
        }
    }

    /**
     * A DAC channel.
     */
    public static class DACChannel extends DACOrADCChannel {
    }

    /**
     * A pulse counter, which may be bound to a GPIO pin.
     */
    public static class PulseCounter extends ImpngEntityWithID {
        private int number;
        private PulseCounterType type = PulseCounterType.FALLING_EDGE_ONLY;
        private String pinName;

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public PulseCounterType getType() {
            return type;
        }

        public void setType(PulseCounterType type) {
            this.type = type;
        }

        /**
         * @return the name of the pin the counter is bound to, or null if it is not bound
         */
        public String getPinName() {
            return pinName;
        }

        public void setPinName(String pinName) {
            this.pinName = pinName;
        }

        @Override
        public void copyFrom(ImpngEntity entity) {
            super.copyFrom(entity);
            PulseCounter counter = (PulseCounter) entity;
            number = counter.number;
            type = counter.type;
            pinName = counter.pinName;
        }

        @Override
        protected Map<String, String> getAttributes() {
            Map<String, String> attributes = super.getAttributes();
            attributes.put(XML_ATTRIBUTE_NUMBER, "" + number);
            attributes.put(XML_ATTRIBUTE_TYPE, type.name());
            // With no pin attribute the counter is unbound (null).
            if (pinName != null) {
                attributes.put(XML_ATTRIBUTE_PIN, pinName);
            }
            return attributes;
        }

        @Override
        protected void readAttributes(Attributes attributes) throws SAXException {
            super.readAttributes(attributes);
            number = readInteger(attributes, XML_ATTRIBUTE_NUMBER, 0, Integer.MAX_VALUE, 10);
            type = readEnum(PulseCounterType.class, attributes, XML_ATTRIBUTE_TYPE);
            pinName = readString(attributes, XML_ATTRIBUTE_PIN, false);
        }
    }

    /**
     * A custom implementation of the I2C bus, SPI bus or MMIO handler: a jar and the class in it.
     * A jar given by a bare relative name stands for the jar of that name stored with the skin the
     * new one is made from.
     */
    public static final class HWImplementation {
        private final File jar;
        private final String className;

        public HWImplementation(File jar, String className) {
            this.jar = jar;
            this.className = className;
        }

        public File getJar() {
            return jar;
        }

        public String getClassName() {
            return className;
        }

        /**
         * @param className class name, which may have white space around it
         * @return true if the name is a qualified Java class name
         */
        public static boolean isValidClassName(String className) {
            // Accepts a dotted qualified name and rejects Java keywords. For example, "com.x.Bus"
            // passes and "class" fails.
            return SourceVersion.isName(className.trim());
        }

        /**
         * @return true if both implementations name the same class in the same jar
         */
        private boolean isSameAs(HWImplementation implementation) {
            // Two full paths must be equal. Otherwise only the file names are compared, because a
            // bare name stands for a stored jar. So "/a/x.jar" and "x.jar" are the same jar.
            boolean sameJar = jar.isAbsolute() && implementation.jar.isAbsolute()
                    ? jar.equals(implementation.jar)
                    : jar.getName().equals(implementation.jar.getName());
            return sameJar && className.equals(implementation.className);
        }
    }

    /**
     * Each map is keyed by the lower-case entity name and kept in insertion order. The getters
     * return the maps themselves, not copies.
     */
    private final Map<String, GPIOPin> gpioPins = new LinkedHashMap<String, GPIOPin>();
    private final Map<String, GPIOPort> gpioPorts = new LinkedHashMap<String, GPIOPort>();
    private final Map<String, I2CSlave> i2cSlaves = new LinkedHashMap<String, I2CSlave>();
    private final Map<String, SPISlave> spiSlaves = new LinkedHashMap<String, SPISlave>();
    private final Map<String, MMIODevice> mmioDevices = new LinkedHashMap<String, MMIODevice>();
    private final Map<String, ADCChannel> adcChannels = new LinkedHashMap<String, ADCChannel>();
    private final Map<String, DACChannel> dacChannels = new LinkedHashMap<String, DACChannel>();
    private final Map<String, PulseCounter> pulseCounters = new LinkedHashMap<String, PulseCounter>();

    /** Custom implementations by code type; none means the sample implementation */
    private final Map<String, HWImplementation> implementations = new HashMap<String, HWImplementation>();

    public Map<String, GPIOPin> getGPIOPins() {
        return gpioPins;
    }

    public Map<String, GPIOPort> getGPIOPorts() {
        return gpioPorts;
    }

    public Map<String, I2CSlave> getI2CSlaves() {
        return i2cSlaves;
    }

    public Map<String, SPISlave> getSPISlaves() {
        return spiSlaves;
    }

    public Map<String, MMIODevice> getMMIODevices() {
        return mmioDevices;
    }

    public Map<String, ADCChannel> getADCChannels() {
        return adcChannels;
    }

    public Map<String, DACChannel> getDACChannels() {
        return dacChannels;
    }

    public Map<String, PulseCounter> getPulseCounters() {
        return pulseCounters;
    }

    /**
     * @return the custom I2C bus implementation, or null for the sample one
     */
    public HWImplementation getI2CBus() {
        return implementations.get(CODE_TYPE_I2C);
    }

    public void setI2CBus(HWImplementation implementation) {
        implementations.put(CODE_TYPE_I2C, implementation);
    }

    /**
     * @return the custom SPI bus implementation, or null for the sample one
     */
    public HWImplementation getSPIBus() {
        return implementations.get(CODE_TYPE_SPI);
    }

    public void setSPIBus(HWImplementation implementation) {
        implementations.put(CODE_TYPE_SPI, implementation);
    }

    /**
     * @return the custom MMIO handler implementation, or null for the sample one
     */
    public HWImplementation getMMIOHandler() {
        return implementations.get(CODE_TYPE_MMIO);
    }

    public void setMMIOHandler(HWImplementation implementation) {
        implementations.put(CODE_TYPE_MMIO, implementation);
    }

    /**
     * @return the element names and the maps of the peripherals, in the order they are saved
     */
    private Map<String, Map<String, ? extends ImpngEntity>> getEntityMaps() {
        // The put order is the save order. Changing it reorders the saved elements.
        Map<String, Map<String, ? extends ImpngEntity>> entityMaps = new LinkedHashMap<String, Map<String, ? extends ImpngEntity>>();
        entityMaps.put(XML_TAG_GPIO_PORT, gpioPorts);
        entityMaps.put(XML_TAG_GPIO_PIN, gpioPins);
        entityMaps.put(XML_TAG_I2C_SLAVE, i2cSlaves);
        entityMaps.put(XML_TAG_SPI_SLAVE, spiSlaves);
        entityMaps.put(XML_TAG_MMIO_DEVICE, mmioDevices);
        entityMaps.put(XML_TAG_ADC_CHANNEL, adcChannels);
        entityMaps.put(XML_TAG_DAC_CHANNEL, dacChannels);
        entityMaps.put(XML_TAG_PULSE_COUNTER, pulseCounters);
        return entityMaps;
    }

    /**
     * Compares given skin with this skin: the peripherals and the implementations count too.
     * @see DeviceSkin#compareDefinition(com.oracle.jme.skincreator.core.model.DeviceSkin)
     */
    @Override
    public boolean compareDefinition(DeviceSkin skin) {
        if (!(skin instanceof ImpngDeviceSkin) || !super.compareDefinition(skin)) {
            return false;
        }
        ImpngDeviceSkin impngSkin = (ImpngDeviceSkin) skin;
        Map<String, Map<String, ? extends ImpngEntity>> otherEntityMaps = impngSkin.getEntityMaps();
        for (Map.Entry<String, Map<String, ? extends ImpngEntity>> entry : getEntityMaps().entrySet()) {
            // Both skins build the same keys, so get never returns null here.
            if (!isSameEntities(entry.getValue(), otherEntityMaps.get(entry.getKey()))) {
                return false;
            }
        }
        for (String codeType : CODE_TYPES) {
            HWImplementation implementation = implementations.get(codeType);
            HWImplementation otherImplementation = impngSkin.implementations.get(codeType);
            // Two nulls are equal and one null differs from anything; otherwise the jars and class
            // names are compared.
            if (implementation == null || otherImplementation == null
                    ? implementation != otherImplementation
                    : !implementation.isSameAs(otherImplementation)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSameEntities(Map<String, ? extends ImpngEntity> entities, Map<String, ? extends ImpngEntity> otherEntities) {
        // The key sets are compared first, so the get below never returns null.
        if (!entities.keySet().equals(otherEntities.keySet())) {
            return false;
        }
        for (Map.Entry<String, ? extends ImpngEntity> entry : entities.entrySet()) {
            if (!entry.getValue().isSameAs(otherEntities.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the peripherals and the implementations inside the skin element; of a jar only its
     * name is saved.
     * @see DeviceSkin#save(javax.xml.transform.sax.TransformerHandler)
     */
    @Override
    protected void save(TransformerHandler hd) throws Throwable {
        super.save(hd);
        for (Map.Entry<String, Map<String, ? extends ImpngEntity>> entry : getEntityMaps().entrySet()) {
            for (ImpngEntity entity : entry.getValue().values()) {
                entity.save(entry.getKey(), hd);
            }
        }
        for (String codeType : CODE_TYPES) {
            HWImplementation implementation = implementations.get(codeType);
            if (implementation != null) {
                // Only the jar's file name is saved. On load it is resolved again, through
                // getStoredJar or importAdditionalFiles.
                XMLHelper.printElement(XML_TAG_IMPLEMENTATION,
                        new String[] {XML_ATTRIBUTE_TYPE, XML_ATTRIBUTE_JAR, XML_ATTRIBUTE_CLASS},
                        new Object[] {codeType, implementation.getJar().getName(), implementation.getClassName()}, hd);
            }
        }
    }

    /**
     * Creates the skin load handler and ties it with the super class handler. A jar loaded from
     * the skin definitions folder is the one stored with the skin; one loaded from a zip is named
     * only, until {@link #importAdditionalFiles} extracts it.
     * @see DeviceSkin#createSkinLoadHandler(com.oracle.jme.skincreator.core.SkinCreatorProvider, java.util.zip.ZipFile)
     */
    @Override
    protected AbstractSkinLoadHandler createSkinLoadHandler(final SkinCreatorProvider scProvider, final ZipFile zipFile) {
        final AbstractSkinLoadHandler parentSkinLoadHandler = super.createSkinLoadHandler(scProvider, zipFile);
        return new AbstractSkinLoadHandler() {

            /** The device whose memory elements are being read */
            private MMIODevice device;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                // The parent handler sees every element first, so the common skin definition is
                // still read.
                parentSkinLoadHandler.startElement(uri, localName, qName, attributes);
                String element = extractElementName(localName, qName);
                try {
                    if (XML_TAG_GPIO_PORT.equals(element)) {
                        readEntity(gpioPorts, new GPIOPort(), attributes);
                    } else if (XML_TAG_GPIO_PIN.equals(element)) {
                        readEntity(gpioPins, new GPIOPin(), attributes);
                    } else if (XML_TAG_I2C_SLAVE.equals(element)) {
                        readEntity(i2cSlaves, new I2CSlave(), attributes);
                    } else if (XML_TAG_SPI_SLAVE.equals(element)) {
                        readEntity(spiSlaves, new SPISlave(), attributes);
                    } else if (XML_TAG_MMIO_DEVICE.equals(element)) {
                        // Remembered so that the memory elements that follow go into this device.
                        // endElement clears it.
                        device = readEntity(mmioDevices, new MMIODevice(), attributes);
                    } else if (XML_TAG_MMIO_MEMORY.equals(element)) {
                        if (device == null) {
                            // A memory element outside any device element is rejected.
                            throw new SAXException("Memory outside of an MMIO device");
                        }
                        readEntity(device.getMemory(), new MMIOMemory(), attributes);
                    } else if (XML_TAG_ADC_CHANNEL.equals(element)) {
                        readEntity(adcChannels, new ADCChannel(), attributes);
                    } else if (XML_TAG_DAC_CHANNEL.equals(element)) {
                        readEntity(dacChannels, new DACChannel(), attributes);
                    } else if (XML_TAG_PULSE_COUNTER.equals(element)) {
                        readEntity(pulseCounters, new PulseCounter(), attributes);
                    } else if (XML_TAG_IMPLEMENTATION.equals(element)) {
                        String codeType = readString(attributes, XML_ATTRIBUTE_TYPE, true);
                        // Only the last path component is kept, so for example "lib/x.jar" becomes
                        // "x.jar".
                        String jarName = new File(readString(attributes, XML_ATTRIBUTE_JAR, true)).getName();
                        String className = readString(attributes, XML_ATTRIBUTE_CLASS, true);
                        if (!CODE_TYPES.contains(codeType) || !HWImplementation.isValidClassName(className)) {
                            throw new SAXException("Invalid implementation [" + codeType + ", " + className + "]");
                        }
                        implementations.put(codeType, new HWImplementation(
                                zipFile == null ? getStoredJar(scProvider, codeType, jarName) : new File(jarName), className));
                    }
                } catch (SAXException e) {
                    // Every read error is rethrown with the element name, so the message shows
                    // which part of the skin failed.
                    throw new SAXException("Device \"" + getName() + "\" has invalid " + element + ": " + e.getMessage());
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                parentSkinLoadHandler.endElement(uri, localName, qName);
                if (XML_TAG_MMIO_DEVICE.equals(extractElementName(localName, qName))) {
                    device = null;
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                parentSkinLoadHandler.characters(ch, start, length);
            }
        };
    }

    private static <T extends ImpngEntity> T readEntity(Map<String, T> entities, T entity, Attributes attributes) throws SAXException {
        entity.readAttributes(attributes);
        // Names differing only in case share a key. A later element replaces an earlier one with
        // the same key.
        entities.put(entity.getName().toLowerCase(), entity);
        return entity;
    }

    private static String readString(Attributes attributes, String name, boolean required) throws SAXException {
        String value = attributes.getValue(name);
        // A blank or whitespace-only value counts as missing. An optional attribute gives null
        // when absent and its raw value otherwise.
        if (required && (value == null || value.trim().length() == 0)) {
            throw new SAXException("Missing " + name);
        }
        return value;
    }

    private static int readInteger(Attributes attributes, String name, int min, int max, int base) throws SAXException {
        return parseIntegerAttribute(name, attributes, min, max, base, "Invalid " + name + " [{0}]");
    }

    private static boolean readBoolean(Attributes attributes, String name) throws SAXException {
        String value = readString(attributes, name, true);
        // Only the exact strings "true" and "false" pass. Boolean.parseBoolean alone would accept
        // any case and turn every other value into false.
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new SAXException("Invalid " + name + " [" + value + "]");
        }
        return Boolean.parseBoolean(value);
    }

    private static <E extends Enum<E>> E readEnum(Class<E> type, Attributes attributes, String name) throws SAXException {
        String value = readString(attributes, name, true);
        try {
            // The value must match a constant name exactly and in its case, as name() wrote it.
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            throw new SAXException("Invalid " + name + " [" + value + "]");
        }
    }

    /**
     * @return where the jar of the given code type is stored with this skin, as an absolute path
     *         even when the toolkit home is given as a relative one, since a relative jar path
     *         names a jar only
     */
    private File getStoredJar(SkinCreatorProvider scProvider, String codeType, String jarName) {
        // The stored jar's path is definitions folder / skin name / code type / jar name.
        return new File(new File(new File(scProvider.getSkinDefinitionsFolder(), getName()), codeType), jarName).getAbsoluteFile();
    }

    /**
     * Besides the device properties, copies the jar of each custom implementation into the skin
     * definitions folder, which the skin then uses, or into the zip. A jar that is not there yet,
     * as when an imported skin is saved before its jars are extracted, is skipped.
     * @see DeviceSkin#saveOrExportAdditionalFiles(com.oracle.jme.skincreator.core.SkinCreatorProvider, java.util.zip.ZipOutputStream, com.oracle.jme.skincreator.progress.ITaskProgressListener, int)
     */
    @Override
    protected void saveOrExportAdditionalFiles(SkinCreatorProvider scProvider, ZipOutputStream outputStream, ITaskProgressListener pl, int steps) throws Exception {
        SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
        // The parent is given one more step than asked for, and this method reports that extra
        // step. The task is finished here only when steps is 1.
        super.saveOrExportAdditionalFiles(scProvider, outputStream, pl, steps + 1);
        try {
            taskProgressListener.stepStarted(1);
            for (String codeType : CODE_TYPES) {
                HWImplementation implementation = implementations.get(codeType);
                // Bare names, which are not extracted yet, and jars that are not regular files are
                // skipped.
                if (implementation == null || !implementation.getJar().isAbsolute() || !implementation.getJar().isFile()) {
                    continue;
                }
                File jar = implementation.getJar();
                if (outputStream != null) {
                    // importAdditionalFiles looks the jar up under this same entry path: skin name
                    // / code type / jar name.
                    outputStream.putNextEntry(new ZipEntry(getName() + "/" + codeType + "/" + jar.getName()));
                    Files.copy(jar.toPath(), outputStream);
                    outputStream.closeEntry();
                } else {
                    File storedJar = getStoredJar(scProvider, codeType, jar.getName());
                    // A jar that already is the stored one is not copied onto itself.
                    if (!storedJar.equals(jar)) {
                        SkinCreatorProvider.copyFile(jar, storedJar, null);
                    }
                    // From now on the skin uses the stored copy.
                    implementations.put(codeType, new HWImplementation(storedJar, implementation.getClassName()));
                }
            }
            taskProgressListener.stepFinished();
        } finally {
            if (steps == 1) {
                taskProgressListener.taskFinished();
            }
        }
    }

    /**
     * Besides the device properties, extracts the jar of each custom implementation from the zip
     * into the skin definitions folder.
     * @see DeviceSkin#importAdditionalFiles(com.oracle.jme.skincreator.core.SkinCreatorProvider, java.util.zip.ZipFile, com.oracle.jme.skincreator.progress.ITaskProgressListener)
     */
    @Override
    public void importAdditionalFiles(SkinCreatorProvider scProvider, ZipFile zipFile, ITaskProgressListener pl) throws Exception {
        super.importAdditionalFiles(scProvider, zipFile, pl);
        for (String codeType : CODE_TYPES) {
            HWImplementation implementation = implementations.get(codeType);
            // With no implementation or no matching entry, the jar stays a bare name.
            ZipEntry jarEntry = implementation == null ? null
                    : zipFile.getEntry(getName() + "/" + codeType + "/" + implementation.getJar().getName());
            if (jarEntry != null) {
                File storedJar = getStoredJar(scProvider, codeType, implementation.getJar().getName());
                // The code-type folder may not exist yet.
                storedJar.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(jarEntry);
                try {
                    // Without REPLACE_EXISTING, Files.copy throws if a stored jar is already
                    // there.
                    Files.copy(in, storedJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    in.close();
                }
                implementations.put(codeType, new HWImplementation(storedJar, implementation.getClassName()));
            }
        }
    }

    /**
     * A jar given by name only is the one stored with the cloned skin.
     * @see DeviceSkin#prepareToCloneFrom(com.oracle.jme.skincreator.core.model.DeviceSkin, com.oracle.jme.skincreator.core.SkinCreatorProvider)
     */
    @Override
    public void prepareToCloneFrom(DeviceSkin skin, SkinCreatorProvider scProvider) {
        super.prepareToCloneFrom(skin, scProvider);
        for (String codeType : CODE_TYPES) {
            // The given skin must be an ImpngDeviceSkin, or the cast throws ClassCastException.
            File jar = getJarNamedFrom((ImpngDeviceSkin) skin, codeType);
            if (jar != null) {
                // getJarNamedFrom returns non-null only when this code type has an implementation,
                // so get is never null here.
                implementations.put(codeType, new HWImplementation(jar, implementations.get(codeType).getClassName()));
            }
        }
    }

    /**
     * A jar given by name only is the one stored with the edited skin. It is copied aside first,
     * because the edited skin, with its folder, is deleted before this one is saved.
     * @see DeviceSkin#prepareToEdit(com.oracle.jme.skincreator.core.model.DeviceSkin, com.oracle.jme.skincreator.core.SkinCreatorProvider, com.oracle.jme.skincreator.progress.ITaskProgressListener, int)
     */
    @Override
    public void prepareToEdit(DeviceSkin skin, SkinCreatorProvider scProvider, ITaskProgressListener pl, int allowProgress) throws Throwable {
        SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
        super.prepareToEdit(skin, scProvider, pl, allowProgress + 1);
        try {
            taskProgressListener.stepStarted(1);
            for (String codeType : CODE_TYPES) {
                File jar = getJarNamedFrom((ImpngDeviceSkin) skin, codeType);
                if (jar != null) {
                    // Each jar gets its own temporary folder, so jars of the same name for
                    // different code types do not clash.
                    File folder = Files.createTempDirectory("skin-jar").toFile();
                    folder.deleteOnExit();
                    File jarCopy = new File(folder, jar.getName());
                    SkinCreatorProvider.copyFile(jar, jarCopy, null);
                    // deleteOnExit deletes in the reverse order of registration, so the jar goes
                    // before its folder and the folder is empty when it is deleted.
                    jarCopy.deleteOnExit();
                    implementations.put(codeType, new HWImplementation(jarCopy, implementations.get(codeType).getClassName()));
                }
            }
            taskProgressListener.stepFinished();
        } finally {
            if (allowProgress == 1) {
                taskProgressListener.taskFinished();
            }
        }
    }

    /**
     * @return the jar of the given skin that this skin's implementation of the code type names
     *         only, or null if that implementation gives a full path or is not there
     */
    private File getJarNamedFrom(ImpngDeviceSkin skin, String codeType) {
        HWImplementation implementation = implementations.get(codeType);
        HWImplementation sourceImplementation = skin.implementations.get(codeType);
        // A full path is kept as it is. If the source skin has no implementation of this type,
        // there is nothing to resolve the name to.
        if (implementation == null || implementation.getJar().isAbsolute() || sourceImplementation == null) {
            return null;
        }
        return sourceImplementation.getJar();
    }

    /**
     * The sample code of a type is generated only when no custom implementation replaces it.
     * @see DeviceSkin#containsDefaultCodeFor(java.lang.String)
     */
    @Override
    protected boolean containsDefaultCodeFor(String type) {
        // Sample code is generated only when no custom implementation replaces it.
        return implementations.get(type) == null && super.containsDefaultCodeFor(type);
    }

    /**
     * @return the jar of the custom implementation of the type, if there is one
     * @see DeviceSkin#getCustomCodeFilesFor(java.lang.String, com.oracle.jme.skincreator.core.SkinCreatorProvider)
     */
    @Override
    protected List<File> getCustomCodeFilesFor(String type, SkinCreatorProvider scProvider) {
        HWImplementation implementation = implementations.get(type);
        // A custom implementation supplies its jar instead of the parent's files.
        return implementation == null ? super.getCustomCodeFilesFor(type, scProvider) : Collections.singletonList(implementation.getJar());
    }

    /**
     * Adds the class of each custom implementation to the device properties bean.
     * @see DeviceSkin#modifyTemplateDevicePropertiesBean(java.util.Properties, com.oracle.jme.skincreator.core.SkinCreatorProvider)
     */
    @Override
    protected void modifyTemplateDevicePropertiesBean(Properties props, SkinCreatorProvider scProvider) {
        super.modifyTemplateDevicePropertiesBean(props, scProvider);
        for (String codeType : CODE_TYPES) {
            HWImplementation implementation = implementations.get(codeType);
            if (implementation != null) {
                // The key is the lower-case code type plus the suffix, for example
                // "i2cImplementation" or "mmioImplementation".
                props.setProperty(codeType.toLowerCase() + DEVICE_PROPERTIES_BEAN_PROPERTY_IMPLEMENTATION_SUFFIX, implementation.getClassName());
            }
        }
    }
}
