/*
 * Seeds a copy of the sample toolkit home with a board skin and a phone skin, then starts the
 * program through its launcher on its own thread. It drives the frame and skin editors through
 * Swing and reads the results back from the tree and from files. Every Swing read or change goes
 * through onEdt, and state that appears later is polled with waitUntil. The launcher counts a
 * latch down when it returns; teardown closes the frame and awaits that latch, so the next run
 * starts on its own home. The checks cover start-up locking, new, edit, clone, remove, export,
 * import, device manager notice and editor validation.
 */
package com.oracle.jme.skincreator.ui.swing;

import static com.oracle.jme.skincreator.ui.swing.SwingDriver.click;
import static com.oracle.jme.skincreator.ui.swing.SwingDriver.edit;
import static com.oracle.jme.skincreator.ui.swing.SwingDriver.find;
import static com.oracle.jme.skincreator.ui.swing.SwingDriver.findAll;
import static com.oracle.jme.skincreator.ui.swing.SwingDriver.onEdt;
import static com.oracle.jme.skincreator.ui.swing.SwingDriver.row;
import static com.oracle.jme.skincreator.ui.swing.SwingDriver.waitUntil;
import static com.oracle.jme.skincreator.ui.swing.SwingDriver.window;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oracle.jme.skincreator.core.SampleToolkitHome;
import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.SkinCreatorProviderTest;
import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkinTest;
import com.oracle.jme.skincreator.launcher.SkinCreatorLauncher;
import com.oracle.jme.skincreator.ui.UIUtils;
import com.oracle.jme.skincreator.ui.swing.progress.ProgressDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The skin creator as a user runs it: started by its launcher on a copy of the sample toolkit
 * home, driven through its window and editors.
 */
public class SkinCreatorWindowTest {

    /**
     * Same bytes as the jar in the model tests, so each copy the program makes is compared byte
     * for byte.
     */
    private static final byte[] JAR_CONTENT = "custom I2C bus".getBytes(StandardCharsets.UTF_8);

    /** The toolkit home and release folder are named, as in the README, by relative paths. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File("target"));

    /**
     * A test that closes the program and starts it again replaces toolkit, closed and frame, so
     * tearDown acts on the latest run.
     */
    private SampleToolkitHome toolkit;
    private File customJar;
    private CountDownLatch closed;
    private SkinCreatorFrame frame;

    @Before
    public void setUp() throws Throwable {
        // Both skins are saved and generated before the program starts, so it finds them at
        // start-up rather than through the window.
        toolkit = new SampleToolkitHome(folder.newFolder());
        customJar = new File(folder.newFolder(), "custom-i2c.jar").getAbsoluteFile();
        Files.write(customJar.toPath(), JAR_CONTENT);
        SkinCreatorProvider provider = toolkit.newProvider();
        for (DeviceSkin skin : new DeviceSkin[] {ImpngDeviceSkinTest.boardSkin("Board", customJar), SkinCreatorProviderTest.cdcSkin("Phone1")}) {
            skin.initializeNewSkin(provider);
            skin.save(provider, null);
            skin.generateSkin(provider, null);
        }
        // The setup provider lets go of its logging handler before the launcher starts its own
        // provider on the same home.
        provider.releaseLoggingHandler();
        closed = start(toolkit);
        frame = window(SkinCreatorFrame.class, JTree.class);
    }

    @After
    public void tearDown() throws Exception {
        // A test may already have closed the frame; only a frame that is still displayable is
        // closed here, and the wait lets the launcher thread finish before the temporary folder is
        // removed.
        if (onEdt(frame::isDisplayable)) {
            click(frame, "Close");
            assertTrue(closed.await(30, TimeUnit.SECONDS));
        }
    }

    /**
     * Starts the program by its launcher, which returns when its window is closed.
     * @return counted down when the launcher returns
     */
    private static CountDownLatch start(SampleToolkitHome home) {
        CountDownLatch shutdown = new CountDownLatch(1);
        SkinCreatorLauncher launcher = new SkinCreatorLauncher();
        launcher.setToolkitHome(home.home.getPath());
        launcher.setReleaseDirectory(home.release.getPath());
        // The export test places a file in release/work/Board and expects it to travel with the
        // skin.
        launcher.setWorkDirectory("work");
        launcher.setDeviceManagerHost("localhost");
        // The port file sits in the release folder; the device manager test starts a process on
        // this same file, host and context.
        launcher.setRmiRegistryFile(new File(home.release, "device-manager.port").getPath());
        launcher.setDeviceManagerContext("dm");
        launcher.setShutdownLatch(shutdown);
        // start returns only when the window closes, so it runs on its own thread and the test
        // keeps control.
        new Thread(launcher::start).start();
        return shutdown;
    }

