/*
 * Timing curves for Earth: the atmosphere level, the route progress and the delay to the next
 * frame, each from the milliseconds elapsed since the current transition began.
 */
package asia.ruselle.vpn;

final class Motion {
    static final long FADE_IN = 900L, FADE_OUT = 600L, ROUTE = 1300L;
    static final long FRAME = 16L, LITE_FRAME = 33L, IDLE_FRAME = 50L;

    private Motion() {
    }

    private static float ease(float value) {
        return Ui.EASE.getInterpolation(Math.max(0f, Math.min(1f, value)));
    }

    // Online rises from oldAlpha to 1; otherwise the level falls from oldAlpha to 0.
    static float air(long elapsed, boolean online, float oldAlpha) {
        float progress = ease(elapsed / (float) (online ? FADE_IN : FADE_OUT));
        return online ? oldAlpha + (1f - oldAlpha) * progress : oldAlpha * (1f - progress);
    }

    static float route(long elapsed) {
        return ease(elapsed / (float) ROUTE);
    }

    // 0 stops the frames: a lite device has nothing left to animate once a transition settles.
    static long delay(long elapsed, boolean online, boolean waiting, boolean lite) {
        boolean moving = waiting || elapsed < (online ? Math.max(FADE_IN, ROUTE) : FADE_OUT);
        if (moving) return lite ? LITE_FRAME : FRAME;
        return lite ? 0L : IDLE_FRAME;
    }
}
