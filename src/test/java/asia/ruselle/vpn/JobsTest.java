/*
 * Robolectric tests that drive MainActivity through whole jobs: the home screen, the side panels,
 * reminders, account requests, connecting and updates. Each test starts with launch, which
 * installs Device, builds Servers on the shared ProviderApi and starts the activity; close shuts
 * the servers afterwards. Steps find views by their visible Russian text under root and then
 * settle the looper, so root must always be the current activity's decor view. The account helpers
 * build on each other: activated binds CODE and returns the stored record, restart stores a record
 * and rebuilds Engine and the activity around it, and connected adds power and VPN consent on top.
 */
package asia.ruselle.vpn;

import static asia.ruselle.vpn.Start.find;
import static asia.ruselle.vpn.Start.settle;
import static asia.ruselle.vpn.Start.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AtomicFile;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.wireguard.config.Config;

import stubs.Device;
import stubs.ProviderApi;
import stubs.Servers;

/** The jobs of the main screen, the panels, reminders, account requests and updates, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The access code issued to the provider in activated; RulesTest shows AccessCode.complete
     * accepts this exact form.
     */
    static final String CODE = "RSL-ABCD-EFGH-JKLM-NPQR";
    /**
     * Shared by every test; tests change what it answers through issue and state, and launch
     * builds Servers on it.
     */
    ProviderApi provider = new ProviderApi("https://t.me/ruselle_help");
    /**
     * Rebuilt for each test in launch and closed in close; the power test also closes it early so
     * latency probes stop getting answers.
     */
    Servers servers;
    /**
     * Replaced by start and restart, so after a restart this no longer points to the first
     * activity.
     */
    MainActivity activity;
    View root;

    /**
     * root is reassigned with the activity because find searches only under root; a stale root
     * would search the old window.
     */
    void start() throws Exception {
        activity = AppTest.start();
        root = activity.getWindow().getDecorView();
    }

    /**
     * Names a file in the no-backup directory, the place where the tests read and write the
     * encrypted account.enc and warsaw.enc through ProfileStore.
     */
    AtomicFile saved(String name) {
        return new AtomicFile(new File(activity.getNoBackupFilesDir(), name));
    }

    /**
     * Device is installed and the servers built before the activity starts, so the activity starts
     * with both already in place.
     */
    @Before
    public void launch() throws Exception {
        Device.install(RuntimeEnvironment.getApplication());
        servers = new Servers(provider);
        start();
    }

    @After
    public void close() {
        servers.close();
    }

    /**
     * settle(100) runs after the click so that whatever the click opens exists before the caller's
     * next find.
     */
    void click(String text) throws Exception {
        find(root, text).performClick();
        settle(100);
    }

    /**
     * Reads a string in the panels' current language, so after switching to English it returns
     * English text, as the language check relies on.
     */
    String t(int id) {
        return activity.panels.t(id);
    }

    @Test
    public void homeShowsPhaseTermClientClockAndLatencyAndDrawsTheEarth() throws Exception {
        // Home renders under the activation screen, which holds it invisible until reveal().
        View home = activity.root.getChildAt(0);
        // Each of these texts must appear somewhere under the home view: the phase, the missing
        // access, the empty identifier and the zero clock.
        for (String text : new String[] {"VPN выключен", "Нет доступа", "—", "00:00:00"}) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            home.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            assertFalse(text, found.isEmpty());
        }
        // Drawing the whole window into a bitmap asserts nothing; the step passes as long as
        // drawing does not throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Without access the power control does nothing.
        Engine engine = Engine.get(activity);
        // No account exists in this test, so the engine must stay down and in IDLE after power.
        activity.power();
        settle(200);
        assertFalse(engine.up);
        assertEquals(Session.Phase.IDLE, engine.phase);
    }

    @Test
    public void panelsCopyTheIdentifierSwitchLanguageAndOpenHelp() throws Exception {
        activity.panels.open();
        // No account is activated here, so the identifier copied is the same "—" placeholder the
        // home screen shows.
        click("Идентификатор");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("—", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Идентификатор скопирован", ShadowToast.getTextOfLatestToast());
        click("Частые вопросы");
        assertNotNull(find(root, "Сколько действует доступ?"));
        activity.panels.back();
        click("Поддержка");
        click("Скопировать ссылку");
        // The provider link is not requested in this test, so support copies SupportLink.DEFAULT.
        assertEquals(SupportLink.DEFAULT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.panels.back();
        click("О приложении");
        assertNotNull(find(root, "1.0"));
        assertNotNull(find(root, android.os.Build.MODEL));
        click("Конфиденциальность");
        assertNotNull(find(root, "Приложение не собирает историю посещений и содержимое трафика."));
        while (activity.panels.back()) ;
        // The panels were closed completely above, so they are opened again from the top for the
        // language menu.
        activity.panels.open();
        click("Язык");
        click("English");
        // The choice is kept in the "prefs" file under "insideLanguage", and t reads strings in
        // that language at once.
        assertEquals("en", activity.getSharedPreferences("prefs", 0).getString("insideLanguage", ""));
        assertEquals("Settings", t(R.string.i_settings));
        assertNotNull(find(root, "Language"));
    }

    @Test
    public void remindersAlarmADayAheadAndPostTheirNotices() throws Exception {
        activity.panels.open();
        // Turning reminders on both stores the "notify" flag and shows the notification prompt
        // dialog checked below.
        click("Напоминать об окончании доступа");
        assertTrue(activity.getSharedPreferences("prefs", 0).getBoolean("notify", false));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Уведомления", shadowOf(prompt).getTitle().toString());

        // until is in seconds, three days from now, the same unit as the record's "until" field.
        long until = System.currentTimeMillis() / 1000L + 3 * 86400L;
        Reminder.plan(activity, new Account.Info(new JSONObject().put("id", "RSL-000001")
                .put("state", "trial").put("kind", "trial").put("until", until)));
        var alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm fires one day before the end, in milliseconds: with until = U, the trigger is
        // (U − 86400) × 1000.
        assertEquals((until - 86400L) * 1000L, alarm.getTriggerAtMs());
        // The alarm's broadcast reaches the receiver the manifest registers.
        activity.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        settle(100);
        var notices = shadowOf(activity.getSystemService(NotificationManager.class));
        // Notification 8 carries the ending-soon notice; the disconnect notices below use 9.
        assertEquals("Срок доступа скоро закончится", shadowOf(notices.getNotification(8)).getContentTitle());

        // commit writes the language synchronously, so the notice built right after is already in
        // English.
        activity.getSharedPreferences("prefs", 0).edit().putString("insideLanguage", "en").commit();
        Reminder.disconnected(activity, R.string.i_ended);
        assertEquals("Access has ended", shadowOf(notices.getNotification(9)).getContentTitle());
        assertEquals("VPN is off", shadowOf(notices.getNotification(9)).getContentText());
    }

    /** The provider binds the code; its profile fails the pinned check, so the test completes the record behind it. */
    JSONObject activated() throws Exception {
        provider.issue(CODE, "trial", 30);
        AppTest.submit(activity, CODE);
        // Decrypts the record that submit stored and overwrites its fields; the result is only
        // returned, and restart is what writes it back.
        return new JSONObject(new String(new ProfileStore(activity).read(saved("account.enc")), StandardCharsets.UTF_8)).put("id", "RSL-000001")
                .put("state", "custom").put("kind", "custom").put("until", 0).put("support", "")
                .put("requested", false).put("slot", 3).put("serverKey", "").put("psk", "");
    }

    /**
     * Starts the app again with the stored record, giving Engine the account behind the pinned
     * check and, unless null, an account profile as validate would return it.
     */
    Engine restart(JSONObject record, Config profile) throws Exception {
        // The record must be stored before the engine is forgotten, so that the new Engine.get
        // loads it.
        new ProfileStore(activity).store(saved("account.enc"), record.toString().getBytes(StandardCharsets.UTF_8));
        AppTest.forgetEngine();
        Engine engine = Engine.get(activity);
        // Waits at most 100 rounds of settle(50) for loading to end; it does not fail if loading
        // is still running after that.
        for (int i = 0; i < 100 && engine.phase == Session.Phase.LOADING; i++) settle(50);
        if (profile != null) {
            // The private config field is set by reflection, placing the profile where Engine
            // keeps one that passed validation.
            var config = Engine.class.getDeclaredField("config");
            config.setAccessible(true);
            config.set(engine, profile);
        }
        engine.info = new Account.Info(record);
        // A new activity is built so that its views read the rebuilt engine; root follows it for
        // find.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        settle(100);
        return engine;
    }

    void synced(Engine engine) throws Exception {
        // Gives up silently after 200 rounds of settle(50); the caller's assertions then decide
        // whether the sync finished.
        for (int i = 0; i < 200 && engine.syncing; i++) settle(50);
    }

    @Test
    public void statusRenewalAndUnlinkReachTheProvider() throws Exception {
        JSONObject record = activated();
        Engine engine = restart(record, null);
        // The status answer replaces the record's custom kind with the provider's trial and its 30
        // days.
        engine.sync("status");
        synced(engine);
        assertEquals("trial", engine.info.kind);
        assertEquals("Осталось дней · 30", engine.term());

        activity.panels.open();
        click("Продлить доступ");
        click("Отправить запрос");
        synced(engine);
        assertTrue(engine.info.requested);
        assertEquals("Запрос на продление отправлен", ShadowToast.getTextOfLatestToast());

        // Set just before unlinking so that its removal below shows unlinking clears reminder
        // settings.
        activity.getSharedPreferences("prefs", 0).edit().putBoolean("notify", true).commit();
        activity.panels.open();
        click("Отвязать устройство");
        // Unlinking asks first; pressing the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        synced(engine);
        assertEquals("Устройство отвязано", ShadowToast.getTextOfLatestToast());
        // After unlinking, both the reminder flag and the stored account file are gone.
        assertFalse(activity.getSharedPreferences("prefs", 0).contains("notify"));
        assertFalse(saved("account.enc").getBaseFile().exists());

        // The provider no longer knows the token: a status check gets 401 and forgets the account.
        engine = restart(record, null);
        engine.sync("status");
        synced(engine);
        assertEquals("Устройство отвязано", ShadowToast.getTextOfLatestToast());
        assertEquals(null, engine.info);
        assertFalse(saved("account.enc").getBaseFile().exists());
    }

    /** Behind the pinned check, the app starts with an account profile, power is pressed and VPN consent given. */
    Engine connected() throws Exception {
        // The address is changed from .2 to .3, which RulesTest shows makes ProfileStore.owner
        // false, so this is an account profile rather than an owner one.
        Engine engine = restart(activated(), Config.parse(new ByteArrayInputStream(RulesTest.ownerProfile()
                .replace("10.79.34.2/", "10.79.34.3/").getBytes(StandardCharsets.UTF_8))));
        synced(engine);
        find(root, "Подключить").performClick();
        // Connecting first asks for VPN consent; answering RESULT_OK lets the engine bring the
        // tunnel up.
        var consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // Waits for RETRY rather than ONLINE, since the probe through this tunnel gets no answer,
        // as the next test's comment notes.
        for (int i = 0; i < 200 && engine.phase != Session.Phase.RETRY; i++) settle(50);
        return engine;
    }

    boolean latencyShown(String pattern) {
        // matches requires the whole text to fit the pattern, so "\\d+ мс" only accepts a text
        // made of digits and the unit.
        return texts(root).stream().anyMatch(text -> text.matches(pattern));
    }

    @Test
    public void powerConnectsAfterConsentMeasuresLatencyAndDisconnects() throws Exception {
        Engine engine = connected();
        assertTrue(engine.up);
        assertEquals("Осталось дней · 30", engine.term());
        // The exit here is this machine, not the pinned server, so the probe finds no answer through the VPN.
        assertNotNull(find(root, "Нет ответа через VPN"));
        // Polls until some text reads as a millisecond latency, for up to 100 rounds.
        for (int i = 0; i < 100 && !latencyShown("\\d+ мс"); i++) settle(50);
        assertTrue(texts(root).toString(), latencyShown("\\d+ мс"));
        // With the servers closed, later measurements get no answer.
        servers.close();
        // Advances the main looper by 16 seconds so that work scheduled for later runs now.
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS);
        // Once measuring fails, the latency text falls back to "—".
        for (int i = 0; i < 100 && !latencyShown("—"); i++) settle(50);
        assertTrue(texts(root).toString(), latencyShown("—"));
        find(root, "Отключить").performClick();
        for (int i = 0; i < 100 && engine.phase != Session.Phase.IDLE; i++) settle(50);
        assertFalse(engine.up);
        assertNotNull(find(root, "VPN выключен"));
    }

    @Test
    public void accessLostWhileConnectedDisconnectsWithItsReason() throws Exception {
        Engine engine = connected();
        // The provider now reports the code as suspended, so the next status sync takes the access
        // away.
        provider.state(CODE, "suspended");
        engine.sync("status");
        // Waits until the tunnel is down and the phase is IDLE, both at once.
        for (int i = 0; i < 200 && (engine.up || engine.phase != Session.Phase.IDLE); i++) settle(50);
        assertNotNull(find(root, "VPN выключен"));
        assertEquals("Доступ приостановлен", engine.term());
        // Notification 9 gives the reason as its title and the VPN state as its text.
        var notice = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(9);
        assertEquals("Доступ приостановлен", shadowOf(notice).getContentTitle());
        assertEquals("VPN отключён", shadowOf(notice).getContentText());
    }

    @Test
    public void ownerProfileThatFailsTheCheckIsRefused() throws Exception {
        // Stores as the owner profile one whose server key RulesTest shows ProfileStore.validate
        // rejects, then starts the app again so it is loaded.
        new ProfileStore(activity).store(saved("warsaw.enc"), RulesTest.ownerProfile().getBytes(StandardCharsets.UTF_8));
        start();
        Engine engine = Engine.get(activity);
        assertEquals("Не удалось открыть доступ. Перезапустите приложение.", engine.error);
        assertFalse(engine.owner());
    }

    File release() throws Exception {
        // A copy in a temporary file, so the built target/app.apk itself is left as it is; the
        // test needs the build to have produced that file.
        File apk = File.createTempFile("release", ".apk");
        Files.copy(new File("target/app.apk").toPath(), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    View dialog() throws Exception {
        // Waits up to 100 rounds for any dialog, then requires that it is showing and returns its
        // view for find.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) settle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void updateIsOfferedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        File apk = release();
        // Release 2.0 with 0 as the second value; requiredUpdateGatesConnecting passes 2 there to
        // make the update required.
        servers.release(apk, 2, 0, "2.0", "Исправления");
        // Robolectric's package parser reads no signatures, so the device's answers are given to it:
        // the installed app's signer, and what the parser finds in the downloaded archive.
        var packages = shadowOf(activity.getPackageManager());
        // One signer holding the single signature byte 7 is given to both the installed app and
        // the archive, so the two signers match.
        var signer = new android.content.pm.SigningInfo(2, java.util.List.of(new android.content.pm.Signature(new byte[] {7})),
                java.util.List.of(), java.util.List.of());
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signer;
        var archive = new android.content.pm.PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.setLongVersionCode(2);
        archive.versionName = "2.0";
        archive.signingInfo = signer;
        // The archive answer is registered at cache/releases/<sha>.apk, the path the download is
        // expected to be saved under.
        packages.setPackageArchiveInfo(new File(activity.getCacheDir(), "releases/" + Servers.sha(Files.readAllBytes(apk.toPath())) + ".apk").getPath(), archive);
        // start runs after the package answers are set, giving a fresh activity and updates object
        // for the check.
        start();
        activity.updates.check(true);
        View offer = dialog();
        assertNotNull(find(offer, "Доступно обновление"));
        assertNotNull(find(offer, "Исправления"));
        find(offer, "Обновить").performClick();
        // Polls until the offer's button reads the install label, meaning the download has
        // finished.
        for (int i = 0; i < 100 && !texts(offer).contains(t(R.string.up_install)); i++) settle(50);
        find(offer, "Установить").performClick();
        // Without permission to install packages, pressing install first opens the unknown-sources
        // settings.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // With the permission granted, resume goes on to hand the archive to the installer.
        packages.setCanRequestPackageInstalls(true);
        activity.updates.resume();
        android.content.Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The authority must be the one the file provider in the manifest holds, or getUriForFile
        // refuses the file.
        assertEquals("asia.ruselle.vpn.updates", installer.getData().getAuthority());
    }

    @Test
    public void updateThatFailsItsCheckIsRefused() throws Exception {
        // No archive answer is registered here, so the parser finds the version 1 archive with no
        // signer.
        servers.release(release(), 2, 0, "2.0", "Исправления");
        activity.updates.check(true);
        View offer = dialog();
        find(offer, "Обновить").performClick();
        // Size and hash match, but the archive is version 1 with no signer.
        for (int i = 0; i < 100 && !texts(offer).contains(t(R.string.up_invalid)); i++) settle(50);
        assertNotNull(find(offer, "Файл обновления не прошёл проверку. Повторите загрузку."));
    }

    @Test
    public void requiredUpdateGatesConnecting() throws Exception {
        servers.release(release(), 2, 2, "2.0", "Исправления");
        // check(false) still shows the offer, since the installed version is below the required
        // minimum.
        activity.updates.check(false);
        View offer = dialog();
        assertNotNull(find(offer, "Нужно обновление"));
        // gate returns true while the required update is missing, which keeps connecting from
        // going ahead.
        assertTrue(activity.updates.gate());
    }
}
