/*
 * Stand-in for WireGuard's GoBackend, whose native libwg-go.so loads on Android devices only. It
 * keeps one tunnel: setState UP adds a VPN network with internet to Robolectric's
 * ConnectivityManager and makes it the active one, DOWN removes it again. getStatistics reports
 * the bytes this machine's interfaces carried since the tunnel came up (from /proc/net/dev), under
 * the peer's key, as the tunnel's byte counters.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.wireguard.config.Config;
import com.wireguard.crypto.Key;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.shadow.api.Shadow.extract;

public final class GoBackend {
    private static final int NET_ID = ConnectivityManager.TYPE_VPN;
    private final ConnectivityManager connectivity;
    private Tunnel current;
    private Key peer;
    private NetworkInfo before;
    private long[] base;

    public GoBackend(Context context) {
        connectivity = context.getSystemService(ConnectivityManager.class);
    }

    public Tunnel.State getState(Tunnel tunnel) {
        return tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = new Statistics();
        if (tunnel == current) {
            long[] now;
            try {
                now = carried();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            // Only the first peer is reported. It gets this machine's total interface bytes since
            // UP rather than the tunnel's traffic, and the current time as its handshake. The real
            // backend reports each peer's own counters.
            statistics.add(peer, now[0] - base[0], now[1] - base[1], System.currentTimeMillis());
        }
        return statistics;
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        ShadowConnectivityManager shadow = extract(connectivity);
        Network network = ShadowNetwork.newInstance(NET_ID);
        // Asking for UP while another tunnel is up, or asking for TOGGLE, changes nothing here.
        // The real backend switches tunnels and toggles.
        if (state == Tunnel.State.UP && current == null) {
            peer = config.getPeers().get(0).getPublicKey();
            base = carried();
            before = connectivity.getActiveNetworkInfo();
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            ShadowNetworkCapabilities capsShadow = extract(caps);
            capsShadow.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            capsShadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadow.addNetwork(network, info);
            shadow.setNetworkCapabilities(network, caps);
            shadow.setActiveNetworkInfo(info);
            current = tunnel;
        } else if (state == Tunnel.State.DOWN && current == tunnel) {
            shadow.removeNetwork(network);
            shadow.setActiveNetworkInfo(before);
            current = null;
            tunnel.onStateChange(Tunnel.State.DOWN);
        }
        return getState(tunnel);
    }

    // Received and sent bytes summed over this machine's interfaces.
    private static long[] carried() throws java.io.IOException {
        long[] total = new long[2];
        for (String line : Files.readAllLines(Paths.get("/proc/net/dev"))) {
            if (!line.contains(":")) continue;
            String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
            total[0] += Long.parseLong(fields[0]);
            total[1] += Long.parseLong(fields[8]);
        }
        return total;
    }

    public static class VpnService extends android.net.VpnService {
    }
}
