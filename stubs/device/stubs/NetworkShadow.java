/*
 * Stand-in for the device's per-network sockets: Robolectric's Network can neither open a URL
 * connection nor make sockets, so a connection opened through any Network goes out over this
 * machine's own network, as the rest of its sockets do. The build's hosts file (jdk.net.hosts.file)
 * is also the setting for addresses: a socket connecting to an address that the file lists as a
 * name, as in "127.0.0.14 203.0.113.10", reaches the address given for it on this machine.
 */
package stubs;

import android.net.Network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    // One factory for every network, so the hosts file is read once.
    private static final SocketFactory SOCKETS = new Sockets();

    @Implementation
    protected SocketFactory getSocketFactory() {
        return SOCKETS;
    }

    private static final class Sockets extends SocketFactory {
        private final Map<String, String> hosts = new HashMap<>();

        Sockets() {
            try {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
                    String[] field = line.trim().split("\\s+");
                    for (int i = 1; i < field.length; i++) hosts.put(field[i], field[0]);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Socket createSocket() {
            return new Socket() {
                @Override
                public void connect(SocketAddress to, int timeout) throws IOException {
                    InetSocketAddress target = (InetSocketAddress) to;
                    String here = target.getAddress() == null ? null : hosts.get(target.getAddress().getHostAddress());
                    super.connect(here == null ? to : new InetSocketAddress(here, target.getPort()), timeout);
                }
            };
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return createSocket(InetAddress.getByName(host), port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return createSocket(InetAddress.getByName(host), port, local, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket socket = createSocket();
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            Socket socket = createSocket();
            socket.bind(new InetSocketAddress(local, localPort));
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }
    }
}
