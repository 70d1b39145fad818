/*
 * Builds an IMPNG board skin with entries in every peripheral table and an I2C bus implemented by
 * a custom jar. It creates the skin through the same steps the window uses: initialise, save,
 * generate and register. The checks then read the files left in the skin definitions folder and in
 * the device folder. They also compare a skin reloaded by a new provider with the one in memory,
 * and that comparison must notice a change to a single table entry. boardSkin also seeds the
 * window tests.
 */
package com.oracle.jme.skincreator.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.jme.skincreator.core.RuntimeAPIs.APIKey;
import com.oracle.jme.skincreator.core.SampleToolkitHome;
import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.ADCChannel;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.DACChannel;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.GPIOPin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.GPIOPort;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.HWImplementation;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.I2CSlave;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.ImpngEntity;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.MMIODevice;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.MMIOMemory;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.MemoryType;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.PulseCounter;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.SPISlave;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IMPNG skins through the provider and the skin classes, the way the skin creator's window runs
 * them, on a copy of the sample toolkit home.
 */
public class ImpngDeviceSkinTest {

    /**
     * The jar holds only these bytes, and every copy the program makes is compared with them byte
     * for byte.
     */
    private static final byte[] JAR_CONTENT = "custom I2C bus".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SampleToolkitHome toolkit;
    private SkinCreatorProvider provider;
    private File customJar;

    @Before
    public void setUp() throws Exception {
        // newFolder gives the toolkit home and the jar separate folders inside the temporary root.
        toolkit = new SampleToolkitHome(folder.newFolder());
        provider = toolkit.newProvider();
        customJar = new File(folder.newFolder(), "custom-i2c.jar");
        Files.write(customJar.toPath(), JAR_CONTENT);
    }

    /**
     * Tables are keyed by the lower-case name while the entity keeps the name as written, so later
     * lookups use keys such as channel6 and memory1.
     */
    private static <T extends ImpngEntity> T put(Map<String, T> entities, T entity, String name) {
        entity.setName(name);
        entities.put(name.toLowerCase(), entity);
        return entity;
    }

    /**
     * @return a skin with a few entries in every table and a custom I2C bus, as the editor
     *         makes it
     */
    public static ImpngDeviceSkin boardSkin(String name, File i2cJar) {
        ImpngDeviceSkin skin = new ImpngDeviceSkin();
        skin.setName(name);
        skin.setRuntimeID("impng");
        skin.setDescription("A board");
        skin.setConfiguration(new APIKey("CLDC", "1.8"));
        skin.setProfile(new APIKey("MEEP", "8.0"));
        skin.getOptionals().add(new APIKey("DIO", "1.0"));
        // The IDs 0 to 7 differ across all tables; the DAC channel instead has ID assignment
        // turned off and reloads with ID -1.
        put(skin.getGPIOPorts(), new GPIOPort(), "Port0").setID(0);
        GPIOPin pin = put(skin.getGPIOPins(), new GPIOPin(), "Pin1");
        pin.setID(1);
        pin.setPinNumber(1);
        // The pin names its port, so this must match Port0 added above.
        pin.setGPIOPortName("Port0");
        pin.setOrder(0);
        pin.setValue(true);
        pin.setTrigger(ImpngDeviceSkin.GPIOPinTrigger.RISING_EDGE);
        I2CSlave i2cSlave = put(skin.getI2CSlaves(), new I2CSlave(), "Slave2");
        i2cSlave.setID(2);
        i2cSlave.setBusNumber(1);
        i2cSlave.setAddress(0x4B);
        SPISlave spiSlave = put(skin.getSPISlaves(), new SPISlave(), "Slave3");
        spiSlave.setID(3);
        // The SPI address is decimal 400, while the I2C address above is written as 0x4B.
        spiSlave.setAddress(400);
        spiSlave.setWordLength(16);
        MMIODevice device = put(skin.getMMIODevices(), new MMIODevice(), "Device4");
        device.setID(4);
        device.setEventsSupported(true);
        // Memory0 keeps its default type and size; only Memory1 is made a 64-unit block.
        put(device.getMemory(), new MMIOMemory(), "Memory0").setAddress(0x100);
        MMIOMemory block = put(device.getMemory(), new MMIOMemory(), "Memory1");
        block.setType(MemoryType.BLOCK);
        block.setSize(64);
        block.setAddress(0x200);
        ADCChannel adc = put(skin.getADCChannels(), new ADCChannel(), "Channel5");
        adc.setID(5);
        adc.setMinValue(10);
        adc.setResolution(12);
        adc.setSamplingTime(7);
        put(skin.getDACChannels(), new DACChannel(), "Channel6").setAssignID(false);
        PulseCounter counter = put(skin.getPulseCounters(), new PulseCounter(), "Counter7");
        counter.setID(7);
        counter.setPinName("Pin1");
        // Only the I2C bus gets a custom implementation. That is why the checks expect
        // i2cImplementation in the bean but no spiImplementation, and spi.properties but no
        // i2c.properties.
        skin.setI2CBus(new HWImplementation(i2cJar, "com.example.CustomI2CBus"));
        return skin;
    }

