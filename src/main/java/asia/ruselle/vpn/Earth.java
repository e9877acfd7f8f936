/*
 * Draws a stylised Earth from a bundled image, adding derived atmosphere and cloud layers,
 * flickering city lights and a route arc between two points to show the VPN session phase. show()
 * records the target state and when the change began. onDraw() turns the elapsed time into glow
 * level and route progress through Motion, and schedules its next frame while animation is
 * allowed. active() gates animation on visibility, and onSizeChanged() must run before anything is
 * drawn because it sets the scale and the bottom fade.
 */
package asia.ruselle.vpn;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

final class Earth extends View {
    /**
     * Artwork coordinates: every drawing position below is in this 626 by 700 space before
     * scaling.
     */
    private static final int WIDTH = 626;
    private static final int HEIGHT = 700;
    /**
     * Eleven horizon heights sampled at ten equal steps across the width; layer() interpolates
     * between them.
     */
    private static final float[] HORIZON = {183, 145, 113, 89, 71, 59, 51, 49, 51, 56, 63};
    /**
     * Each row lists x,y pairs for one city's lights, two points per city.
     */
    private static final float[][] LIGHTS = {
            {92, 132, 198, 174}, {166, 251, 195, 216}, {274, 309, 285, 237},
            {153, 317, 199, 374}, {464, 260, 510, 249}, {260, 515, 344, 525},
            {529, 220, 522, 356}
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap ground, atmosphere, clouds;
    private final boolean lite;
    private final Path curve = new Path();
    private final Path trace = new Path();
    private final PathMeasure path;
    private final float[] pos = new float[2];
    /**
     * Both radial gradients fade from the color to its transparent version over radius 1, and
     * halo() scales them to size.
     */
    private final RadialGradient mint = glow(0xff1fffb1), gold = glow(0xffffac45);
    private final Shader top = new LinearGradient(0, 0, 0, 33,
            Ui.BG, 0x00030c10, Shader.TileMode.CLAMP);
    private Shader bottom;
    /**
     * level is the atmosphere strength and arc the route progress, both from 0 to 1; oldAlpha is
     * the level a transition starts from.
     */
    private float scale, dx, dy, level, arc, oldAlpha, fadeAt;
    /**
     * Uptime when the current transition began, or 0 to show its end state at once.
     */
    private long transition;
    private boolean online, waiting, init, live;

    Earth(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Low-RAM devices get no cloud layer, and onDraw skips clouds and lights for them.
        lite = context.getSystemService(ActivityManager.class).isLowRamDevice();
        try (InputStream source = context.getAssets().open("earth.png")) {
            ground = BitmapFactory.decodeStream(source);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        atmosphere = layer(true);
        clouds = lite ? null : layer(false);
        // The route runs from the start node at 508,279 to the end node at 185,289, bowing upward.
        curve.moveTo(508, 279);
        curve.quadTo(344, 188, 185, 289);
        path = new PathMeasure(curve, false);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    // Derives the atmosphere glow or the cloud mask from the top rows of the ground artwork.
    private Bitmap layer(boolean air) {
        // The atmosphere uses the top 260 rows, the clouds the top 245.
        int rows = air ? 260 : 245;
        int[] pixels = new int[WIDTH * rows];
        ground.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, rows);
        for (int x = 0; x < WIDTH; ++x) {
            float t = x * 10f / WIDTH;
            int slot = (int) t;
            // x = 313 gives t = 5 and horizon 59; x = 625 gives t ≈ 9.98 and horizon ≈ 62.9. Since
            // x < WIDTH, slot + 1 stays within the eleven samples.
            float horizon = HORIZON[slot] + (HORIZON[slot + 1] - HORIZON[slot]) * (t - slot);
            for (int y = 0; y < rows; ++y) {
                int i = y * WIDTH + x, pixel = pixels[i];
                int red = Color.red(pixel), green = Color.green(pixel), blue = Color.blue(pixel);
                float distance = y - horizon;
                if (air) {
                    float soft = distance * distance;
                    // Two Gaussian falloffs around the horizon: on the line alpha is about .98 of
                    // full, 20 rows away about .26.
                    float glow = (float) (Math.exp(-soft / 425f) * .67
                            + Math.exp(-soft / 38f) * .31);
                    // Green is boosted, and pixels within 24 rows of the horizon gain up to 100
                    // more, capped at 255.
                    int out = Math.min(255, (int) (green * 1.36f
                            + Math.max(0, 1 - Math.abs(distance) / 24f) * 100));
                    pixels[i] = Color.argb((int) (glow * 255), red / 2, out,
                            Math.min(230, (int) (blue * .69f + out * .25f)));
                } else {
                    // Cloud opacity is a product of ramps: it starts 10 rows below the horizon,
                    // fades near the bottom rows and both side edges, and is kept only for bluish
                    // pixels whose blue exceeds 49 and is not far below red.
                    float white = clamp((distance - 10) / 34f)
                            * clamp((rows - y) / 56f)
                            * clamp((x - 142) / 100f)
                            * clamp((WIDTH - x) / 62f)
                            * clamp((blue - 49) / 57f)
                            * clamp((blue - red + 5) / 16f);
                    // Keeps the original color and sets alpha up to 183.
                    pixels[i] = (int) (white * 183) << 24 | (pixel & 0xffffff);
                }
            }
        }
        return Bitmap.createBitmap(pixels, WIDTH, rows, Bitmap.Config.ARGB_8888);
    }

    private static RadialGradient glow(int color) {
        return new RadialGradient(0, 0, 1, color, color & 0xffffff, Shader.TileMode.CLAMP);
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }

    void show(Session.Phase phase, boolean reduceMotion) {
        boolean nextOnline = phase == Session.Phase.ONLINE;
        boolean nextWaiting = phase == Session.Phase.STARTING || phase == Session.Phase.CHECKING;
        // After the first call, a phase that changes neither online nor waiting is ignored.
        if (init && nextOnline == online && nextWaiting == waiting) return;
        // Going online starts the glow from 0, while leaving online fades down from the current
        // level.
        oldAlpha = nextOnline ? 0 : level;
        transition = init && live && !reduceMotion && ValueAnimator.areAnimatorsEnabled()
                ? SystemClock.uptimeMillis() : 0L;
        // Waiting clears glow and route so the pulse starts on a bare globe.
        if (nextWaiting && !nextOnline) {
            oldAlpha = 0;
            level = 0;
            arc = 0;
        }
        online = nextOnline;
        waiting = nextWaiting;
        init = true;
        invalidate();
    }

    void active(boolean visible) {
        live = visible;
        // Hiding cancels the running transition, so the settled state is shown when the view is
        // visible again.
        if (!visible) transition = 0L;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Scale fills the tighter fit but never exceeds width / 560: 1080×1920 gives min(1.929,
        // max(1.725, 2.743)) = 1.929, cropping the sides.
        scale = Math.min(width / 560f, Math.max((float) width / WIDTH, (float) height / HEIGHT));
        dx = (width - WIDTH * scale) / 2f;
        // 36% of the spare height goes above the art; in the example dy = (1920 − 1350) × .36 ≈
        // 205 and dx ≈ −64.
        dy = Math.max(0, (height - HEIGHT * scale) * .36f);
        // Fade the lower edge of the visible part of the artwork into the background.
        float visible = Math.min(HEIGHT, height / scale);
        // The fade covers the last 24% of the visible height, at most 115 units; in the example
        // visible is 700 and fadeAt 585.
        fadeAt = visible - Math.min(115f, visible * .24f);
        bottom = new LinearGradient(0, fadeAt, 0, visible,
                0x00030c10, Ui.BG, Shader.TileMode.CLAMP);
    }

    private void halo(Canvas canvas, RadialGradient gradient, float x, float y, float radius, int alpha) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(radius, radius);
        paint.setShader(gradient);
        paint.setAlpha(alpha);
        // Scaling the canvas by radius turns this unit circle into a disc of that radius filled by
        // the gradient.
        canvas.drawCircle(0, 0, 1, paint);
        paint.setShader(null);
        canvas.restore();
    }

    private void node(Canvas canvas, float x, float y, float alpha) {
        // A node is a mint halo, a thin ring and a bright dot, all scaled by alpha.
        halo(canvas, mint, x, y, 27, (int) (191 * alpha));
        paint.setColor(0xff66ffc2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAlpha((int) (137 * alpha));
        canvas.drawCircle(x, y, 12, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffeefffc);
        paint.setAlpha((int) (255 * alpha));
        canvas.drawCircle(x, y, 4.5f, paint);
    }

    private void route(Canvas canvas, float value, float alpha) {
        Path visible = curve;
        paint.setStyle(Paint.Style.STROKE);
        if (value < 1) {
            trace.rewind();
            // Below 1 only the first value fraction of the curve is drawn, rebuilt into trace on
            // each frame.
            path.getSegment(0, path.getLength() * value, trace, true);
            visible = trace;
        }
        int[] strength = {18, 41, 116, 248};
        // Four passes from wide and faint to thin and bright give the line its glow.
        for (int layer = 0; layer < 4; ++layer) {
            paint.setStrokeWidth(layer == 0 ? 21 : layer == 1 ? 10 : layer == 2 ? 4 : 1.8f);
            paint.setColor(layer == 3 ? 0xffcdfff3 : 0xff15ff9f);
            paint.setAlpha((int) (strength[layer] * alpha));
            canvas.drawPath(visible, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        node(canvas, 508, 279, alpha);
        if (value < 1) {
            // A moving dot marks the leading end of the partial route and fades with it.
            path.getPosTan(path.getLength() * value, pos, null);
            halo(canvas, mint, pos[0], pos[1], 23, (int) (222 * alpha));
            paint.setColor(0xffffffff);
            paint.setAlpha((int) (255 * alpha));
            canvas.drawCircle(pos[0], pos[1], 4, paint);
        }
        // The end node fades in over the last 11%: value .945 gives half the alpha.
        if (value > .89f) node(canvas, 185, 289, clamp((value - .89f) / .11f) * alpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until onSizeChanged has set a scale.
        if (scale <= 0) return;
        long now = SystemClock.uptimeMillis();
        boolean animate = live && ValueAnimator.areAnimatorsEnabled();
        // Without a running transition a fixed 5000 ms elapsed time is passed to Motion.
        long raw = animate && transition > 0 ? now - transition : 5000L;
        level = Motion.air(raw, online, oldAlpha);
        // Route progress only advances while online; otherwise arc keeps its last value while the
        // glow fades.
        if (online) arc = Motion.route(raw);
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        paint.setAlpha(255);
        canvas.drawBitmap(ground, 0, 0, paint);
        if (!lite && animate) {
            // Clouds sway on a 52-second sine cycle, up to 5 units sideways and 1.25 vertically.
            float breeze = (float) Math.sin((now % 52000L) * Math.PI / 26000);
            canvas.drawBitmap(clouds, 5 * breeze, 1.25f * breeze, paint);
            for (int city = 0; city < LIGHTS.length; ++city) {
                float[] points = LIGHTS[city];
                // Each city flickers at its own rate and phase, with alpha between 2 and 28.
                int glow = 15 + (int) (13 * Math.sin(now / (1450.0 + city * 233) + city * 2.7));
                for (int point = 0; point < points.length; point += 2)
                    halo(canvas, gold, points[point], points[point + 1], 11, glow);
            }
        }
        if (level > 0) {
            paint.setAlpha((int) (level * 232));
            canvas.drawBitmap(atmosphere, 0, 0, paint);
            paint.setAlpha((int) (level * 174));
            // A second, additive pass brightens the atmosphere; the blend mode is then reset so
            // later draws are normal.
            paint.setBlendMode(BlendMode.PLUS);
            canvas.drawBitmap(atmosphere, 0, 0, paint);
            paint.setBlendMode(null);
        }
        if (waiting) {
            // The pulse repeats every 1450 ms, growing from radius 17 to 51 as its alpha falls
            // from 130 to 0; without animation it stays at mid-beat.
            float beat = animate ? (now % 1450L) / 1450f : .5f;
            halo(canvas, mint, 508, 279, 17 + 34 * beat, (int) (130 * (1 - beat)));
            node(canvas, 508, 279, .68f);
        } else if (arc > 0 && (online || level > 0)) {
            // Offline, the route fades together with the atmosphere level.
            route(canvas, arc, online ? 1 : level);
        }
        paint.setAlpha(255);
        paint.setShader(top);
        // Top and bottom gradients blend the artwork edges into the background color.
        canvas.drawRect(0, 0, WIDTH, 34, paint);
        paint.setShader(bottom);
        canvas.drawRect(0, fadeAt, WIDTH, HEIGHT, paint);
        paint.setShader(null);
        canvas.restore();
        if (animate) {
            // A new frame is scheduled only when Motion returns a positive delay.
            long delay = Motion.delay(raw, online, waiting, lite);
            // Subtract the time this frame took from the next delay.
            if (delay > 0) postInvalidateDelayed(Math.max(1, delay - (SystemClock.uptimeMillis() - now)));
        }
    }
}
