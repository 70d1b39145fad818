package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Swing SkinCreatorFrame
 */
public class SkinCreatorFrame extends JFrame {

    /**
     * Create SkinCreatorFrame
     *
     * @param toolkitHome File being toolkit home directory where the application may find its necessary resources
     * @param releaseDir File being the release directory
     * @param workDirName String being the working directory name
     * @param deviceManagerHost String being the DeviceManager host
     * @param rmiRegistryFile File being a file for storing the port on which RMI registry was created
     * @param deviceManagerContext String being the deviceManagerContext
     *
     * @return {@code SkinCreatorFrame} instance or null if another SkinCreator instance is using the
     *                                  common working directory location
     */
    public static SkinCreatorFrame create(File toolkitHome, File releaseDir, String workDirName, String deviceManagerHost,
            File rmiRegistryFile, String deviceManagerContext) {
        // The provider is built before any UI because it owns the lock that decides whether a
        // frame is created at all.
        SkinCreatorProviderStandalone scProvider = new SkinCreatorProviderStandalone(toolkitHome, releaseDir,
                workDirName, deviceManagerHost, rmiRegistryFile, deviceManagerContext);
        // We take locker before all of UI is created so other SkinCreator instances will
        // detect it and will not even try to create UI.
        if (!scProvider.trySkinCreatorLock((Window) null)) {
            // Another SkinCreator already holds the common working directory, so no frame is
            // created.
            return null;
        }
        return new SkinCreatorFrame(scProvider);
    }

