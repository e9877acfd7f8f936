/*
 * Runs the activation-code screen: a full-height scrolling column that borrows the home screen's
 * earth view while it is shown and hides the home screen until release() puts it back. Typed or
 * pasted text goes through AccessCode.format, and enable() gates the activate button on a complete
 * code. submit() hands the code to engine.activate. The screen then depends on outside calls to
 * render(), which reads the engine's activating, phase, error and activatedNow fields to show a
 * spinner, an error shake or the success sequence. After success, a timed chain of posted steps
 * ends in activity.reveal(), and release() must then run to return the earth view to the home
 * screen.
 */
package asia.ruselle.vpn;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

/** Экран ввода кода активации; на время показа забирает Землю у главного экрана. */
final class Welcome extends ScrollView {
    private final MainActivity activity;
    private final Ui ui;
    private final Engine engine;
    private final Home home;
    private final LinearLayout col, cta, field, assist;
    private final TextView brand, headline, subtitle, message, label;
    private final EditText input;
    private final FrameLayout button;
    private final ProgressBar loading;
    private final Mark mark;
    /**
     * Slot and layout params the earth view had inside home.col, captured before it is removed, so
     * release() can reinsert it exactly where it was.
     */
    private final int heroIndex;
    private final LinearLayout.LayoutParams heroParams;
    /**
     * Last engine error already shown. render() compares against it so each new message is shown
     * and shaken only once. Edits and submit() reset it to empty, so a repeated identical error
     * still appears after a new attempt.
     */
    private String error = "";
    /**
     * editing blocks re-entry while the watcher rewrites the text itself. done latches once
     * success() starts and then stops edits, paste, submit, keyboard handling and further render()
     * updates.
     */
    private boolean editing, done;

    Welcome(MainActivity activity, Ui ui, Home home, Engine engine, boolean animate) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.engine = engine;
        this.home = home;
        // Fill-viewport stretches the column to at least the screen height, so the weighted Space
        // below the button can take a share of any spare height.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(Ui.BG);

        col = ui.box(true);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(col, new LayoutParams(-1, -2));

        brand = center("RUSELLE VPN", 23, 700, Ui.WHITE);
        brand.setLetterSpacing(.15f);
        ui.pad(brand, 8, 15, 8, 6);
        ui.add(col, brand);

        // Index and params must be read before removeView, because once the view is detached it no
        // longer has an index in home.col.
        heroIndex = home.col.indexOfChild(home.earth);
        heroParams = (LinearLayout.LayoutParams) home.earth.getLayoutParams();
        home.col.removeView(home.earth);
        home.setVisibility(INVISIBLE);
        ui.add(col, home.earth, -1, 112, 1);

        headline = center(activity.getString(R.string.welcome), 26, 700, Ui.WHITE);
        headline.setAccessibilityHeading(true);
        ui.pad(headline, 12, 4, 12, 0);
        ui.add(col, headline);
        subtitle = center(activity.getString(R.string.enter_code), 16, 400, Ui.SUB);
        ui.pad(subtitle, 16, 9, 16, 24);
        ui.add(col, subtitle);

        cta = ui.box(true);
        ui.pad(cta, 19, 0, 19, 0);
        ui.add(col, cta);
        field = ui.box(false);
        ui.pad(field, 12, 3, 9, 3);
        field.setMinimumHeight(ui.dp(56));
        field.setBackground(ui.round(0xFF07181D, 15, Ui.MINT, 1.2f));

