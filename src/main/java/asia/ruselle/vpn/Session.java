/*
 * Defines the connection phases plus helpers that pick a phase and format elapsed time.
 */
package asia.ruselle.vpn;

import java.util.Locale;

final class Session {
    enum Phase { LOADING, IDLE, STARTING, CHECKING, ONLINE, RETRY, OFFLINE, STOPPING, ERROR }
    static Phase result(boolean routed, boolean sent, boolean received, boolean verified,
                        boolean internet) {
        if (!internet) return Phase.OFFLINE;
        return routed && sent && received && verified ? Phase.ONLINE : Phase.RETRY;
    }

    /**
     * Negative values clamp to zero and hours do not wrap: 90,061,000 ms gives 25:01:01.
     */
    static String clock(long value) {
        var seconds = Math.max(0L, value / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }
}