    /**
     * After these steps the skin's jar reference names its stored copy; addSkin comes last, once
     * the files exist, so this provider knows the skin.
     */
    private void create(DeviceSkin skin) throws Throwable {
        skin.initializeNewSkin(provider);
        skin.save(provider, null);
        skin.generateSkin(provider, null);
        provider.addSkin(skin);
    }

    /**
     * A new provider reads the skin from disk rather than reusing the object in memory.
     */
    private ImpngDeviceSkin reload(String name) {
        return (ImpngDeviceSkin) toolkit.newProvider().getSkins().get("impng").get(name);
    }

    /**
     * The stored jar lies under the skin's I2C folder in the definitions folder, and the device's
     * code folder holds another copy whose name carries the I2C__ prefix.
     */
    private void assertStoredWithJar(SkinCreatorProvider skinProvider, SampleToolkitHome home, ImpngDeviceSkin skin) throws Exception {
        File storedJar = new File(skinProvider.getSkinDefinitionsFolder(), skin.getName() + "/I2C/custom-i2c.jar");
        assertEquals(storedJar, skin.getI2CBus().getJar());
        assertArrayEquals(JAR_CONTENT, Files.readAllBytes(storedJar.toPath()));
        File code = new File(home.deviceFolder(skin.getName()), "code");
        assertArrayEquals(JAR_CONTENT, Files.readAllBytes(new File(code, "I2C__custom-i2c.jar").toPath()));
        assertFalse(new File(code, skin.getName() + "/i2c.properties").exists());
        assertTrue(new File(code, skin.getName() + "/spi.properties").exists());
    }

    @Test
    public void boardSavesAndLoadsBackEqualAndATableChangeCounts() throws Throwable {
        ImpngDeviceSkin skin = boardSkin("Board", customJar);
        create(skin);
        assertStoredWithJar(provider, toolkit, skin);
        Properties bean = new Properties();
        try (FileInputStream in = new FileInputStream(new File(toolkit.deviceFolder("Board"), "Board.deviceProperties.bean"))) {
            bean.load(in);
        }
        assertEquals("com.example.CustomI2CBus", bean.getProperty("i2cImplementation"));
        assertNull(bean.getProperty("spiImplementation"));

        ImpngDeviceSkin loaded = reload("Board");
        assertTrue(loaded.compareDefinition(skin));
        assertEquals(-1, loaded.getDACChannels().get("channel6").getID());
        assertEquals(64, loaded.getMMIODevices().get("device4").getMemory().get("memory1").getSize());

        // Changing the copy's memory leaves loaded still equal, which shows copyFrom did not share
        // the memory table; the comparison fails only once the copy replaces device4.
        MMIODevice copy = new MMIODevice();
        copy.copyFrom(loaded.getMMIODevices().get("device4"));
        copy.getMemory().get("memory0").setAddress(0x300);
        assertTrue(loaded.compareDefinition(skin));
        loaded.getMMIODevices().put("device4", copy);
        assertFalse(loaded.compareDefinition(skin));

        // A fresh reload, so the one change counted is the pin's value going from true to false.
        ImpngDeviceSkin changed = reload("Board");
        changed.getGPIOPins().get("pin1").setValue(false);
        assertFalse(changed.compareDefinition(skin));
    }
}
