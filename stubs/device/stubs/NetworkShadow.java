/*
 * Stand-in for the device's per-network sockets: Robolectric's Network cannot open a URL
 * connection, so a connection opened through any Network goes out over this machine's own
 * network, as the rest of its sockets do.
 */
package stubs;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
