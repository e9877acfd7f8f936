/*
 * Settings and help screens, built with SettingsUi and stacked over the main screen. t() gives a
 * string in the language stored under "insideLanguage" (ru by default, system, or a tag); date()
 * formats an epoch-seconds date. Each open panel is kept on a stack, and back() closes the top.
 */
package asia.ruselle.vpn;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Panels keeps the settings and help screens, each added to activity.root above everything already
 * there and recorded on the stack. The top screen is the last one pushed, and back() removes it.
 * Screens read engine state when built, so a screen shows fresh values only when it is built
 * again.
 */
final class Panels {
    private final MainActivity activity;
    private final Engine engine;
    private final SettingsUi s;
    private final SharedPreferences prefs;
    /**
     * ArrayDeque push, peek and pop all work at the head, so peek() is always the most recently
     * pushed screen.
     */
    private final ArrayDeque<View> stack = new ArrayDeque<>();

    Panels(MainActivity activity, Ui ui, Engine engine) {
        this.activity = activity;
        this.engine = engine;
        s = new SettingsUi(activity, ui);
        // Mode 0 is Context.MODE_PRIVATE. This file holds the "insideLanguage" and "notify" keys.
        prefs = activity.getSharedPreferences("prefs", 0);
    }

    /**
     * Each call copies the activity's configuration and returns a context for the chosen locale,
     * leaving the activity's own configuration as it is. "system" keeps the device locale. Because
     * the preference is read on every call, a newly saved language applies to the next t() without
     * a restart.
     */
    private Context local() {
        var language = prefs.getString("insideLanguage", "ru");
        var configuration = new Configuration(activity.getResources().getConfiguration());
        if (!"system".equals(language)) configuration.setLocale(Locale.forLanguageTag(language));
        return activity.createConfigurationContext(configuration);
    }

    String t(int id) {
        return local().getString(id);
    }

