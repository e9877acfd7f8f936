/*
 * Builds the settings screens as plain view trees. screen() makes a full-screen column with a
 * header (a back mark and a title) and a ScrollView whose only child is the body column, and
 * list() finds that body again by child position. The other helpers append labels, rules,
 * paragraphs, rows, buttons and toggles to that body, using Ui for dp conversion, padding and
 * LinearLayout parameters. Mark draws stroke icons on a 24-unit grid, and SlideSwitch animates its
 * track and thumb between off and on.
 */
package asia.ruselle.vpn;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.function.Consumer;

final class SettingsUi {
    /**
     * Icon kinds drawn by Mark. row() treats 0 as "no mark", so every kind must stay non-zero.
     */
    static final int NEXT = 1, OUT = 2, COPY = 3, BACK = 4, CHECK = 5, DOWN = 6, DONE = 7;
    static final int BASE = 0xFF0B1014, SHEET = 0xFF191E22, GREEN = 0xFF4BE4B0;
    static final int SECOND = 0xFFB1B5BA, RULE = 0xFF363B40, INK = 0xFFF4F5F6, DANGER = 0xFFFF948A;

    final Context c;
    final Ui u;
    /**
     * Typefaces built from the variable font asset, cached per weight so that each weight is built
     * only once for this helper.
     */
    private final HashMap<Integer, Typeface> fonts = new HashMap<>();

    SettingsUi(Context c, Ui ui) {
        this.c = c; u = ui;
    }

    int dp(float v) {
        return u.dp(v);
    }

    /**
     * Sets the size in plain sp, so unlike Ui.text the system font scale is applied without
     * Ui.size's compensation for small scales. The weight sets both the 'wght' variation axis and
     * the typeface weight, so an in-between value such as 425 gives a real intermediate stroke.
     */
    TextView type(CharSequence text, int sp, int weight, int color) {
        var view = new TextView(c);
        view.setTypeface(fonts.computeIfAbsent(weight, w -> new Typeface.Builder(
                        c.getAssets(), "Manrope.ttf").setFontVariationSettings("'wght' " + w)
                .setWeight(w).build()));
        view.setIncludeFontPadding(false);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setText(text);
        view.setLineSpacing(0, 1.08f);
        return view;
    }

