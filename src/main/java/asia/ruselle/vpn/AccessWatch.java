/*
 * Schedules periodic access checks: the next check falls 30 seconds after a start or ordinary
 * failure and 8 seconds after an urgent one, and due() compares the current time against it.
 */
package asia.ruselle.vpn;

final class AccessWatch {
    static final long INTERVAL = 30_000L;
    static final long OFF = -1L;
    /**
     * Stays 0 until started() or failed() is called, so due() is true for any non-negative time
     * before then.
     */
    private long next;

    void started(long now) {
        next = now + INTERVAL;
    }

    void failed(long now, boolean urgent) {
        next = now + (urgent ? 8000L : INTERVAL);
    }

    boolean due(long now) {
        return now >= next;
    }

    long backgroundDelay(long now, boolean idle, boolean active, boolean linked, boolean screen, boolean urgent) {
        // Any of these conditions disables the background check; otherwise the remaining wait is
        // returned, never negative.
        if (idle || !active || !linked || screen || urgent) return OFF;
        return Math.max(0L, next - now);
    }
}
