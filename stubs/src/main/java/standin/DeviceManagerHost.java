/*
 * Stand-in for the device manager, the server that commands the emulated devices; it is not
 * rebuilt here. It does only the part the skin creator talks to: an RMI registry on a free port of
 * this machine, whose port it writes to the given file, a JMX connector at the given context name,
 * and a DeviceManager MBean whose closeDeviceManager operation says it was asked to close and
 * exits.
 */
package standin;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class DeviceManagerHost {

    /**
     * The management interface of the device manager.
     */
    public interface DeviceManagerMBean {
        void closeDeviceManager();
    }

    public static class DeviceManager implements DeviceManagerMBean {
        private final Runnable onClose;

        public DeviceManager(Runnable onClose) {
            this.onClose = onClose;
        }

        @Override
        public void closeDeviceManager() {
            System.out.println("device manager: asked to close");
            onClose.run();
        }
    }

    /**
     * Serves the device manager and writes the port of its RMI registry to the file.
     *
     * @param onClose run when the device manager is asked to close
     * @return the running connector
     */
    public static JMXConnectorServer start(String host, File portFile, String context, Runnable onClose) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        LocateRegistry.createRegistry(port);
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(new DeviceManager(onClose), new ObjectName(server.getDefaultDomain() + ":object=DeviceManager"));
        JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/" + context), null, server);
        connector.start();
        Files.write(portFile.toPath(), String.valueOf(port).getBytes(StandardCharsets.US_ASCII));
        return connector;
    }

    /**
     * @param args host, RMI registry file, context name: the same the skin creator is given
     */
    public static void main(String[] args) throws Exception {
        JMXConnectorServer connector = start(args[0], new File(args[1]), args[2], new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        });
        System.out.println("device manager stand-in: " + connector.getAddress());
    }
}
