/*
 * Shared view toolkit for the main screen, holding the palette, an easing curve, dp conversion and
 * LinearLayout helpers. Sizes passed to add() are in dp when positive, while negative values pass
 * through as layout constants. Action is a restylable button with an optional tinted icon, Signal
 * draws four bars from a ping time, and Flag paints a two-colour circle.
 */
package asia.ruselle.vpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.HashMap;

final class Ui {
    static final int BG = 0xFF030C10;
    static final int PANEL = 0xFF081D21;
    static final int LINE = 0xFF285056;
    static final int WHITE = 0xFFF6FBFB;
    static final int SUB = 0xFFB4C5C9;
    static final int MINT = 0xFF43EFB6;
    static final int RED = 0xFFFF7973;
    static final PathInterpolator EASE = new PathInterpolator(0.18f, 0.78f, 0.25f, 1f);

    final Context c;
    private final HashMap<Integer, Typeface> fonts = new HashMap<>();

    Ui(Context context) { this.c = context; }

    int dp(float value) {
        // Rounds to the nearest pixel. For example, 0.5dp at density 2.75 is 1.375, which rounds
        // to 1px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Negative values are kept as they are, because -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     * Zero stays zero, which weighted children rely on.
     */
    int dim(int value) { return value < 0 ? value : dp(value); }

    LinearLayout box(boolean vertical) {
        var layout = new LinearLayout(c);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setGravity(vertical ? Gravity.START : Gravity.CENTER_VERTICAL);
        return layout;
    }

    void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    void add(LinearLayout parent, View child, int width, int height, float weight) {
        parent.addView(child, new LinearLayout.LayoutParams(
                dim(width), dim(height), weight));
    }

    void add(LinearLayout parent, View child) {
        add(parent, child, -1, -2, 0f);
    }

    void gap(LinearLayout parent, int size) {
        boolean vertical = parent.getOrientation() == LinearLayout.VERTICAL;
        // The spacer is 1dp across the layout's axis and size dp along it.
        add(parent, new Space(c), vertical ? 1 : size, vertical ? size : 1, 0f);
    }

    void line(LinearLayout parent) {
        var view = new View(c);
        view.setBackgroundColor(LINE);
        // The line is at least 1px so it stays visible on low-density screens.
        parent.addView(view, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.65f))));
    }

    /**
     * Worked example: with a font scale of 0.85, 14sp becomes about 15.81sp, which renders like 14
     * × 0.96 ≈ 13.44sp at normal scale.
     */
    void size(TextView view, float sp) {
        float scale = c.getResources().getConfiguration().fontScale;
        // Font scales below 0.96 are compensated so text never shrinks past that factor.
        view.setTextSize(scale < 0.96f ? sp * 0.96f / scale : sp);
    }

    TextView text(String value, float sp, int weight, int color) {
        var view = new TextView(c);
        view.setTypeface(fonts.computeIfAbsent(weight, w -> new Typeface.Builder(
                        c.getAssets(), "Manrope.ttf")
                .setFontVariationSettings("'wght' " + w).setWeight(w).build()));
        size(view, sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, 1.12f);
        view.setText(value);
        return view;
    }

    ImageView icon(int resource, int color) {
        var view = new ImageView(c);
        view.setImageResource(resource);
        view.setColorFilter(color);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * A stroke colour of 0 means no border. Otherwise the border width is converted from dp and
     * clamped to at least 1px.
     */
    GradientDrawable round(int fill, float radius, int stroke, float width) {
        var shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radius));
        if (stroke != 0) shape.setStroke(Math.max(1, dp(width)), stroke);
        return shape;
    }

    void button(View view, String description, int radius, Runnable action) {
        view.setContentDescription(description);
        view.setFocusable(true);
        view.setClickable(true);
        view.setMinimumHeight(dp(48));
        // The ripple mask uses the same corner radius as the button's background, so the press
        // highlight follows its shape.
        view.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x448EC9C1), null, round(Ui.WHITE, radius, 0, 0f)));
        view.setOnClickListener(v -> action.run());
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
    }

    ImageView tool(int resource, String description, Runnable action) {
        var view = icon(resource, Ui.WHITE);
        pad(view, 12, 12, 12, 12);
        // icon() hides the image from accessibility services, so this restores it, letting the
        // tool be announced as a button.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        button(view, description, 24, action);
        return view;
    }

    static long duration(int milliseconds) {
        // Returns 0 when the system has disabled animator durations, so animations finish at once.
        return ValueAnimator.areAnimatorsEnabled() ? milliseconds : 0;
    }

    /**
     * A negative value means no measurement and is shown as a dash; otherwise the value is shown
     * with a unit suffix.
     */
    static String delay(int value) { return value < 0 ? "—" : value + " мс"; }

    /**
     * The last applied text, outline and colour are stored so that repeated style() calls with
     * unchanged values skip rebuilding the background. An outlined action uses the colour for its
     * stroke, icon and text; a filled one uses it as the fill with BG content.
     */
    final class Action extends LinearLayout {
        final TextView label;
        final ImageView symbol;
        private String last;
        private boolean outlined;
        private int tone;

        Action(int symbolResource, String description, boolean outline, int color,
                Runnable action) {
            super(Ui.this.c);
            setGravity(Gravity.CENTER);
            button(this, description, 16, action);
            setMinimumHeight(dp(56));
            pad(this, 12, 10, 12, 10);
            // A resource of 0 means the action has no icon.
            symbol = symbolResource == 0 ? null : icon(symbolResource, color);
            if (symbol != null) {
                add(this, symbol, 24, 24, 0f);
                gap(this, 12);
            }
            label = text("", 18, 700, WHITE);
            label.setGravity(Gravity.CENTER);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            add(this, label, -2, -2, 0f);
            style(description, outline, color);
        }

        void style(String value, boolean outline, int color) {
            // The check fails on the first call because last starts as null, so the constructor
            // always applies the initial style.
            if (value.equals(last) && outline == outlined && tone == color) return;
            last = value;
            outlined = outline;
            tone = color;
            int content = outline ? color : BG;
            label.setText(value);
            label.setTextColor(content);
            setContentDescription(value);
            if (symbol != null) symbol.setColorFilter(content);
            setBackground(round(outline ? 0xFF04181B : color, 16,
                    outline ? color : 0, 1.4f));
        }
    }

    final class Signal extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int bars;

        Signal() {
            super(c);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Worked mapping: a negative ping gives 0 bars, under 70 gives 4, under 150 gives 3, under
         * 260 gives 2, and anything higher gives 1; for example, 120 gives 3 bars.
         */
        void show(int pingMs) {
            bars = pingMs < 0 ? 0 : pingMs < 70 ? 4 : pingMs < 150 ? 3 :
                    pingMs < 260 ? 2 : 1;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The width is split into 20 units. Bars are 3.6 units wide at 5.4-unit steps, so the
            // last one ends at 19.8 units, and bar heights of 5, 8, 11 and 14 units sit on the
            // bottom edge.
            float unit = getWidth() / 20f;
            for (int i = 0; i < 4; i++) {
                paint.setColor(i < bars ? MINT : 0xFF365457);
                canvas.drawRoundRect(i * 5.4f * unit, getHeight() - (5 + i * 3) * unit,
                        i * 5.4f * unit + 3.6f * unit, getHeight(),
                        2 * unit, 2 * unit, paint);
            }
        }
    }

    final class Flag extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Flag() {
            super(c);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The width is used for both axes, so the view is expected to be square. The light
            // disc is drawn first, and then a 180° sweep from the 3 o'clock position fills its
            // lower half in red.
            float s = getWidth() * 0.5f;
            paint.setColor(0xFFF3F5F6);
            canvas.drawCircle(s, s, s, paint);
            paint.setColor(0xFFD7023C);
            canvas.drawArc(0, 0, 2 * s, 2 * s, 0, 180, true, paint);
        }
    }
}