    /**
     * Makes any view act as a button. The ripple is clipped by a 6dp rounded mask, and
     * accessibility services are told the view is a Button.
     */
    void press(View view, String description, Runnable action) {
        view.setContentDescription(description);
        view.setFocusable(true);
        view.setMinimumHeight(dp(48));
        view.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x18FFFFFF), null, u.round(INK, 6, 0, 0f)));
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

    /**
     * The compact flag picks the body's top and bottom padding: 17/18dp when compact, 7/26dp
     * otherwise. list() depends on the header being added first and the ScrollView second.
     */
    LinearLayout screen(String title, String back, Runnable done, boolean compact) {
        var root = u.box(true);
        root.setBackgroundColor(BASE);
        // A clickable root consumes touches, so taps on empty areas do not reach views lying
        // underneath this screen.
        root.setClickable(true);
        root.setAccessibilityPaneTitle(title);

        var header = u.box(false);
        header.setMinimumHeight(dp(52));
        // The small 6dp left inset lets the 48dp back target sit close to the edge while the 20dp
        // mark stays centred inside it.
        u.pad(header, 6, 0, 20, 0);
        var close = new FrameLayout(c);
        close.addView(new Mark(BACK, INK),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        press(close, back, done);
        u.add(header, close, 48, 48, 0);
        u.gap(header, 5);
        var name = type(title, 18, 600, INK);
        name.setAccessibilityHeading(true);
        u.pad(name, 0, 6, 0, 6);
        // A width of 0 with weight 1 lets the title take whatever header width is left after the
        // back button and the gap.
        u.add(header, name, 0, -2, 1f);
        u.add(root, header);

        var scroll = new ScrollView(c);
        // fillViewport stretches the body to at least the visible height even when its content is
        // short.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        var body = u.box(true);
        u.pad(body, 20, compact ? 17 : 7, 20, compact ? 18 : 26);
        scroll.addView(body);
        // A height of 0 with weight 1 gives the scroll area all the height below the header.
        u.add(root, scroll, -1, 0, 1f);
        return root;
    }

    // Returns the scrollable content column of a layout built by screen().
    LinearLayout list(View screen) {
        // Casts along the structure built by screen(). Any other view, or a different child order,
        // throws ClassCastException.
        return (LinearLayout) ((ScrollView) ((LinearLayout) screen).getChildAt(1)).getChildAt(0);
    }

    void label(LinearLayout parent, String text) {
        var view = type(text, 13, 500, SECOND);
        view.setAccessibilityHeading(true);
        u.pad(view, 0, 1, 0, 3);
        u.add(parent, view);
    }

    void rule(LinearLayout parent) {
        u.gap(parent, 7);
        var line = new View(c);
        line.setBackgroundColor(RULE);
        // Clamps the hairline to at least 1px. For example, at density 0.75, dp(0.5) rounds 0.375
        // to 0, which would make the line disappear.
        parent.addView(line, new LinearLayout.LayoutParams(-1, Math.max(1, dp(0.5f))));
        u.gap(parent, 12);
    }

    void paragraph(LinearLayout parent, String text) {
        var view = type(text, 14, 400, 0xFFC4C8CC);
        view.setLineSpacing(0, 1.22f);
        u.pad(view, 0, 5, 0, 8);
        u.add(parent, view);
    }

    void article(LinearLayout parent, String heading, String text) {
        u.gap(parent, 12);
        var view = type(heading, 15, 600, INK);
        view.setAccessibilityHeading(true);
        u.add(parent, view);
        paragraph(parent, text);
    }

    /**
     * A mark of 0 means no trailing icon, and a null action leaves the row non-interactive. The
     * row is returned so that callers such as toggle() can append more children.
     */
    LinearLayout row(LinearLayout parent, String name, String value, int nameColor, int valueColor,
            int mark, Runnable action) {
        var row = u.box(false);
        row.setMinimumHeight(dp(48));
        u.pad(row, 0, 8, 0, 8);

        var left = type(name, 15, 500, nameColor);
        u.add(row, left, 0, -2, 1f);
        if (value != null) {
            var right = type(value, 14, 425, valueColor);
            // First-strong-LTR keeps values that start with digits or Latin text left-to-right,
            // even in an RTL locale.
            right.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_LTR);
            // The width is measured before layout, so it is estimated from the screen width. 40dp
            // is the body's 20dp side paddings, and 67dp adds the 7dp gap and 20dp icon of a mark.
            int available = dp(c.getResources().getConfiguration().screenWidthDp
                    - (mark == 0 ? 40 : 67));
            // Stack name and value when they do not fit on one line.
            if (left.getPaint().measureText(name) + dp(12)
                    + right.getPaint().measureText(value) > available) {
                // The name view was already added to the row, and it must be detached before it
                // can be placed in the stacked column, because a view can have only one parent.
                row.removeView(left);
                var text = u.box(true);
                u.add(text, left);
                u.gap(text, 3);
                u.add(text, right);
                u.add(row, text, 0, -2, 1f);
            } else {
                u.gap(row, 10);
                right.setGravity(Gravity.END);
                u.add(row, right, -2, -2, 0);
            }
        }
        if (mark != 0) {
            u.gap(row, 7);
            // A CHECK mark is drawn green; every other kind uses the secondary gray.
            u.add(row, new Mark(mark,
                    mark == CHECK ? GREEN : SECOND), 20, 20, 0);
        }
        if (action != null) {
            // The row is announced as one button whose label joins name and value, for example
            // "Port. 443". Its children are hidden so they are not read a second time.
            press(row, name + (value == null ? "" : ". " + value), action);
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
        u.add(parent, row);
        return row;
    }

    void info(LinearLayout parent, String name, String value, int valueColor) {
        row(parent, name, value, INK, valueColor, 0, null);
    }

    /**
     * A filled green rounded button with base-coloured text, whose spoken label is its visible
     * text.
     */
    void button(LinearLayout parent, String text, Runnable action) {
        var view = type(text, 16, 600, BASE);
        view.setGravity(Gravity.CENTER);
        view.setBackground(u.round(GREEN, 8, 0, 0f));
        u.pad(view, 14, 11, 14, 11);
        press(view, text, action);
        u.add(parent, view);
    }

    /**
     * Builds a plain row and appends the switch, and tapping anywhere on the row flips the switch
     * before passing the new state to the action. The returned switch lets callers change the
     * state later without firing the action.
     */
    SlideSwitch toggle(LinearLayout parent, String name, boolean on,
            Consumer<Boolean> action) {
        var row = row(parent, name, null, INK, SECOND, 0, null);
        var view = new SlideSwitch(on);
        u.gap(row, 10);
        u.add(row, view, 36, 20, 0);
        press(row, name, () -> {
            view.set(!view.on);
            action.accept(view.on);
        });
        // This must run after press(), because it replaces the Button delegate that press()
        // installed. It reports the row as a checkable Switch and reads the current state at query
        // time.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Switch.class.getName());
                info.setCheckable(true);
                info.setChecked(view.on);
            }
        });
        // Hides the name text, since the row's content description already carries the name.
        row.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Stroke icons whose paths use a 24×24 unit grid, scaled to the view's size when drawn. A kind
     * outside the listed cases leaves the path empty and draws nothing.
     */
    final class Mark extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final int kind;

        Mark(int kind, int color) {
            super(c);
            this.kind = kind;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke widths are in grid units, so they scale with the view. For example, 1.55
            // units in a 20dp view is about 1.29dp.
            paint.setStrokeWidth(kind == DONE ? 1.3f : 1.55f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(color);
            switch (kind) {
                case NEXT -> {
                    path.moveTo(9, 6);
                    path.lineTo(15, 12);
                    path.lineTo(9, 18);
                }
                case DOWN -> {
                    path.moveTo(5, 9);
                    path.lineTo(12, 16);
                    path.lineTo(19, 9);
                }
                case CHECK -> {
                    path.moveTo(4, 12);
                    path.lineTo(10, 18);
                    path.lineTo(21, 6);
                }
                case OUT -> {
                    path.moveTo(6, 18);
                    path.lineTo(19, 5);
                    path.lineTo(7, 5);
                    path.moveTo(19, 5);
                    path.lineTo(19, 17);
                }
                case COPY -> {
                    path.addRoundRect(7, 7, 20, 22, 1.4f, 1.4f,
                            Path.Direction.CW);
                    path.moveTo(4, 17);
                    path.lineTo(4, 3);
                    path.lineTo(16, 3);
                }
                case BACK -> {
                    path.moveTo(21, 12);
                    path.lineTo(3, 12);
                    path.lineTo(11, 4);
                    path.moveTo(3, 12);
                    path.lineTo(11, 20);
                }
                case DONE -> {
                    path.addCircle(12, 12, 10.5f, Path.Direction.CW);
                    path.moveTo(6.5f, 12);
                    path.lineTo(10.5f, 15.8f);
                    path.lineTo(17.5f, 8.6f);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Maps the 24-unit grid onto the view. Non-square views stretch the icon, because each
            // axis is scaled separately.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * The on field changes immediately while fraction (0 to 1) follows it through an animation,
     * and drawing uses only fraction. Canceling the old animator and starting from the current
     * fraction keeps a quick reversal from jumping.
     */
    final class SlideSwitch extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final ArgbEvaluator colors = new ArgbEvaluator();
        boolean on;
        float fraction;
        ValueAnimator anim;

        SlideSwitch(boolean value) {
            super(c);
            on = value;
            fraction = value ? 1f : 0f;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void set(boolean value) {
            // Setting the same value does nothing, so no animation restarts.
            if (value == on) return;
            on = value;
            if (anim != null) anim.cancel();
            anim = ValueAnimator.ofFloat(fraction, value ? 1f : 0f);
            anim.setInterpolator(Ui.EASE);
            // Ui.duration returns 0 when system animations are off, so the switch then jumps
            // straight to its end state.
            anim.setDuration(Ui.duration(200));
            anim.addUpdateListener(a -> {
                fraction = (float) a.getAnimatedValue();
                invalidate();
            });
            anim.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float height = getHeight(), width = getWidth();
            paint.setColor((int) colors.evaluate(fraction, 0xFF32373B, 0xFF32CE9D));
            canvas.drawRoundRect(0, 0, width, height, height / 2, height / 2, paint);
            paint.setColor((int) colors.evaluate(fraction, 0xFFB9BBBC, 0xFFFFFFFF));
            // The thumb centre travels from height/2 to width − height/2; a 36×20dp switch moves
            // it 16dp. The radius is inset by 1.25dp so the track shows around the thumb.
            canvas.drawCircle(height / 2 + fraction * (width - height), height / 2,
                    height / 2 - dp(1.25f), paint);
        }
    }
}
