/*
 * Drives update checks and the update dialog for MainActivity, keeping its fields on the main
 * thread while network and file work runs on one shared single-thread executor. check() runs
 * UpdateClient.latest in the background and posts the result to finish(), which stores the
 * required minimum and may call offer() to open the dialog. The dialog's button runs download()
 * and then install(), which hands the package to the system installer, possibly via the
 * unknown-sources settings screen first. serial is bumped by close() and by each download, so
 * results posted by stale work are dropped.
 */
package asia.ruselle.vpn;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class Updates {
    /**
     * One static worker for all instances, so cleanups, checks and downloads run one after another
     * in submission order.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MainActivity activity;
    private final Panels panels;
    private final Ui ui;
    private final SettingsUi style;
    private final UpdateClient client;
    private final SharedPreferences prefs;
    private UpdateSpec latest;
    private Dialog dialog;
    private LinearLayout list;
    private File ready;
    private Future<?> transfer;
    /**
     * checking marks a request in flight; manual records that a user asked for the pending check;
     * waitingPermission and installing mark a trip to settings or the installer so resume() knows
     * what to do on return.
     */
    private boolean checking, manual, visible, disposed, waitingPermission, installing;
    /**
     * elapsedRealtime of the last successful check that finished while visible; 0 means none,
     * which start() and pending() treat as not yet checked.
     */
    private long checkedAt;
    private int serial;

    Updates(MainActivity activity, Panels panels, Ui ui) {
        this.activity = activity; this.panels = panels; this.ui = ui;
        style = new SettingsUi(activity, ui);
        client = new UpdateClient(activity);
        prefs = activity.getSharedPreferences("updates", Context.MODE_PRIVATE);
        // When the installed version code differs from the one recorded, downloaded packages in
        // the cache are removed.
        if (prefs.getLong("installed", 0) != client.installed()) {
            prefs.edit().putLong("installed", client.installed()).apply();
            IO.execute(client::clean);
        }
    }

    private String t(int id) { return panels.t(id); }

    boolean required() {
        // Uses the minimum stored by the last successful check, so the answer holds offline; 0
        // before any check.
        return client.installed() < prefs.getInt("minimum", 0);
    }

    void start() {
        visible = true;
        // Checks again only when no dialog is open and no visible check succeeded within the last
        // 15 minutes.
        if (dialog == null && (checkedAt == 0
                || SystemClock.elapsedRealtime() - checkedAt >= 15L * 60 * 1000)) check(false);
    }

    void stop() { visible = false; }

    void resume() {
        // Back from the unknown-sources settings screen: install if permission was granted,
        // otherwise keep the explanation shown.
        if (waitingPermission) {
            waitingPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) install();
            else show(t(R.string.up_permission));
        } else if (installing) {
            installing = false;
            if (dialog != null) show(null);
        } else if (ready != null && dialog != null && transfer == null) show(null);
    }

    void destroy() {
        visible = false;
        disposed = true;
        close();
    }

    void check(boolean user) {
        // A user request joining a running check still makes its result loud, since manual is only
        // cleared in finish().
        manual |= user;
        if (user) activity.toast(t(R.string.up_checking));
        if (checking) return;
        checking = true;
        IO.execute(() -> {
            try {
                UpdateSpec found = client.latest();
                main.post(() -> finish(found, true));
            } catch (Exception bad) {
                main.post(() -> finish(null, false));
            }
        });
    }

    private void finish(UpdateSpec found, boolean ok) {
        if (disposed) return;
        checking = false;
        boolean loud = manual;
        manual = false;
        if (ok) {
            // Storing 0 when there is no release lifts any earlier requirement.
            prefs.edit().putInt("minimum", found == null ? 0 : found.minimum).apply();
            latest = found;
            // A result that lands while hidden leaves checkedAt at 0, so the next start() checks
            // again.
            checkedAt = visible ? SystemClock.elapsedRealtime() : 0;
        } else checkedAt = 0;
        if (!visible) return;
        activity.afterUpdateCheck();
        if (!ok) {
            // Failures stay silent for automatic checks unless the stored minimum makes the update
            // required.
            if (loud || required()) activity.toast(t(R.string.up_failure));
            return;
        }
        if (found == null || found.code <= client.installed()) {
            if (loud) activity.toast(t(R.string.up_current));
            return;
        }
        if (found.prompt(client.installed(), loud, prefs.getInt("skip", 0),
                prefs.getLong("until", 0), System.currentTimeMillis())) offer();
    }

    boolean pending() {
        // True while a check runs and no visible check has succeeded yet.
        return checking && checkedAt == 0;
    }

    boolean gate() {
        // Returns true when this call took over: a toast while the first check runs, or, for a
        // required update, the dialog or a manual check; false lets the caller go on.
        if (pending()) {
            activity.toast(t(R.string.up_checking));
            return true;
        }
        if (!required()) return false;
        if (latest != null) offer();
        else check(true);
        return true;
    }

    private void offer() {
        if (!visible || dialog != null || latest == null || activity.isFinishing()) return;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        list = ui.box(true);
        ui.pad(list, 22, 22, 22, 10);
        scroll.addView(list);
        dialog.setContentView(scroll);
        // Dismissing with Back counts as Later, so a non-required update is snoozed.
        dialog.setOnCancelListener(value -> later());
        dialog.setCanceledOnTouchOutside(false);
        Window win = dialog.getWindow();
        win.setBackgroundDrawable(ui.round(SettingsUi.SHEET, 18, 0, 0));
        win.setDimAmount(.62f);
        show(null);
        dialog.show();
        int sw = activity.getResources().getConfiguration().screenWidthDp;
        // Width is min(430, screen width − 32) dp: a 360 dp screen gives 328 dp, a 600 dp one 430
        // dp.
        win.setLayout(ui.dp(Math.min(430, sw - 32)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void close() {
        // Bumping serial first makes every callback from earlier work return without touching the
        // views being discarded.
        serial++;
        // cancel(true) interrupts the worker, which copyVerified turns into an IOException, so
        // UpdateClient.download deletes its files.
        if (transfer != null) transfer.cancel(true);
        transfer = null;
        ready = null;
        waitingPermission = installing = false;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        list = null;
    }

    private void later() {
        // Records a 24-hour snooze for this version code, read back by UpdateSpec.prompt; required
        // updates are never snoozed.
        if (latest != null && !required()) prefs.edit().putInt("skip", latest.code).putLong("until",
                System.currentTimeMillis() + 24L * 60 * 60 * 1000).apply();
        close();
    }

    private void cancel(int id, Runnable action) {
        TextView label = style.type(t(id), 15, 500, SettingsUi.SECOND);
        label.setGravity(Gravity.CENTER);
        style.press(label, t(id), action);
        ui.gap(list, 4);
        ui.add(list, label);
    }

    private void header() {
        list.removeAllViews();
        TextView title = style.type(t(required()
                ? R.string.up_required : R.string.up_available), 20, 600, SettingsUi.INK);
        title.setAccessibilityHeading(true);
        ui.add(list, title);
        ui.gap(list, 6);
        ui.add(list, style.type("SAMPLE VPN " + latest.name + "  ·  "
                + String.format(Locale.getDefault(), "%.1f", latest.size / (1024.0 * 1024)) + " "
                + t(R.string.up_size), 14, 500, SettingsUi.GREEN));
        ui.gap(list, 10);
    }

    private void show(String bad) {
        if (dialog == null) return;
        header();
        if (required()) style.paragraph(list, t(R.string.up_must));
        style.paragraph(list, latest.notes);
        if (Engine.get(activity).up) style.paragraph(list, t(R.string.up_note));
        if (bad != null) style.paragraph(list, bad);
        ui.gap(list, 10);
        // Label follows state: Install once a package is ready, Update before any error, Retry
        // after one.
        style.button(list, t(ready != null ? R.string.up_install
                : bad == null ? R.string.up_update : R.string.up_retry),
                () -> { if (ready != null) install(); else download(); });
        cancel(required() ? R.string.up_close : R.string.up_later, this::later);
    }

    private void download() {
        if (transfer != null) return;
        header();
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(SettingsUi.GREEN));
        ui.add(list, progress, -1, 12, 0f);
        TextView status = style.type(t(R.string.up_downloading), 14, 500, SettingsUi.INK);
        ui.add(list, status);
        cancel(R.string.i_cancel, this::close);
        // The token ties every posted callback to this download; close() or another download makes
        // it stale.
        int token = ++serial;
        // Captures the spec now, since latest can be replaced by a later check while downloading.
        UpdateSpec selected = latest;
        transfer = IO.submit(() -> {
            try {
                File apk = client.download(selected, value -> main.post(() -> {
                    if (serial != token) return;
                    progress.setProgress(value);
                    // 100 percent means all bytes are in and the hash and package checks are
                    // running.
                    status.setText(value == 100 ? t(R.string.up_verify)
                            : t(R.string.up_downloading) + " · " + value + "%");
                }));
                main.post(() -> {
                    if (serial != token) return;
                    transfer = null;
                    ready = apk;
                    show(null);
                    // A matching token means close() has not run, so dialog is still open;
                    // installing starts by itself only if the dialog has focus.
                    if (visible && dialog.getWindow().getDecorView().hasWindowFocus())
                        install();
                });
            } catch (Exception bad) {
                main.post(() -> { if (serial == token) { transfer = null; show(t(R.string.up_invalid)); } });
            }
        });
    }

    private void install() {
        if (!visible || waitingPermission || installing) return;
        // A package file that is gone is dropped, and the dialog offers Retry.
        if (ready == null || !ready.isFile()) {
            ready = null;
            show(t(R.string.up_invalid));
            return;
        }
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // The settings screen opens for this package; resume() continues the install or
                // shows the message again on return.
                waitingPermission = true;
                show(t(R.string.up_permission));
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.fromParts("package", activity.getPackageName(), null)));
                return;
            }
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the file, which the catch below turns into a message.
            Uri apk = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", ready);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set before launching so resume() redraws the dialog on return.
            installing = true;
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException
                | IllegalArgumentException bad) {
            // Any failure to open the installer or settings clears both flags so the user can try
            // again.
            waitingPermission = installing = false;
            show(t(R.string.up_opening));
        }
    }
}
