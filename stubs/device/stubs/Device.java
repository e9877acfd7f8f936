/*
 * Stand-in for the phone the app runs on: install() puts in the device's AndroidKeyStore
 * (KeyStoreStandIn) and gives Robolectric's default mobile network the internet access a real
 * connection has; online(false) takes that access away, as when the phone has no signal.
 */
package stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.shadow.api.Shadow.extract;

public final class Device {
    private Device() {
    }

    public static void install(Context context) {
        KeyStoreStandIn.install();
        online(context, true);
    }

    public static void online(Context context, boolean online) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network mobile = connectivity.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadow = extract(caps);
        shadow.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        if (online) {
            shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        ShadowConnectivityManager manager = extract(connectivity);
        manager.setNetworkCapabilities(mobile, caps);
    }
}
