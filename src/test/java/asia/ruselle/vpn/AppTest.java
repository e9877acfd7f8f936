/*
 * Robolectric tests that run the activation screen from MainActivity against a ProviderApi. Before
 * each test the device is installed, Servers is started around the provider, and MainActivity is
 * launched with the Engine singleton cleared. After each test the servers are closed. Each test
 * issues the codes it needs before typing them. It then reads the screen through Start's find(),
 * field() and settle() helpers, and submit() drives one code from typing to its final error.
 */
package asia.ruselle.vpn;

import static asia.ruselle.vpn.Start.field;
import static asia.ruselle.vpn.Start.find;
import static asia.ruselle.vpn.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;
import stubs.ProviderApi;
import stubs.Servers;

/** The jobs of the activation screen, run from MainActivity against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets an empty provider
     * with no issued codes.
     */
    ProviderApi provider = new ProviderApi("https://t.me/ruselle_help");
    Servers servers;
    MainActivity activity;
    View root;

    /** The engine lives for the whole process; each test starts as a freshly launched app. */
    static void forgetEngine() throws Exception {
        // This clears the private static field named "instance" by reflection, so the next
        // Engine.get() builds a new engine. If that field is renamed, this throws
        // NoSuchFieldException.
        Field instance = Engine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Launches MainActivity as a fresh start of the app would. */
    static MainActivity start() throws Exception {
        forgetEngine();
        // setup() takes the activity through create, start and resume. settle(500) then lets the
        // engine's first load post back to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(500);
        return activity;
    }

    @Before
    public void launch() throws Exception {
        Device.install(RuntimeEnvironment.getApplication());
        // The servers start before the activity, so the engine's first load can already reach
        // them.
        servers = new Servers(provider);
        activity = start();
        root = activity.getWindow().getDecorView();
    }

    @After
    public void close() {
        servers.close();
    }

    /** Types and submits a code on the activation screen, and returns the error it ends with. */
    static String submit(MainActivity activity, String code) throws Exception {
        View root = activity.getWindow().getDecorView();
        EditText input = field(root);
        input.setText(code);
        find(root, activity.getString(R.string.activate)).performClick();
        Engine engine = Engine.get(activity);
        // This waits in steps of settle(50), for at most 200 rounds (about ten seconds). It stops
        // once the engine has stopped activating and its phase is ERROR. A code that never leads
        // to an error runs the full 200 rounds.
        for (int i = 0; i < 200 && (engine.activating || engine.phase != Session.Phase.ERROR); i++) settle(50);
        // This also checks that the error text is on screen, not only stored in the engine. find()
        // throws AssertionError when no shown view holds that text.
        find(root, engine.error);
        return engine.error;
    }

    @Test
    public void startShowsWelcomeOverHomeWithStyleFontAndArt() throws Exception {
        ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, MainActivity.class), 0);
        assertEquals(R.style.Ruselle, info.getThemeResource());
        // On a fresh start no profile exists, so the activation screen is stacked over Home as the
        // frame's second child.
        assertEquals(2, activity.root.getChildCount());
        assertTrue(activity.root.getChildAt(0) instanceof Home);
        assertTrue(activity.root.getChildAt(1) instanceof Welcome);
        assertNotNull(find(root, activity.getString(R.string.activate)));
        assertNotNull(activity.getAssets().open("Manrope.ttf"));
        assertNotNull(android.graphics.BitmapFactory.decodeStream(activity.getAssets().open("earth.png")));
    }

    @Test
    public void typedCodeIsFormattedAndEnablesTheButtonWhenComplete() throws Exception {
        EditText input = field(root);
        View button = find(root, activity.getString(R.string.activate));
        // Lowercase letters with spaces are normalised as they are typed. "abcd efgh jk" becomes
        // "RSL-ABCD-EFGH-JK", which is still short of four full groups, so the button stays off.
        input.setText("abcd efgh jk");
        assertEquals("RSL-ABCD-EFGH-JK", input.getText().toString());
        assertFalse(button.isEnabled());
        // Input past four groups is cut off: the trailing "xyz" is dropped and the complete code
        // enables the button.
        input.setText("rsl-abcd-efgh-jklm-npqr-xyz");
        assertEquals("RSL-ABCD-EFGH-JKLM-NPQR", input.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void activationReachesTheProviderAndEachFailureHasItsMessage() throws Exception {
        provider.issue("RSL-ABCD-EFGH-JKLM-NPQR", "trial", 30);
        // issue() returns the provider, so suspend() and expire() can be chained onto the same
        // code.
        provider.issue("RSL-SSSS-SSSS-SSSS-SSSS", "custom", 30).suspend("RSL-SSSS-SSSS-SSSS-SSSS");
        provider.issue("RSL-EEEE-EEEE-EEEE-EEEE", "custom", 30).expire("RSL-EEEE-EEEE-EEEE-EEEE");
        // The provider binds the code, but its profile fails the pinned key check.
        assertEquals("Сервер временно недоступен. Повторите позже", submit(activity, "RSL-ABCD-EFGH-JKLM-NPQR"));
        assertEquals("Доступ приостановлен", submit(activity, "RSL-SSSS-SSSS-SSSS-SSSS"));
        assertEquals("Срок действия кода истёк", submit(activity, "RSL-EEEE-EEEE-EEEE-EEEE"));
        // Five wrong codes, each with a different last letter, are refused as wrong. The sixth
        // wrong attempt on the next line gets the rate-limit message instead.
        for (int i = 0; i < 5; i++) assertEquals("Неверный код. Проверьте символы", submit(activity, "RSL-WWWW-WWWW-WWWW-WWW" + (char) ('A' + i)));
        assertEquals("Много попыток. Подождите минуту", submit(activity, "RSL-WWWW-WWWW-WWWW-WWWZ"));
        // With the device offline, even a code the provider has issued ends in the no-internet
        // message.
        Device.online(activity, false);
        assertEquals("Нет интернета. Проверьте сеть", submit(activity, "RSL-ABCD-EFGH-JKLM-NPQR"));
    }

    @Test
    public void usedCodeIsRefusedOnAnotherDevice() throws Exception {
        provider.issue("RSL-ABCD-EFGH-JKLM-NPQR", "trial", 30);
        submit(activity, "RSL-ABCD-EFGH-JKLM-NPQR");
        // Another device: a new install with its own token.
        new java.io.File(activity.getNoBackupFilesDir(), "account.enc").delete();
        activity = start();
        assertEquals("Этот код уже использован", submit(activity, "RSL-ABCD-EFGH-JKLM-NPQR"));
    }

    @Test
    public void supportRowOpensTheDefaultSupportLink() throws Exception {
        find(root, "Нет кода? Написать в поддержку").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // No code is activated in this test, and the expected link is SupportLink.DEFAULT rather
        // than the link given to the provider.
        assertEquals(SupportLink.DEFAULT, opened.getDataString());
    }
}
