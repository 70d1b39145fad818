/*
 * Builds skins in memory, saves them through a provider on a fresh copy of the sample toolkit
 * home, then reads them back through a second provider, so every check passes through the files on
 * disk. The checks cover the runtimes, a CDC skin that round-trips, generated names, reserved and
 * existing names, and defaults that differ between skins. They also check that definitions
 * breaking a rule are skipped when skins load.
 */
package com.oracle.jme.skincreator.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.jme.skincreator.core.RuntimeAPIs.APIKey;
import com.oracle.jme.skincreator.core.model.CdcDeviceSkin;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition.RuntimeType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runtimes, skins and the rules on them, through the provider on a copy of the sample toolkit
 * home.
 */
public class SkinCreatorProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets the fields that a skin of any runtime shares and returns the same object, so the caller
     * keeps its concrete type; the description comes from the name, so Phone1 gives "The Phone1
     * device".
     */
    static <T extends DeviceSkin> T define(T skin, String name, String runtimeID, APIKey configuration, APIKey profile) {
        skin.setName(name);
        skin.setRuntimeID(runtimeID);
        skin.setDescription("The " + name + " device");
        skin.setConfiguration(configuration);
        skin.setProfile(profile);
        return skin;
    }

    public static CdcDeviceSkin cdcSkin(String name) {
        CdcDeviceSkin skin = define(new CdcDeviceSkin(), name, "cdc", new APIKey("CDC", "1.1"), new APIKey("PBP", "1.1"));
        skin.getOptionals().add(new APIKey("JSR280", "1.0"));
        skin.setScreenWidth(240);
        skin.setScreenHeight(320);
        skin.setTouchSupported(true);
        skin.setKeyboardType(CdcDeviceSkin.KeyboardType.KEYPAD);
        return skin;
    }

    @Test
    public void runtimesAndSavedSkinsLoad() throws Throwable {
        SampleToolkitHome toolkit = new SampleToolkitHome(folder.getRoot());
        SkinCreatorProvider provider = toolkit.newProvider();
        assertEquals(RuntimeType.CLDC, provider.getRuntimes().get("cldc").getType());
        assertEquals(RuntimeType.CDC, provider.getRuntimes().get("cdc").getType());
        assertEquals("Embedded", provider.getRuntimes().get("impng").getName());
        assertEquals(3, provider.getRuntimes().size());

        CdcDeviceSkin skin = cdcSkin("Phone1");
        // initializeNewSkin runs before save so the skin gets its default values, such as the
        // phone number compared after the reload.
        skin.initializeNewSkin(provider);
        skin.save(provider, null);

        // A second provider must read the skin back from the toolkit home, so a match shows the
        // save wrote everything compareDefinition looks at.
        DeviceSkin loaded = toolkit.newProvider().getSkins().get("cdc").get("Phone1");
        assertTrue(loaded.compareDefinition(skin));
        assertEquals(skin.getDefaultPhoneNumber(), loaded.getDefaultPhoneNumber());
        assertEquals(320, ((CdcDeviceSkin) loaded).getScreenHeight());
    }

    @Test
    public void namesPhoneNumbersAndAddressesAreUniqueAndDefinitionsAreChecked() throws Throwable {
        SampleToolkitHome toolkit = new SampleToolkitHome(folder.getRoot());
        SkinCreatorProvider provider = toolkit.newProvider();
        CdcDeviceSkin first = cdcSkin("Phone");
        first.initializeNewSkin(provider);
        first.save(provider, null);
        // The first skin is registered with the provider before the second is initialised, so the
        // second's defaults are chosen while the first is known.
        provider.addSkin(first);
        CdcDeviceSkin second = cdcSkin("Phone2");
        second.initializeNewSkin(provider);
        assertNotEquals(first.getDefaultPhoneNumber(), second.getDefaultPhoneNumber());
        assertNotEquals(first.getDefaultBluetoothAddress(), second.getDefaultBluetoothAddress());

        // Phone is taken by the skin just added and EmbeddedDevice1 is a standard skin, so a 1 is
        // appended to each: Phone gives Phone1 and EmbeddedDevice1 gives EmbeddedDevice11.
        assertEquals("Phone1", provider.generateUniqueSkinName("Phone"));
        assertEquals("EmbeddedDevice11", provider.generateUniqueSkinName("EmbeddedDevice1"));
        assertEquals("Default1", provider.generateUniqueSkinName("Default"));
        assertTrue(provider.getReservedSkinNamesLowerCase().contains("defaultdevice"));
        assertTrue(provider.standardSkinExists("embeddeddevice1", true));
        assertFalse(provider.standardSkinExists("embeddeddevice1", false));
        assertTrue(provider.customSkinExists("PHONE", true));

        String definition = new String(Files.readAllBytes(new File(provider.getSkinDefinitionsFolder(), "Phone/skin.definition").toPath()), StandardCharsets.UTF_8);
        // The first copy is renamed Other so that its only break is the unknown profile; the
        // second keeps the profile but takes a name with a hyphen.
        String unknownProfile = definition.replace("name=\"Phone\"", "name=\"Other\"").replace("id=\"PBP\"", "id=\"NONE\"");
        String invalidName = definition.replace("name=\"Phone\"", "name=\"Bad-Name\"");
        String[] faultyDefinitions = {unknownProfile, invalidName};
        for (int i = 0; i < faultyDefinitions.length; i++) {
            File skinFolder = new File(provider.getSkinDefinitionsFolder(), "Faulty" + i);
            skinFolder.mkdirs();
            Files.write(new File(skinFolder, "skin.definition").toPath(), faultyDefinitions[i].getBytes(StandardCharsets.UTF_8));
        }
        // Phone2 was never saved and both faulty folders must be skipped, so a fresh provider
        // finds just one CDC skin.
        assertEquals(1, toolkit.newProvider().getSkins().get("cdc").size());
    }
}