    private List<String> nodeNames() throws Exception {
        // Walks two levels only, each runtime followed by its skins, e.g. CDC 1.1, Phone1, CLDC 8,
        // Embedded, Board for the seeded home.
        return onEdt(() -> {
            List<String> names = new ArrayList<String>();
            TreeNode root = (TreeNode) find(frame, JTree.class, t -> true).getModel().getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                names.add(root.getChildAt(i).toString());
                for (int j = 0; j < root.getChildAt(i).getChildCount(); j++) {
                    names.add(root.getChildAt(i).getChildAt(j).toString());
                }
            }
            return names;
        });
    }

    private void select(String... names) throws Exception {
        onEdt(() -> {
            JTree tree = find(frame, JTree.class, t -> true);
            TreeNode root = (TreeNode) tree.getModel().getRoot();
            List<TreePath> paths = new ArrayList<TreePath>();
            for (int i = 0; i < root.getChildCount(); i++) {
                TreeNode runtime = root.getChildAt(i);
                // Runtime and skin nodes are both matched by their text, so one call can pick a
                // runtime for New or several skins for Remove and Export; a name found under two
                // runtimes selects both.
                if (Arrays.asList(names).contains(runtime.toString())) {
                    paths.add(new TreePath(new Object[] {root, runtime}));
                }
                for (int j = 0; j < runtime.getChildCount(); j++) {
                    if (Arrays.asList(names).contains(runtime.getChildAt(j).toString())) {
                        paths.add(new TreePath(new Object[] {root, runtime, runtime.getChildAt(j)}));
                    }
                }
            }
            tree.setSelectionPaths(paths.toArray(new TreePath[0]));
            return null;
        });
    }

    /**
     * With present false it waits until every name is gone; each poll reads the tree afresh.
     */
    private void waitForNodes(String what, boolean present, String... names) throws Exception {
        waitUntil(what, () -> {
            for (String name : names) {
                if (nodeNames().contains(name) != present) {
                    return false;
                }
            }
            return true;
        });
    }

    private File skinFile(String skinName, String path) {
        // An empty path gives the skin's own folder, which the remove test uses to check that
        // nothing is left behind.
        return new File(toolkit.home, "toolkit-lib/modules/skin-creator/skins/" + skinName + "/" + path);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Properties properties(File file) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private static Component tab(AbstractSkinEditor editor, int index) throws Exception {
        // Tabs are taken by position in the first tabbed pane: 0 GPIO, 1 I2C, 2 SPI, 3 MMIO and 6
        // pulse counters, as the tests use them.
        return onEdt(() -> find(editor, JTabbedPane.class, t -> true).getComponentAt(index));
    }

    private static JTable table(Component panel, int index) throws Exception {
        // The index follows findAll's order: on the GPIO tab 0 is the pins table and 1 the ports
        // table, and on the MMIO tab 1 is memory.
        return onEdt(() -> findAll(panel, JTable.class).get(index));
    }

    private static void setText(Component root, String accessibleName, String text) throws Exception {
        onEdt(() -> {
            // Fields are picked by accessible name, such as Device name or Implementation jar,
            // since several text fields share one panel.
            find(root, JTextField.class, f -> accessibleName.equals(f.getAccessibleContext().getAccessibleName())).setText(text);
            return null;
        });
    }

    private static String errorText(AbstractSkinEditor editor) throws Exception {
        // The editor's message is its one red label; a single space means no error, which the
        // tests check after each correction.
        return onEdt(() -> find(editor, JLabel.class, l -> Color.RED.equals(l.getForeground())).getText());
    }

    private static boolean okEnabled(AbstractSkinEditor editor) throws Exception {
        return onEdt(() -> find(editor, javax.swing.AbstractButton.class, b -> "OK".equals(b.getText())).isEnabled());
    }

    private static String cellError(JTable table, int row, int column) throws Exception {
        // The view row is converted because the table may be sorted, so row 0 on screen need not
        // be model row 0; the column is passed unchanged.
        return onEdt(() -> ((ImpngTableModel<?>) table.getModel()).getErrorMessage(table.convertRowIndexToModel(row), column));
    }

    /** Answers a file chooser with the file. */
    private static void choose(File file) throws Exception {
        // The chooser is found inside a dialog window; approveSelection then acts as the approve
        // button would.
        JFileChooser chooser = onEdt(() -> find(window(JDialog.class, JFileChooser.class), JFileChooser.class, c -> true));
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    @Test
    public void startListsRuntimesAndSkinsAndASecondInstanceRefuses() throws Exception {
        assertEquals(Arrays.asList("CDC 1.1", "Phone1", "CLDC 8", "Embedded", "Board"), nodeNames());

        // A second launcher on the same home must show the already-started message and return once
        // it is dismissed, while the first frame stays up.
        CountDownLatch secondClosed = start(toolkit);
        JDialog error = window(JDialog.class, JOptionPane.class);
        assertNotNull(onEdt(() -> find(error, JLabel.class, l -> UIUtils.getUIString("Error.Message.AlreadyStarted").equals(l.getText()))));
        click(error, "OK");
        assertTrue(secondClosed.await(30, TimeUnit.SECONDS));
        assertTrue(onEdt(frame::isShowing));
    }

    @Test
    public void closeReleasesTheLocksSoTheProgramStartsAgain() throws Exception {
        // After the latch, a new launcher on the same home must come up normally, which needs the
        // first run to have let go of its locks.
        click(frame, "Close");
        assertTrue(closed.await(30, TimeUnit.SECONDS));
        assertFalse(onEdt(frame::isDisplayable));

        closed = start(toolkit);
        frame = window(SkinCreatorFrame.class, JTree.class);
        assertTrue(nodeNames().contains("Board"));
    }

    @Test
    public void newSkinsOfEachRuntimeAreWritten() throws Exception {
        // Selecting a runtime node makes New open that runtime's editor; each new skin keeps the
        // default name the editor offers, and the tree must then show it.
        select("CLDC 8");
        click(frame, "New...");
        CldcSkinEditor cldcEditor = window(CldcSkinEditor.class, JTextField.class);
        click(cldcEditor, UIUtils.getUIString("FormFactor.CLAMSHELL"));
        click(cldcEditor, UIUtils.getUIString("CheckBox.TouchSupported"));
        click(cldcEditor, "OK");
        waitForNodes("new CLDC skin", true, "CLDC8Device");
        assertTrue(read(skinFile("CLDC8Device", "skin.definition")).contains("formFactor=\"CLAMSHELL\""));
        assertTrue(new File(toolkit.deviceFolder("CLDC8Device"), "opened/Screen2.bean").isFile());

        select("CDC 1.1");
        click(frame, "New...");
        CdcSkinEditor cdcEditor = window(CdcSkinEditor.class, JTextField.class);
        setText(cdcEditor, "Horizontal resolution", "320");
        onEdt(() -> {
            // The only combo with two entries is set to its first entry.
            find(cdcEditor, javax.swing.JComboBox.class, c -> c.getItemCount() == 2).setSelectedIndex(0);
            return null;
        });
        click(cdcEditor, "OK");
        waitForNodes("new CDC skin", true, "CDC11Device");
        String cdcDefinition = read(skinFile("CDC11Device", "skin.definition"));
        assertTrue(cdcDefinition, cdcDefinition.contains("screenWidth=\"320\"") && cdcDefinition.contains("keyboard=\"NO_KEYBOARD\"")
                && cdcDefinition.contains("touchScreen=\"true\""));
        assertTrue(new File(toolkit.deviceFolder("CDC11Device"), "touchScreenSupport.module").isFile());

        select("Embedded");
        click(frame, "New...");
        ImpngSkinEditor editor = window(ImpngSkinEditor.class, JTable.class);
        Component gpio = tab(editor, 0);
        click(gpio, "Add Pin");
        click(gpio, "Add Port");
        JTable pins = table(gpio, 0);
        waitUntil("a pin and a port", () -> pins.getRowCount() == 1 && table(gpio, 1).getRowCount() == 1);
        // Column 2 holds each row's name; the port's name goes into the pin's port column 8, and
        // the pin's name later goes into the pulse counter.
        String port = onEdt(() -> (String) table(gpio, 1).getValueAt(0, 2));
        String pin = onEdt(() -> (String) pins.getValueAt(0, 2));
        // edit returns true only when the value is accepted; column 7 takes On, which is saved as
        // value="true".
        assertTrue(edit(pins, 0, 8, port));
        assertTrue(edit(pins, 0, 7, "On"));
        // In the open list of a choice cell the arrow keys move and Enter commits.
        onEdt(() -> {
            pins.editCellAt(0, 6);
            JComboBox<?> trigger = (JComboBox<?>) pins.getEditorComponent();
            trigger.setPopupVisible(true);
            for (int key : new int[] {KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER}) {
                trigger.dispatchEvent(new KeyEvent(trigger, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
            }
            return null;
        });
        // Both checks are needed: the cell must show Rising edge, and Enter must also have ended
        // editing.
        assertEquals("Rising edge", onEdt(() -> pins.getValueAt(0, 6).toString()));
        assertFalse(onEdt(pins::isEditing));

        Component i2c = tab(editor, 1);
        click(i2c, "Add");
        click(i2c, "Custom implementation");
        setText(i2c, "Implementation jar", customJar.getAbsolutePath());
        setText(i2c, "Implementation class", "com.example.CustomI2CBus");
        waitUntil("an I2C slave", () -> table(i2c, 0).getRowCount() == 1);
        // Addresses are typed in hex without a prefix: 4B is saved as 0x4b and 1F0 as 0x1f0.
        assertTrue(edit(table(i2c, 0), 0, 5, "4B"));
        Component spi = tab(editor, 2);
        click(spi, "Add");
        waitUntil("an SPI slave", () -> table(spi, 0).getRowCount() == 1);
        assertTrue(edit(table(spi, 0), 0, 5, "16"));
        Component mmio = tab(editor, 3);
        click(mmio, "Add Device");
        click(mmio, "Add Memory");
        waitUntil("MMIO memory", () -> table(mmio, 1).getRowCount() == 1);
        assertTrue(edit(table(mmio, 1), 0, 3, "1F0"));
        // Tabs 4 and 5 each get one row with its defaults, saved as an adcChannel and a dacChannel
        // element.
        for (int adcOrDac = 4; adcOrDac <= 5; adcOrDac++) {
            click(tab(editor, adcOrDac), "Add");
        }
        Component pulse = tab(editor, 6);
        click(pulse, "Add");
        waitUntil("a pulse counter", () -> table(pulse, 0).getRowCount() == 1);
        assertTrue(edit(table(pulse, 0), 0, 5, pin));
        assertEquals(" ", errorText(editor));
        click(editor, "OK");

        waitForNodes("new IMPNG skin", true, "EmbeddedDevice");
        String definition = read(skinFile("EmbeddedDevice", "skin.definition"));
        // Each fragment ties one edit to the saved definition; the jar is stored by file name
        // only, with type I2C.
        for (String saved : new String[] {"port=\"" + port + "\"", "value=\"true\"", "trigger=\"RISING_EDGE\"", "address=\"0x4b\"", "wordLength=\"16\"",
                "address=\"0x1f0\"", "<adcChannel", "<dacChannel", "pin=\"" + pin + "\"", "type=\"I2C\" jar=\"custom-i2c.jar\""}) {
            assertTrue(saved + " in " + definition, definition.contains(saved));
        }
        assertArrayEquals(JAR_CONTENT, Files.readAllBytes(skinFile("EmbeddedDevice", "I2C/custom-i2c.jar").toPath()));
        assertArrayEquals(JAR_CONTENT, Files.readAllBytes(new File(toolkit.deviceFolder("EmbeddedDevice"), "code/I2C__custom-i2c.jar").toPath()));
        assertTrue(new File(toolkit.deviceFolder("EmbeddedDevice"), "code/EmbeddedDevice/spi.properties").isFile());

        // Configurations are written as name-version, CLDC-1.8 for both the CLDC and Embedded
        // skins and CDC-1.1 for the CDC skin; the phone number in the generated properties must
        // equal the default in the definition.
        for (String[] nameAndConfiguration : new String[][] {{"CLDC8Device", "CLDC-1.8"}, {"CDC11Device", "CDC-1.1"}, {"EmbeddedDevice", "CLDC-1.8"}}) {
            String name = nameAndConfiguration[0];
            File device = toolkit.deviceFolder(name);
            assertEquals(name, properties(new File(device, name + ".bean")).getProperty("deviceName"));
            assertEquals(nameAndConfiguration[1], properties(new File(device, name + ".deviceProperties.bean")).getProperty("configuration"));
            String phoneNumber = properties(new File(device, name + ".properties")).getProperty("phone.number");
            assertTrue(read(skinFile(name, "skin.definition")).contains("defaultPhoneNumber=\"" + phoneNumber + "\""));
            assertTrue(read(new File(device, "index.html")).contains(name));
        }
        File cdcDevice = toolkit.deviceFolder("CDC11Device");
        // The generated image is 80 pixels wider than the 320 entered for the CDC screen, and the
        // screen sits at 40,40.
        assertEquals(80 + 320, ImageIO.read(new File(cdcDevice, "normal.png")).getWidth());
        assertTrue(new File(cdcDevice, "default-state.xml").isFile());
        assertEquals("true", properties(new File(cdcDevice, "device.properties")).getProperty("touch"));
        assertEquals("40,40", properties(new File(cdcDevice, "Screen.bean")).getProperty("position"));
        assertTrue(new File(toolkit.deviceFolder("CLDC8Device"), "networkIndicator.png").isFile());
        assertFalse(new File(toolkit.deviceFolder("CLDC8Device"), "touchScreenSupport.module").exists());
    }

    @Test
    public void editCloneAndRemoveSkins() throws Exception {
        select("Board");
        click(frame, "Edit...");
        ImpngSkinEditor editor = window(ImpngSkinEditor.class, JTable.class);
        JTable pins = table(tab(editor, 0), 0);
        // Rows are found by the name in column 2, since their screen order need not follow the
        // order they were added in.
        assertEquals("Port0", onEdt(() -> pins.getValueAt(row(pins, 2, "Pin1"), 8).toString()));
        JTable spiSlaves = table(tab(editor, 2), 0);
        assertEquals(16, (int) onEdt(() -> (Integer) spiSlaves.getValueAt(row(spiSlaves, 2, "Slave3"), 5)));
        // Board has one SPI slave, so row 0 is Slave3; its word length goes from 16 to 8.
        assertTrue(edit(spiSlaves, 0, 5, "8"));
        // The rename must move the skin: the old device folder goes, and the new one gets the
        // custom jar in its code folder.
        setText(editor, "Device name", "Renamed");
        click(editor, "OK");
        waitUntil("the edit saved", () -> skinFile("Renamed", "skin.definition").isFile()
                && read(skinFile("Renamed", "skin.definition")).contains("wordLength=\"8\""));
        waitForNodes("the edited skin", true, "Renamed");
        assertFalse(toolkit.deviceFolder("Board").exists());
        assertArrayEquals(JAR_CONTENT, Files.readAllBytes(new File(toolkit.deviceFolder("Renamed"), "code/I2C__custom-i2c.jar").toPath()));

        select("Renamed");
        click(frame, "Clone...");
        // Clone opens the editor with the source's name plus Copy; OK keeps that name, and the jar
        // must then exist in both definition folders.
        click(window(ImpngSkinEditor.class, JTable.class), "OK");
        waitForNodes("the clone", true, "RenamedCopy");
        assertTrue(read(skinFile("RenamedCopy", "skin.definition")).contains("wordLength=\"8\""));
        assertArrayEquals(JAR_CONTENT, Files.readAllBytes(skinFile("RenamedCopy", "I2C/custom-i2c.jar").toPath()));
        assertArrayEquals(JAR_CONTENT, Files.readAllBytes(skinFile("Renamed", "I2C/custom-i2c.jar").toPath()));

        select("RenamedCopy");
        click(frame, "Remove");
        click(window(JDialog.class, JOptionPane.class), "Yes");
        waitForNodes("one skin removed", false, "RenamedCopy");
        assertFalse(skinFile("RenamedCopy", "").exists());
        assertFalse(toolkit.deviceFolder("RenamedCopy").exists());

        // Two skins of different runtimes are selected together and removed with a single
        // confirmation.
        select("Renamed", "Phone1");
        click(frame, "Remove");
        click(window(JDialog.class, JOptionPane.class), "Yes");
        waitForNodes("two skins removed", false, "Renamed", "Phone1");
        assertFalse(toolkit.deviceFolder("Phone1").exists());
    }

    @Test
    public void exportedSkinsImportIntoAFreshToolkitHome() throws Exception {
        // A file in the skin's work folder must go out with the export and come back in the
        // imported skin's definition folder.
        File workFolder = new File(toolkit.release, "work/Board");
        workFolder.mkdirs();
        Files.write(new File(workFolder, "device.properties").toPath(), "custom.setting=7\n".getBytes(StandardCharsets.UTF_8));
        String definition = read(skinFile("Board", "skin.definition"));
        select("Board", "Phone1");
        click(frame, "Export...");
        // The chooser is given devices, and the archive appears as devices.zip beside it.
        choose(new File(folder.getRoot(), "devices"));
        File zip = new File(folder.getRoot(), "devices.zip");
        // The wait ends only when the zip exists and no progress dialog is still showing.
        waitUntil("the export", () -> zip.isFile() && Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof ProgressDialog && w.isShowing()));
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertNotNull(zipFile.getEntry("Board/I2C/custom-i2c.jar"));
            assertNotNull(zipFile.getEntry("Phone1/skin.definition"));
        }
        click(frame, "Close");
        assertTrue(closed.await(30, TimeUnit.SECONDS));

        // A new copy of the sample home in its own folder, so the skins can come only from the
        // zip.
        toolkit = new SampleToolkitHome(folder.newFolder());
        closed = start(toolkit);
        frame = window(SkinCreatorFrame.class, JTree.class);
        click(frame, "Import...");
        choose(zip);
        waitForNodes("the import", true, "Board", "Phone1");
        // The device's copy of the jar is waited for apart from the tree, which can already show
        // the skin.
        waitUntil("the custom jar", () -> new File(toolkit.deviceFolder("Board"), "code/I2C__custom-i2c.jar").isFile());
        assertArrayEquals(JAR_CONTENT, Files.readAllBytes(skinFile("Board", "I2C/custom-i2c.jar").toPath()));
        assertEquals("7", properties(skinFile("Board", "device.properties")).getProperty("custom.setting"));
        // The skin comes back with all it held; only its phone number and address are new.
        String imported = read(skinFile("Board", "skin.definition"));
        assertEquals(definition.substring(definition.indexOf("<description")), imported.substring(imported.indexOf("<description")));

        // Importing the same zip again asks about devices that already exist; keeping them must
        // leave the tree as it was, with no second Board or Phone1.
        click(frame, "Import...");
        choose(zip);
        JDialog confirm = window(JDialog.class, JOptionPane.class);
        click(confirm, "Keep the existing devices");
        click(confirm, "OK");
        waitUntil("the second import", () -> !confirm.isShowing());
        assertEquals(Arrays.asList("CDC 1.1", "Phone1", "CLDC 8", "Embedded", "Board"), nodeNames());
    }

    @Test
    public void theFirstChangeAsksTheDeviceManagerToClose() throws Exception {
        // A separate Java process from target/classes is given the host, port file and context the
        // launcher was given; a non-empty port file means it has started.
        File portFile = new File(toolkit.release, "device-manager.port");
        Process deviceManager = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File("target/classes").getAbsolutePath(), "standin.DeviceManagerHost",
                "localhost", portFile.getPath(), "dm").start();
        try {
            waitUntil("the device manager", () -> portFile.length() > 0);
            select("Phone1");
            click(frame, "Remove");
            click(window(JDialog.class, JOptionPane.class), "Yes");
            // Removing Phone1 is the first change in this run, and it must make that process exit
            // within 30 seconds with "asked to close" in its output.
            assertTrue(deviceManager.waitFor(30, TimeUnit.SECONDS));
            assertTrue(new String(deviceManager.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("asked to close"));
            waitForNodes("the removal", false, "Phone1");
        } finally {
            deviceManager.destroy();
        }
    }

    @Test
    public void editorErrorsAreShownAndKeepOKDisabled() throws Exception {
        select("Embedded");
        click(frame, "New...");
        ImpngSkinEditor editor = window(ImpngSkinEditor.class, JTable.class);
        // Each name breaks a different rule: a space, an existing custom skin, the same name in
        // another case and a reserved name; each must show its own message and disable OK.
        for (String[] nameAndError : new String[][] {{"Bad Name", "Error.SkinName.Invalid"}, {"Board", "Error.SkinName.ExistsCustom"},
                {"board", "Error.SkinName.ExistsCustom.AnothereCase"}, {"DefaultDevice", "Error.SkinName.Reserved"}}) {
            setText(editor, "Device name", nameAndError[0]);
            assertEquals(UIUtils.getUIString(nameAndError[1]), errorText(editor));
            assertFalse(okEnabled(editor));
        }
        setText(editor, "Device name", "Fresh");
        assertTrue(okEnabled(editor));

        Component gpio = tab(editor, 0);
        click(gpio, "Add Pin");
        click(gpio, "Add Pin");
        JTable pins = table(gpio, 0);
        waitUntil("two pins", () -> pins.getRowCount() == 2);
        // Clearing the first pin's name sets both a table-level message and a message on that
        // cell; the row is found again by its empty name, since sorting may have moved it.
        assertTrue(edit(pins, 0, 2, ""));
        assertEquals(UIUtils.getUIString("Error.Table.GPIO.Pins"), errorText(editor));
        assertEquals(UIUtils.getUIString("Error.Table.GPIO.Pins.Name.Empty"), cellError(pins, row(pins, 2, ""), 2));
        assertFalse(okEnabled(editor));
        assertTrue(edit(pins, row(pins, 2, ""), 2, "PinA"));
        assertEquals(" ", errorText(editor));

        // A non-numeric ID is refused, so edit returns false and the cell editor stays open until
        // it is cancelled.
        assertFalse(edit(pins, 0, 1, "x"));
        onEdt(() -> {
            pins.getCellEditor().cancelCellEditing();
            return null;
        });
        int firstID = onEdt(() -> (Integer) pins.getValueAt(0, 1));
        // Giving the second pin the first one's ID makes a duplicate, while the first ID plus 10
        // is then accepted.
        assertTrue(edit(pins, 1, 1, "" + firstID));
        assertEquals(UIUtils.getUIString("Error.Table.Peripheral.ID.Duplicate"), cellError(pins, 1, 1));
        assertFalse(okEnabled(editor));
        assertTrue(edit(pins, 1, 1, "" + (firstID + 10)));

        // Removing a port's second pin moves the later pins down, so no order is taken twice.
        click(gpio, "Add Port");
        click(gpio, "Add Pin");
        click(gpio, "Add Pin");
        waitUntil("a port and four pins", () -> pins.getRowCount() == 4 && table(gpio, 1).getRowCount() == 1);
        String port = onEdt(() -> (String) table(gpio, 1).getValueAt(0, 2));
        // All four pins go on the one port, so each takes an order on it.
        for (int pinRow = 0; pinRow < 4; pinRow++) {
            assertTrue(edit(pins, pinRow, 8, port));
        }
        onEdt(() -> {
            // Selects the pin whose column 9 holds 1 before removal; the blank error label
            // afterwards is the check.
            pins.setRowSelectionInterval(row(pins, 9, 1), row(pins, 9, 1));
            return null;
        });
        click(gpio, "Remove Pins");
        waitUntil("three pins", () -> pins.getRowCount() == 3);
        assertEquals(" ", errorText(editor));
        // A cell's accessible name starts with its own column's name, also after a column is moved.
        String accessibleName = onEdt(() -> {
            // Moving the name column to the front makes view column 0 show names, and the rendered
            // cell's accessible name must still begin with Name.
            pins.moveColumn(2, 0);
            return pins.prepareRenderer(pins.getCellRenderer(0, 0), 0, 0).getAccessibleContext().getAccessibleName();
        });
        assertTrue(accessibleName, accessibleName.startsWith("Name "));

        Component i2c = tab(editor, 1);
        click(i2c, "Add");
        click(i2c, "Add");
        JTable slaves = table(i2c, 0);
        waitUntil("two slaves", () -> slaves.getRowCount() == 2);
        // The first slave's address is read as a number and typed in hex into the second slave, so
        // both slaves now have the same address.
        String address = onEdt(() -> Integer.toHexString((Integer) slaves.getValueAt(0, 5)));
        assertTrue(edit(slaves, 1, 5, address));
        assertEquals(UIUtils.getUIString("Error.Table.I2C.Slaves"), errorText(editor));
        // The message's placeholder is filled with 0 for this pair.
        assertEquals(UIUtils.getUIString("Error.Table.I2C.Slaves.BusAddress.Duplicate").replace("{0}", "0"), cellError(slaves, 1, 5));
        assertFalse(okEnabled(editor));
        // Cancel discards the new skin, so Fresh never reaches the tree.
        click(editor, "Cancel");
        waitUntil("the editor closed", () -> !editor.isShowing());
        assertFalse(nodeNames().contains("Fresh"));
    }
}