        input = new EditText(activity);
        input.setBackground(null);
        input.setSingleLine(true);
        // The typed code is excluded from saved instance state and from autofill, so it is not
        // restored or suggested into the field.
        input.setSaveEnabled(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        input.setTextColor(Ui.WHITE);
        input.setHintTextColor(0xFF95A9B1);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setHint("RSL-XXXX-XXXX…");
        input.setContentDescription("Код активации");
        input.setTypeface(ui.text("", 17, 500, Ui.WHITE).getTypeface());
        // Screens narrower than 355dp start at 14sp instead of 17. The watcher later recomputes
        // this from the code's length.
        input.setTextSize(getResources().getConfiguration().screenWidthDp < 355 ? 14 : 17);
        input.setLetterSpacing(.07f);
        input.setMinHeight(ui.dp(48));
        ui.pad(input, 3, 0, 2, 0);
        ui.add(field, input, 0, -2, 1);

        LinearLayout paste = ui.box(false);
        // Makes the whole paste row, icon and label together, call paste() when tapped.
        ui.button(paste, activity.getString(R.string.paste), 10, this::paste);
        ui.add(paste, ui.icon(R.drawable.v_clip, Ui.MINT), 19, 19, 0);
        ui.gap(paste, 6);
        TextView pasteLabel = ui.text(activity.getString(R.string.paste), 14, 600, Ui.MINT);
        ui.add(paste, pasteLabel, -2, -2, 0);
        ui.pad(paste, 5, 0, 4, 0);
        ui.add(field, paste, -2, -2, 0);
        ui.add(cta, field);

        message = center("", 13, 500, Ui.RED);
        message.setMinHeight(ui.dp(25));
        // A polite live region makes screen readers announce error and hint text whenever it
        // changes.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(cta, message);

        // One frame stacks the label, the spinner and the check mark. render() and success()
        // switch which of them is visible, so the button never changes size while it waits.
        button = new FrameLayout(activity);
        ui.button(button, activity.getString(R.string.activate), 16, this::submit);
        button.setBackground(ui.round(Ui.MINT, 16, 0, 0));
        label = center(activity.getString(R.string.activate), 19, 700, Ui.BG);
        button.addView(label, new FrameLayout.LayoutParams(-1, -1));
        loading = new ProgressBar(activity);
        loading.setIndeterminateTintList(ColorStateList.valueOf(Ui.BG));
        loading.setVisibility(GONE);
        button.addView(loading, new FrameLayout.LayoutParams(ui.dp(26), ui.dp(26), Gravity.CENTER));
        mark = new Mark(activity);
        mark.setVisibility(GONE);
        button.addView(mark, new FrameLayout.LayoutParams(ui.dp(31), ui.dp(31), Gravity.CENTER));

        LinearLayout.LayoutParams btn = new LinearLayout.LayoutParams(-1, ui.dp(56));
        btn.gravity = Gravity.CENTER_HORIZONTAL;
        cta.addView(button, btn);
        // This weighted spacer, at 0.14, takes part of the extra viewport height and pushes the
        // support row toward the bottom.
        ui.add(col, new Space(activity), 1, 14, .14f);

        assist = ui.box(false);
        assist.setGravity(Gravity.CENTER);
        ui.pad(assist, 10, 6, 10, 16);
        ui.button(assist, "Нет кода? Написать в поддержку", 10, activity::support);
        ui.add(assist, ui.text("Нет кода?", 15, 500, Ui.WHITE), -2, -2, 0);
        ui.gap(assist, 5);
        TextView support = ui.text(activity.getString(R.string.support), 15, 650, Ui.MINT);
        ui.add(assist, support, -2, -2, 0);
        ui.add(col, assist);

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable raw) {
                // raw.replace below fires this listener again. The editing flag makes that nested
                // call return at once. done freezes the text after success.
                if (editing || done) return;
                // Editing clears both the engine's error and the shown one, so the red border and
                // message go away until a new error arrives.
                engine.error = "";
                error = "";
                editing = true;
                String formatted = AccessCode.format(raw.toString());
                // Rewrites only when formatting changed something. This avoids an endless loop and
                // leaves the cursor alone otherwise. After a rewrite the cursor is moved to the
                // end.
                if (!formatted.contentEquals(raw)) {
                    raw.replace(0, raw.length(), formatted);
                    Selection.setSelection(raw, raw.length());
                }
                editing = false;
                message.setText("");
                field.setBackground(ui.round(0xFF07181D, 15, Ui.MINT, 1.2f));
                // Compact means a screen narrower than 355dp or a font scale above 1.1.
                boolean compact = getResources().getConfiguration().screenWidthDp < 355
                        || getResources().getConfiguration().fontScale > 1.1f;
                // Example: a compact screen with a 13-character code hides the paste label and
                // uses 13sp. A 10-character code shows the label at 14sp compact or 17sp
                // otherwise. Letter spacing drops to 0 only past 14 characters.
                pasteLabel.setVisibility(compact && formatted.length() > 12 ? GONE : VISIBLE);
                input.setTextSize(formatted.length() > 12 ? 13 : compact ? 14 : 17);
                input.setLetterSpacing(formatted.length() > 14 ? 0 : .04f);
                enable();
            }
        });
        // IME Done submits when the code is ready and otherwise just closes the keyboard.
        // Returning true consumes the action so the default handling does not run as well.
        input.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                if (button.isEnabled()) submit();
                else hideKeyboard();
                return true;
            }
            return false;
        });

        enable();
        // The entrance runs only if Ui.duration returns a nonzero value for a nonzero request.
        // Delays stagger from 0 to 240ms, and each view rises by the given dp offset.
        if (animate && Ui.duration(1) > 0) {
            appear(home.earth, 0, 480, 0);
            appear(brand, 55, 340, 0);
            appear(headline, 110, 320, 12);
            appear(subtitle, 150, 320, 12);
            appear(cta, 195, 340, 14);
            appear(assist, 240, 330, 10);
        }
    }

    private TextView center(String text, int sp, int weight, int color) {
        TextView view = ui.text(text, sp, weight, color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Starts the view invisible and shifted down by up dp, then animates it back to full opacity
     * and position. The ms value is used as given, without passing through Ui.duration.
     */
    private void appear(View view, long delay, int ms, int up) {
        view.setAlpha(0);
        view.setTranslationY(ui.dp(up));
        view.animate().alpha(1).translationY(0).setStartDelay(delay).setDuration(ms)
                .setInterpolator(Ui.EASE).start();
    }

    /**
     * Ready needs a complete code, no activation in progress and no success yet. Dimming to 0.9
     * applies only when idle with an incomplete code. While activating or after success the button
     * is disabled but stays fully opaque.
     */
    private void enable() {
        boolean ready = AccessCode.complete(input.getText().toString())
                && !engine.activating && !done;
        button.setEnabled(ready);
        button.setAlpha(ready || engine.activating || done ? 1 : .9f);
    }

    /**
     * Meant to be called with the soft keyboard's visibility. The brand and support rows are
     * hidden to free space, and the scroll is posted so it runs after the relayout. Scrolling to
     * the column's height lands at the bottom, because ScrollView clamps the offset.
     */
    void keyboard(boolean visible) {
        if (done) return;
        brand.setVisibility(visible ? GONE : VISIBLE);
        assist.setVisibility(visible ? GONE : VISIBLE);
        post(() -> scrollTo(0, visible ? col.getHeight() : 0));
    }

    private void hideKeyboard() {
        InputMethodManager manager = activity.getSystemService(InputMethodManager.class);
        manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Only the first clip item's text is used. setText fires the watcher, which calls enable(), so
     * the isEnabled check below already reflects the pasted code.
     */
    private void paste() {
        if (engine.activating || done) return;
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            message.setText("Скопируйте код и повторите");
            return;
        }
        input.setText(AccessCode.format(clip.getItemAt(0).getText().toString()));
        input.setSelection(input.length());
        if (!button.isEnabled()) message.setText("Проверьте код целиком");
    }

    private void submit() {
        // Guards against a second submit, since both the button and the IME Done action can reach
        // this method.
        if (!button.isEnabled() || done || engine.activating) return;
        // Resetting error means the next render() shows the result of this attempt even if the
        // message is the same as before.
        error = "";
        message.setText("");
        hideKeyboard();
        engine.activate(input.getText().toString());
    }

    void render() {
        if (done) return;
        // Success is taken only when the engine reports a fresh activation and has a profile.
        // success() clears activatedNow, so this branch runs once.
        if (engine.activatedNow && engine.hasProfile()) {
            success();
            return;
        }
        enable();
        input.setEnabled(!engine.activating);
        loading.setVisibility(engine.activating ? VISIBLE : GONE);
        label.setVisibility(engine.activating ? GONE : VISIBLE);
        // Example of the shake: translationX moves 0, -4, 4, -2, 0 dp over Ui.duration(245).
        if (engine.phase == Session.Phase.ERROR && !engine.error.equals(error)) {
            error = engine.error;
            message.setText(error);
            field.setBackground(ui.round(0xFF201B20, 15, Ui.RED, 1.2f));
            ObjectAnimator.ofFloat(field, "translationX", 0, ui.dp(-4), ui.dp(4), ui.dp(-2), 0)
                    .setDuration(Ui.duration(245)).start();
        }
    }

    private void success() {
        // done is set first so that any render(), keyboard or edit event during the animation does
        // nothing.
        done = true;
        engine.activatedNow = false;
        hideKeyboard();
        button.setEnabled(false);
        loading.setVisibility(GONE);
        label.setVisibility(GONE);
        button.setAlpha(1);
        // The message is faded along with the others. headline and subtitle are faded back in
        // later with new text.
        for (View view : new View[]{headline, subtitle, field, assist, message}) {
            view.animate().alpha(0).setDuration(Ui.duration(210)).setStartDelay(0).start();
        }
        // Кнопка сжимается в круг, в котором затем рисуется галочка.
        int startWidth = button.getWidth();
        int endWidth = ui.dp(56);
        ValueAnimator morph = ValueAnimator.ofFloat(0, 1);
        morph.setDuration(Ui.duration(360));
        morph.setInterpolator(Ui.EASE);
        morph.addUpdateListener(animator -> {
            float progress = animator.getAnimatedFraction();
            ViewGroup.LayoutParams params = button.getLayoutParams();
            params.width = Math.round(startWidth + (endWidth - startWidth) * progress);
            button.setLayoutParams(params);
            button.setBackground(ui.round(Ui.MINT, 16 + 12 * progress, 0, 0));
        });
        morph.start();
        button.animate().translationY(-ui.dp(44)).setDuration(Ui.duration(380)).setInterpolator(Ui.EASE).start();

        // Runs after the morph. It stops if the view was detached or the engine has no info, so
        // neither the mark nor the new text appears in that case.
        postDelayed(() -> {
            if (!isAttachedToWindow() || engine.info == null) return;
            mark.setVisibility(VISIBLE);
            mark.play();
            button.performHapticFeedback(Build.VERSION.SDK_INT >= 30
                    ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY);
            headline.setText(activity.getString(R.string.success));
            headline.announceForAccessibility(headline.getText());
            long days = engine.info.left();
            // Russian plural endings: 1, 21 and 101 take "день"; 2 to 4 and 22 to 24 take "дня";
            // 11 to 14, 5 to 20 and 111 take "дней". For trial the verb form follows the same
            // choice.
            String word = days % 10 == 1 && days % 100 != 11 ? " день"
                    : days % 10 >= 2 && days % 10 <= 4 && !(days % 100 >= 12 && days % 100 <= 14)
                    ? " дня" : " дней";
            // unlimited shows no term, trial shows the remaining days, and any other kind shows
            // the end date.
            String subline = engine.info.kind.equals("unlimited")
                    ? "Без ограничения срока"
                    : engine.info.kind.equals("trial")
                    ? (word.equals(" день") ? "Вам доступен " : "Вам доступно ") + days + word
                    + " бесплатного использования"
                    : "Доступ до " + Panels.date(engine.info.until);
            subtitle.setText(subline);
            subtitle.setTextColor(Ui.MINT);
            headline.animate().alpha(1).setDuration(Ui.duration(240)).start();
            subtitle.animate().alpha(1).setDuration(Ui.duration(240)).start();
        }, Ui.duration(335));

        // At 1880ms everything left on screen fades out. At 2060ms the activity is asked to reveal
        // the main screen, in both cases only while still attached.
        postDelayed(() -> {
            if (!isAttachedToWindow()) return;
            for (View view : new View[]{headline, subtitle, cta, brand}) {
                view.animate().setStartDelay(0).alpha(0).setDuration(Ui.duration(185)).start();
            }
        }, Ui.duration(1880));
        postDelayed(() -> {
            if (isAttachedToWindow()) activity.reveal();
        }, Ui.duration(2060));
    }

    /** Возвращает Землю в главный экран и показывает его, при необходимости с анимацией перехода. */
    void release(boolean animate) {
        // The earth's window position and height are taken before it moves, because removing it
        // resets its layout.
        View earth = home.earth;
        int[] from = new int[2];
        earth.getLocationInWindow(from);
        int oldHeight = earth.getHeight();
        // Cancelling any running entrance fade and forcing alpha to 1 keeps the earth from staying
        // half-transparent on the home screen.
        earth.animate().cancel();
        earth.setAlpha(1);
        col.removeView(earth);
        home.col.addView(earth, heroIndex, heroParams);
        home.setVisibility(VISIBLE);
        // Without animation the earth simply appears in place.
        if (!animate || Ui.duration(1) == 0) return;
        for (View item : new View[]{home.head, home.status, home.footer}) {
            appear(item, 145, 360, 9);
        }
        // One-shot listener: after the first layout in its new slot, the earth is translated and
        // scaled back to where it was, then animated to its natural position.
        earth.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                view.removeOnLayoutChangeListener(this);
                int[] to = new int[2];
                view.getLocationInWindow(to);
                // Example: width 1080px with an old height of 336px gives min(1.93, max(1.725,
                // 0.48)) = 1.725. A new height of 1400px gives min(1.93, max(1.725, 2.0)) = 1.93.
                // The relative scale is about 0.894.
                float startScale = Math.min(view.getWidth() / 560f,
                        Math.max(view.getWidth() / 626f, oldHeight / 700f));
                float endScale = Math.min(view.getWidth() / 560f,
                        Math.max(view.getWidth() / 626f, view.getHeight() / 700f));
                float relative = startScale / endScale;
                // The pivot at top center keeps the top edge lined up with the translated start
                // position while the view scales.
                view.setPivotY(0);
                view.setPivotX(view.getWidth() * .5f);
                view.setTranslationY(from[1] - to[1]);
                view.setScaleX(relative);
                view.setScaleY(relative);
                view.animate().setStartDelay(0).translationY(0).scaleX(1).scaleY(1)
                        .setDuration(490).setInterpolator(Ui.EASE).start();
            }
        });
    }

    /**
     * A check mark drawn as a stroke that grows along its path as progress goes from 0 to 1.
     */
    static final class Mark extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path(), segment = new Path();
        PathMeasure measure; float progress;

        Mark(Context context) {
            super(context);
            paint.setColor(Ui.BG);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
        }

        /**
         * The three points are fractions of the view's size, so the mark scales with it. The
         * stroke width is 10.8% of the width.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            path.reset();
            path.moveTo(w * .12f, h * .52f);
            path.lineTo(w * .40f, h * .79f);
            path.lineTo(w * .91f, h * .23f);
            measure = new PathMeasure(path, false);
            paint.setStrokeWidth(w * .108f);
        }

        /**
         * Each animation frame stores the fraction and redraws, over Ui.duration(255).
         */
        void play() {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(Ui.duration(255));
            animator.addUpdateListener(item -> {
                progress = item.getAnimatedFraction();
                invalidate();
            });
            animator.start();
        }

        @Override protected void onDraw(Canvas canvas) {
            // measure exists only after the first size change, so nothing is drawn before layout.
            if (measure == null) return;
            segment.rewind();
            // Draws the first progress fraction of the path's length. rewind clears the segment
            // while keeping its allocation for reuse.
            measure.getSegment(0, measure.getLength() * progress, segment, true);
            canvas.drawPath(segment, paint);
        }
    }
}
