/*
 * Keeps the shown latency to the tunnel server. begin() starts at most one measurement at a time,
 * and none while the route and tunnel state are unchanged and the last one is recent. measure()
 * times a TCP connect over the route's socket factory. finish() takes a result only for the
 * measurement still current and the route it started on, and reports whether the value changed.
 */
package asia.ruselle.vpn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

final class Latency<T> {
    static final int FAILED = -1;
    static final long FRESH = 15_000L;
    private long sequence, startedAt;
    private boolean running, startedUp;
    private T startedRoute;
    private int value = FAILED;

    // Returns 0 when nothing starts: no route, a measurement running, or a recent one on this route.
    long begin(T route, boolean up, long now) {
        if (route == null || running) return 0L;
        if (sequence != 0L && route.equals(startedRoute) && up == startedUp && now - startedAt < FRESH)
            return 0L;
        running = true;
        startedRoute = route;
        startedUp = up;
        startedAt = now;
        return ++sequence;
    }

    int measure(long sequence, SocketFactory factory, String host) {
        long start = System.nanoTime();
        try (Socket socket = factory.createSocket()) {
            socket.connect(new InetSocketAddress(host, 443), 3000);
            return (int) Math.max(1L, (System.nanoTime() - start) / 1_000_000L);
        } catch (IOException e) {
            return FAILED;
        }
    }

    // A result whose route or tunnel state has changed since begin() clears the value instead.
    boolean finish(long sequence, T route, boolean up, int measured) {
        if (sequence != this.sequence || !running) return false;
        running = false;
        int next = startedRoute.equals(route) && up == startedUp ? measured : FAILED;
        if (next == FAILED) startedAt = 0L;
        boolean changed = next != value;
        value = next;
        return changed;
    }

    int value() {
        return value;
    }
}