    /**
     * until is in epoch seconds and is shown in the device's time zone. Locale.ROOT keeps the
     * digits and separators the same in every language. For example, 0 shows as 01.01.1970 in UTC
     * but as 31.12.1969 in any zone west of it.
     */
    static String date(long until) {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT)
                .format(Instant.ofEpochSecond(until).atZone(ZoneId.systemDefault()));
    }

    /**
     * This returns false when no panel is open, so MainActivity falls back to the default back
     * handling.
     */
    boolean back() {
        // peek().getParent() is evaluated before pop(), so the parent is taken while the top
        // screen is still attached.
        if (stack.isEmpty()) return false;
        ((FrameLayout) stack.peek().getParent()).removeView(stack.pop());
        return true;
    }

    /**
     * The new screen's back control calls back(), so it always closes the top of the stack. The
     * caller fills the returned list.
     */
    private LinearLayout push(int title, boolean compact) {
        var screen = s.screen(t(title), t(R.string.i_back), this::back, compact);
        activity.root.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        stack.push(screen);
        return s.list(screen);
    }

    private void copy(String text, int notice) {
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("RUSELLE VPN", text));
        activity.toast(t(notice));
    }

    private String status() {
        var info = engine.info;
        // The unlimited case comes first, so an owner gets it even with info null. A subscription
        // that is allowed with until 0 also gets it, even a trial. The revoked text appears only
        // for a non-owner with no info.
        if (engine.owner() || info != null && info.allowed() && info.until == 0L)
            return t(R.string.i_unlimited);
        if (info == null) return t(R.string.i_device_revoked);
        // kind must be non-null here, because equals is called on it.
        boolean trial = info.kind.equals("trial");
        if (info.allowed()) return t(trial ? R.string.i_trial : R.string.i_active);
        if (info.expired()) return t(trial ? R.string.i_trial_ended : R.string.i_ended);
        return t(R.string.i_denied);
    }

    void open() {
        var list = push(R.string.i_settings, false);
        var info = engine.info;
        s.label(list, t(R.string.i_subscription));
        s.info(list, t(R.string.i_status), status(),
                engine.allowed() ? SettingsUi.GREEN : SettingsUi.DANGER);
        // A dated subscription shows its end date and the days left. left() is cast to int and
        // used both to choose the plural form and as the count, so left() 3 picks the form for 3.
        // Without a date the engine's term text is shown.
        if (info != null && info.until != 0L) {
            s.info(list, t(R.string.i_until), date(info.until), SettingsUi.SECOND);
            s.info(list, t(R.string.i_remaining), local().getResources().getQuantityString(
                    R.plurals.inside_days, (int) info.left(), (int) info.left()), SettingsUi.SECOND);
        } else s.info(list, t(R.string.i_term), engine.term(), SettingsUi.SECOND);
        s.row(list, t(R.string.i_identifier), engine.clientId(), SettingsUi.INK, SettingsUi.SECOND,
                SettingsUi.COPY, () -> copy(engine.clientId(), R.string.i_copied));
        // Renewal is offered, like unlinking further down, only when an account record exists and
        // the user is not the owner.
        if (info != null && !engine.owner())
            s.row(list, t(R.string.i_renew), null, SettingsUi.INK, SettingsUi.SECOND,
                    SettingsUi.NEXT, this::renewal);
        s.rule(list);
        s.label(list, t(R.string.i_settings));
        s.row(list, t(R.string.i_language), languageName(prefs.getString("insideLanguage", "ru")),
                SettingsUi.INK, SettingsUi.SECOND, SettingsUi.NEXT, this::language);
        // Notifications default to off until the user turns them on.
        s.toggle(list, t(R.string.i_notifications), prefs.getBoolean("notify", false), this::notify);
        s.row(list, t(R.string.up_check), t(R.string.i_auto), SettingsUi.INK, SettingsUi.SECOND,
                SettingsUi.DOWN, () -> activity.updates.check(true));
        s.rule(list);
        s.label(list, t(R.string.i_help));
        s.row(list, t(R.string.i_faq), null, SettingsUi.INK, SettingsUi.SECOND, SettingsUi.NEXT, this::faq);
        s.row(list, t(R.string.i_support), null, SettingsUi.INK, SettingsUi.SECOND, SettingsUi.NEXT,
                this::support);
        s.row(list, t(R.string.i_about), null, SettingsUi.INK, SettingsUi.SECOND, SettingsUi.NEXT, this::about);
        if (info != null && !engine.owner()) {
            s.rule(list);
            s.row(list, t(R.string.i_unlink), null, SettingsUi.DANGER, SettingsUi.SECOND, 0, this::unlink);
        }
    }

    private String languageName(String tag) {
        return tag.equals("system") ? t(R.string.i_system) : tag.equals("en") ? "English" : "Русский";
    }

    private void language() {
        var list = push(R.string.i_language, true);
        var chosen = prefs.getString("insideLanguage", "ru");
        for (var tag : new String[] {"ru", "en", "system"}) {
            s.row(list, languageName(tag), null, SettingsUi.INK, SettingsUi.SECOND,
                    tag.equals(chosen) ? SettingsUi.CHECK : 0, () -> {
                        prefs.edit().putString("insideLanguage", tag).apply();
                        back();
                        back();
                        open();
                        language();
                    });
        }
        // The text added after the rows is built in the language that was current when the list
        // opened.
        s.paragraph(list, t(R.string.i_language_scope));
    }

    /**
     * Reminders are replanned on every switch, both on and off. The permission dialog appears only
     * when turning on without POST_NOTIFICATIONS. Request code 2 keeps it apart from
     * MainActivity's VPN request code 1.
     */
    private void notify(boolean on) {
        prefs.edit().putBoolean("notify", on).apply();
        Reminder.plan(activity, engine.info);
        if (!on || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        new AlertDialog.Builder(activity)
                .setTitle(t(R.string.i_permission_title))
                .setMessage(t(R.string.i_permission_text))
                .setPositiveButton(t(R.string.i_enable), (dialog, which) -> activity.requestPermissions(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, 2))
                .setNegativeButton(t(R.string.i_cancel),
                        (dialog, which) -> activity.toast(t(R.string.i_no_reminder)))
                .show();
    }

    private void renewal() {
        var list = push(R.string.i_renewal, true);
        var info = engine.info;
        s.info(list, t(R.string.i_term), engine.term(), SettingsUi.SECOND);
        if (info != null && info.requested) s.paragraph(list, t(R.string.i_pending));
        // The button label reflects engine.syncing only at the moment the screen is built. A tap
        // while the engine is busy shows a wait message and sends nothing.
        s.button(list, t(engine.syncing ? R.string.i_sending : R.string.i_request), () -> {
            if (engine.busy()) {
                activity.toast(t(R.string.i_wait));
                return;
            }
            engine.sync("renew");
            // This closes only the renewal screen, leaving settings under it.
            back();
        });
    }

    private void unlink() {
        new AlertDialog.Builder(activity)
                .setTitle(t(R.string.i_unlink_title))
                .setMessage(t(R.string.i_unlink_detail))
                .setPositiveButton(t(R.string.i_confirm), (dialog, which) -> {
                    engine.sync("unlink");
                    while (back()) ;
                })
                .setNegativeButton(t(R.string.i_cancel), null)
                .show();
    }

    private void faq() {
        var list = push(R.string.i_faq, true);
        var info = engine.info;
        boolean free = info != null && info.kind.equals("trial");
        // The first answer depends on a trial account, and the second on owner status.
        s.article(list, t(R.string.i_q1), t(free ? R.string.i_a1_free : R.string.i_a1));
        s.article(list, t(R.string.i_q2), t(engine.owner() ? R.string.i_a2_owner : R.string.i_a2));
        s.article(list, t(R.string.i_q3), t(R.string.i_a3));
        s.article(list, t(R.string.i_q4), t(R.string.i_a4));
        s.article(list, t(R.string.i_q5), t(R.string.i_a5));
    }

    private void support() {
        var list = push(R.string.i_support, true);
        // The shown text and the copy row use this same resolved link, while the ask row resolves
        // it again in MainActivity.support().
        var link = SupportLink.resolve(engine.info == null ? null : engine.info.support);
        s.info(list, t(R.string.i_contact), link, SettingsUi.SECOND);
        s.row(list, t(R.string.i_ask), null, SettingsUi.INK, SettingsUi.SECOND, SettingsUi.OUT,
                activity::support);
        s.row(list, t(R.string.i_copy_link), null, SettingsUi.INK, SettingsUi.SECOND, SettingsUi.COPY,
                () -> copy(link, R.string.i_link_copied));
    }

    private void about() {
        var list = push(R.string.i_about, true);
        s.info(list, t(R.string.i_app), version(), SettingsUi.SECOND);
        s.label(list, t(R.string.i_device));
        s.info(list, t(R.string.i_model), Build.MODEL, SettingsUi.SECOND);
        s.info(list, t(R.string.i_android), Build.VERSION.RELEASE, SettingsUi.SECOND);
        s.rule(list);
        s.row(list, t(R.string.i_privacy), null, SettingsUi.INK, SettingsUi.SECOND, SettingsUi.NEXT,
                () -> document(R.string.i_policy, R.string.i_p1, R.string.i_p2, R.string.i_p3, R.string.i_p4));
        s.row(list, t(R.string.i_conditions), null, SettingsUi.INK, SettingsUi.SECOND, SettingsUi.NEXT,
                () -> document(R.string.i_conditions, R.string.i_d1, R.string.i_d2, R.string.i_d3, R.string.i_d4));
        s.row(list, t(R.string.i_licenses), null, SettingsUi.INK, SettingsUi.SECOND, SettingsUi.NEXT, () -> {
            var licences = push(R.string.i_licenses, true);
            s.article(licences, "WireGuard tunnel", "Apache License 2.0");
        });
    }

    private String version() {
        try {
            // An unresolved package name falls back to a dash, so the row is never empty.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "—";
        }
    }

    private void document(int title, int... paragraphs) {
        var list = push(title, true);
        for (int paragraph : paragraphs) s.paragraph(list, t(paragraph));
        // OK closes only this document, leaving the About screen under it.
        s.button(list, t(R.string.i_ok), this::back);
    }
}