    /**
     * Create SkinCreatorFrame
     * 
     * @param scProvider {@code SkinCreatorProviderStandalone}
     */
    private SkinCreatorFrame(final SkinCreatorProviderStandalone scProvider) {
        super(UIUtils.getUIString("Window.Title")); //NOI18N
        setIconImage(new ImageIcon(getClass().getResource("/phone.gif")).getImage()); //NOI18N
        SkinCreatorMainPanel mainPanel = new SkinCreatorMainPanel(this, scProvider);

        setContentPane(mainPanel);
        // Closing is left to the main panel; the window only reaches windowClosed once it is
        // disposed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        // Packing while not resizable fixes the preferred size, which then becomes the minimum
        // size before resizing is turned back on.
        pack();
        setMinimumSize(getSize());
        setResizable(true);

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                // Releasing the lock here, only after the window is disposed, lets the next
                // instance take the working directory.
                scProvider.releaseSkinCreatorLock();
                scProvider.releaseLoggingHandler();
            }
        }); 
    }
 
    /**
     * SkinCreatorProviderStandalone
     */
    private static class SkinCreatorProviderStandalone extends SkinCreatorProviderSwing {

        /**
         * Toolkit home
         */
        private File toolkitHome;
        /**
         * Release directory
         */
        private File releaseDir;
        /**
         * Work directory being subdirectory of the release directory
         */
        private File workDir;
        /**
         * DeviceManager host
         */
        private String deviceManagerHost;
        /**
         * RMI registry file
         */
        private File rmiRegistryFile;
        /**
         * DeviceManager context
         */
        private String deviceManagerContext;
        
        /**
         * Create SkinCreatorProviderStandalone
         *
         * @param toolkitHome File being toolkit home directory
         * @param releaseDir File being the release directory
         * @param workDirName String being the working directory name
         * @param deviceManagerHost String being the DeviceManager host
         * @param rmiRegistryFile File being a file for storing the port on which RMI registry was created
         * @param deviceManagerContext String being the deviceManagerContext
         */
        private SkinCreatorProviderStandalone(File toolkitHome, File releaseDir, String workDirName,
                String deviceManagerHost, File rmiRegistryFile, String deviceManagerContext) {
            this.toolkitHome = toolkitHome;
            this.releaseDir = releaseDir;
            // The work directory is always a child of the release directory, so both must stay
            // consistent.
            this.workDir = new File(releaseDir, workDirName);
            this.deviceManagerHost = deviceManagerHost;
            this.rmiRegistryFile = rmiRegistryFile;
            this.deviceManagerContext = deviceManagerContext;
            // Set up JMX remote operations support
            System.setProperty("java.rmi.server.useCodebaseOnly", "true"); //NOI18N
            // This replacement manager accepts every permission check, so installing it removes
            // access restrictions for the whole JVM.
            System.setSecurityManager(new SecurityManager() {

                @Override
                public void checkPermission(Permission perm) {
                }
            });
            // Set custom proxy selector for handling loopback addresses
            final ProxySelector defaultProxySelector = ProxySelector.getDefault();
            // The default selector is captured first so non-loopback URIs and failure reports keep
            // going to it.
            ProxySelector.setDefault(new ProxySelector() {

                /**
                 * '0'..'9' character mask (low 64)
                 */
                private final long L_DIGIT = lowMask('0', '9');
                /**
                 * '0'..'9' character mask (high 64)
                 */
                private final long H_DIGIT = 0L;
                // Matches the compressed and full forms of the IPv6 loopback, e.g. "::1",
                // "0:0:0:0:0:0:0:1" and "0:0::1".
                private final Pattern loopbackPattern = Pattern.compile("::1|(0:){7}1|(0:){1,6}:1"); //NOI18N

                /**
                 * Test whether the host being used in the URL is a loopback address
                 *
                 * @param host String being a host to be tested
                 * 
                 * @return {@code true} if the host is a loopback address; {@code false} otherwise
                 */
                private boolean isLoopback(String host) {
                    // Null or empty hosts are never treated as loopback, so they fall through to
                    // the default selector.
                    if (host == null || host.length() == 0) {
                        return false;
                    }
                    if (host.equalsIgnoreCase("localhost")) { //NOI18N
                        return true;
                    }
                    if (host.startsWith("127.")) { //NOI18N
                        // 000.000.000.000 - 255.255.255.255
                        int pos;
                        int start = 4;
                        int len = host.length();
                        // first byte
                        if ((pos = scanByte(host, start, len)) <= start) return false;
                        start = pos;
                        // second byte
                        if ((pos = scan(host, start, len, '.')) <= start) return (pos == len && number > 0);
                        start = pos;
                        if ((pos = scanByte(host, start, len)) <= start) return false;
                        start = pos;
                        // third byte
                        if ((pos = scan(host, start, len, '.')) <= start) return (pos == len && number > 0);
                        start = pos;
                        if ((pos = scanByte(host, start, len)) <= start) return false;
                        // forth byte
                        return (pos == len && number > 0);
                    }
                    // Cheap suffix test so the regular expression runs only on candidate IPv6
                    // hosts.
                    if (host.endsWith(":1")) { //NOI18N
                        return loopbackPattern.matcher(host).matches();
                    }
                    return false;
                }

                /**
                 * <p>Returns the low mask which is a bitmask with bits corresponding to
                 * specified character turned on.
                 * </p>
                 *
                 * @param c0 first character
                 * @param c1 last character
                 * @return the low mask as a long value
                 */
                private long lowMask(char c0, char c1) {
                    long mask = 0L;
                    // Characters are clamped to 0..63, so only the low mask is built. For '0'..'9'
                    // that sets bits 48..57.
                    int n = Math.max(Math.min(c0, 63), 0);
                    int m = Math.max(Math.min(c1, 63), 0);
                    for (int i = n; i <= m; i++) {
                        mask |= 1L << i;
                    }
                    return mask;
                }

                private int scanByte(String host, int start, int len) {
                    int pos = scan(host, start, len, L_DIGIT, 0L);
                    if (pos <= start) return pos;
                    // decimal encoded byte
                    number = Integer.parseInt(host.substring(start, pos));
                    // Returning start signals failure to the caller, which compares pos <= start.
                    if (number > 255) return start;
                    return pos;
                }

                private int scan(String host, int start, int len, char delimiter) {
                    return ((start < len) && (host.charAt(start) == delimiter) ? start + 1 : start);
                }

                private int scan(String host, int start, int len, long lowMask, long highMask) {
                    int pos = start;
                    while ((pos < len) && match(host.charAt(pos), lowMask, highMask)) {
                        pos++;
                    }
                    return pos;
                }

                // Characters 0..63 are tested against the low mask and 64..127 against the high
                // mask. Anything above 127 never matches.
                private boolean match(char c, long lowMask, long highMask) {
                    if (c < 64) {
                        // low side
                        long m = 1L << c;
                        return ((m & lowMask) != 0L);
                    }
                    if (c < 128) {
                        // high side
                        long m = 1L << (c - 64);
                        return ((m & highMask) != 0L);
                    }
                    // off side
                    return false;
                }
                // Shared scratch state written by scanByte and read by isLoopback, so the selector
                // is not safe for concurrent select calls.
                private int number;

                @Override
                public List<Proxy> select(URI uri) {
                    if (isLoopback(uri.getHost())) {
                        // Loopback targets always bypass any configured proxy.
                        return Arrays.asList(new Proxy[]{Proxy.NO_PROXY});
                    }
                    return defaultProxySelector.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                    defaultProxySelector.connectFailed(uri, sa, ioe);
                }
            });

            // Initialize logging system
            initializeLoggingSystem();
        }

        @Override
        public File findToolkitHome() {
            return toolkitHome;
        }

        @Override
        public File findReleaseDir() {
            return releaseDir;
        }

        @Override
        public File findWorkDir() {
            return workDir;
        }
        
        /**
         * Get the port on which DeviceManager's RMI registry was created
         * 
         * @return int being the port on which DeviceManager's RMI registry was created;
         *          or -1 if the operation failed due to an error
         */
        private int getDeviceManagerPort() {
            long fileLength = rmiRegistryFile.length();
            // A TCP port has at most 5 digits (65535), so a longer file cannot hold one. This also
            // keeps the int cast below within range.
            if (fileLength > 5L) {
                // Definitely not a TCP port
                return -1;
            }
            try {
                FileReader fr = null;
                try {
                    fr = new FileReader(rmiRegistryFile);
                    char[] buffer = new char[(int)fileLength];
                    int readCharCount = 0;
                    int count;
                    // read may return fewer characters than requested, so the loop continues until
                    // the file length is reached or the stream ends.
                    while ((readCharCount < fileLength) && ((count = fr.read(buffer, readCharCount, 
                            (int)fileLength - readCharCount)) != -1)) {
                        readCharCount += count;
                    }
                    try {
                        // An empty or short file yields an empty or partial string. Non-numeric
                        // content maps to -1 like any other failure.
                        return Integer.parseInt(new String(buffer, 0, readCharCount));
                    } catch (NumberFormatException ex) {
                        return -1;
                    }
                } finally {
                    if (fr != null) {
                        fr.close();
                    }
                }
            } catch (IOException ex) {
                return -1;
            }
        }

        @Override
        protected void closeDeviceManager() {
            // Find DeviceManager port
            int port = getDeviceManagerPort();
            // Without a known port there is no registry to contact, so closing is silently
            // skipped.
            if (port < 0) {
                return;
            }
            // Form URL
            Map environment = new HashMap();
            // The JMX URL resolves through JNDI over RMI, so the RMI registry context factory is
            // required.
            environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory"); //NOI18N
            try {
                JMXConnector dmConnector = null;
                try {
                    dmConnector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" //NOI18N
                            + deviceManagerHost + ":" + port + "/" + deviceManagerContext), environment); //NOI18N
                    MBeanServerConnection dmConnectorConnection = dmConnector.getMBeanServerConnection();
                    // The MBean name is built from the server's own default domain rather than a
                    // fixed domain.
                    dmConnectorConnection.invoke(new ObjectName(dmConnectorConnection.getDefaultDomain()
                            + ":object=DeviceManager"), //NOI18N
                            "closeDeviceManager", new Object[0], new String[0]); //NOI18N
                } finally {
                    if (dmConnector != null) {
                        dmConnector.close();
                    }
                }
            } catch (Exception ignorable) {
            }
        }
    }
}
