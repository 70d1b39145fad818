/*
 * Stand-in for the device emulator, the host program that loads the device-access plug-ins
 * (003-007); it is not rebuilt here. It does only the host's part: it loads the I2C bus, SPI bus
 * and MMIO handler classes by name, shows the buses' events panels in one window, prints what the
 * MMIO notifier is told, and passes transfers typed on standard input to the plug-ins.
 */
package standin;

import com.oracle.jme.toolkit.deviceaccess.bus.SlaveBus;
import com.oracle.jme.toolkit.deviceaccess.bus.SlaveEventsPanel;
import com.oracle.jme.toolkit.deviceaccess.i2c.I2CSlaveBus;
import com.oracle.jme.toolkit.deviceaccess.mmio.MMIOHandler;
import com.oracle.jme.toolkit.deviceaccess.mmio.MMIONotifier;
import com.oracle.jme.toolkit.deviceaccess.spi.SPISlaveBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class EmulatorHost {

    private static final String USAGE = "usage: i2c BUS ADDR w HEX... | i2c BUS ADDR r COUNT"
            + " | spi BUS ADDR w HEX... r COUNT | mmio w ADDR HEX... | mmio r ADDR COUNT"
            + " (ADDR and HEX in hex)";

    private final I2CSlaveBus i2cBus;
    private final SPISlaveBus spiBus;
    private final MMIOHandler mmioHandler;
    private final Set<String> initializedSlaves = new HashSet<String>();

    /**
     * The slave a transfer is addressed to, as the emulator describes it to a bus.
     */
    private static class Slave implements I2CSlaveBus.I2CSlaveIdentifier, SPISlaveBus.SPISlaveIdentifier {
        private final String kind;
        private final int bus;
        private final int address;

        Slave(String kind, int bus, int address) {
            this.kind = kind;
            this.bus = bus;
            this.address = address;
        }

        public int getID() {
            return bus << 16 | address;
        }

        public String getName() {
            return kind + "-" + bus + "-" + Integer.toHexString(address);
        }

        public int getBusNumber() {
            return bus;
        }

        public int getAddress() {
            return address;
        }
    }

    public EmulatorHost(String i2cClass, String spiClass, String mmioClass) throws Exception {
        i2cBus = (I2CSlaveBus) Class.forName(i2cClass).getDeclaredConstructor().newInstance();
        spiBus = (SPISlaveBus) Class.forName(spiClass).getDeclaredConstructor().newInstance();
        mmioHandler = (MMIOHandler) Class.forName(mmioClass).getDeclaredConstructor().newInstance();
        mmioHandler.setMMIONotifier(new MMIONotifier() {
            public void fireMMIOEvent(int baseAddress, int source, int value) {
                System.out.println("mmio event: device " + baseAddress + ", address "
                        + Integer.toHexString(source) + ", value " + value);
            }

            public void fireValueChanged(int baseAddress, int value) {
                System.out.println("mmio changed: " + Integer.toHexString(baseAddress) + ", " + value);
            }
        });
    }

    /**
     * Initializes each bus's events panel and shows the panels in one window; call on the Swing
     * event thread.
     */
    public JFrame showPanels() {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        for (SlaveBus bus : new SlaveBus[] {i2cBus, spiBus}) {
            SlaveEventsPanel panel = bus.contributeEventsPanel();
            panel.initialize();
            content.add(panel);
        }
        JFrame frame = new JFrame("Device emulator stand-in");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new JScrollPane(content));
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

    /**
     * Runs one transfer line and returns what to print.
     */
    public String transfer(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].equals("mmio") && w[1].equals("r") && w.length == 4) {
                return hex(mmioHandler.getRawMemory(parseHex(w[2]), Integer.parseInt(w[3])));
            } else if (w[0].equals("mmio") && w[1].equals("w") && w.length > 3) {
                mmioHandler.setRawMemory(parseHex(w[2]), bytes(w, 3, w.length));
                return "ok";
            } else if (w[0].equals("i2c") && w.length > 4) {
                Slave slave = open(i2cBus, new Slave("i2c", Integer.parseInt(w[1]), parseHex(w[2])));
                if (w[3].equals("r") && w.length == 5) {
                    byte[] rx = new byte[Integer.parseInt(w[4])];
                    return hex(Arrays.copyOf(rx, i2cBus.read(rx, rx.length, slave)));
                } else if (w[3].equals("w")) {
                    i2cBus.write(bytes(w, 4, w.length), slave);
                    return "ok";
                }
            } else if (w[0].equals("spi") && w.length > 6 && w[3].equals("w") && w[w.length - 2].equals("r")) {
                Slave slave = open(spiBus, new Slave("spi", Integer.parseInt(w[1]), parseHex(w[2])));
                byte[] tx = bytes(w, 4, w.length - 2);
                byte[] rx = new byte[Integer.parseInt(w[w.length - 1])];
                int count = spiBus.writeAndRead(tx, tx.length, rx, rx.length, slave);
                return count + ": " + hex(rx);
            }
        } catch (NumberFormatException e) {
            // falls through to the usage
        }
        return USAGE;
    }

    private Slave open(SlaveBus bus, Slave slave) throws Exception {
        if (initializedSlaves.add(slave.getName())) {
            bus.initialize(slave);
        }
        return slave;
    }

    private static int parseHex(String text) {
        return (int) Long.parseLong(text, 16);
    }

    private static byte[] bytes(String[] words, int from, int to) {
        byte[] result = new byte[to - from];
        for (int i = from; i < to; i++) {
            result[i - from] = (byte) Integer.parseInt(words[i], 16);
        }
        return result;
    }

    private static String hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte b : data) {
            result.append(result.length() == 0 ? "" : " ").append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    public static void main(String[] args) throws Exception {
        final EmulatorHost host = new EmulatorHost(
                args.length > 0 ? args[0] : "com.oracle.jme.toolkit.dio.ioe.i2c.OrionI2CSlaveBus",
                args.length > 1 ? args[1] : "com.oracle.jme.toolkit.dio.ioe.spi.OrionSPISlaveBus",
                args.length > 2 ? args[2] : "com.oracle.jme.toolkit.deviceaccess.mmio.DefaultMMIOHandler");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                host.showPanels();
            }
        });
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                try {
                    System.out.println(host.transfer(line));
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        }
        System.exit(0);
    }
}
