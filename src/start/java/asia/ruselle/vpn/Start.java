/*
 * The app's start on this machine: Robolectric hosts MainActivity on the stand-in device, with the
 * server stand-ins running. -Dissue lists the access codes the provider holds, each
 * CODE:kind:days[:expired|:suspended]; -Dcode is typed into the activation screen and submitted.
 * It prints the texts on screen, the phase and any error, and saves the screen to target/start.png.
 */
package asia.ruselle.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.Device;
import stubs.ProviderApi;
import stubs.Servers;

/**
 * Runs as a JUnit test so that Robolectric can host the real activity. The system properties
 * choose the codes and the input, and the result goes to standard output and a PNG file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Device.install(RuntimeEnvironment.getApplication());
        ProviderApi provider = new ProviderApi("https://t.me/ruselle_support");
        // With no -Dissue the split yields one empty entry, which the blank check skips.
        // "RSL-AAAA-BBBB-CCCC-DDDD:trial:30:expired" gives code, kind, 30 days and the expired
        // mark. An entry with fewer than three fields, or with non-numeric days, throws and stops
        // the run.
        for (String entry : System.getProperty("issue", "").split(",")) {
            if (entry.isBlank()) continue;
            String[] part = entry.trim().split(":");
            provider.issue(part[0], part[1], Long.parseLong(part[2]));
            if (part.length > 3 && part[3].equals("expired")) provider.expire(part[0]);
            if (part.length > 3 && part[3].equals("suspended")) provider.suspend(part[0]);
        }
        // try-with-resources closes the servers after the screenshot has been written.
        try (Servers servers = new Servers(provider)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            settle(2000);
            String code = System.getProperty("code", "");
            if (!code.isEmpty()) {
                field(root).setText(code);
                // The activate control is found by its string, so it must be visible when the code
                // is typed.
                find(root, activity.getString(R.string.activate)).performClick();
                settle(4000);
            }
            for (String text : texts(root)) System.out.println(text);
            Engine engine = Engine.get(activity);
            System.out.println("phase " + engine.phase + (engine.error.isEmpty() ? "" : ", error: " + engine.error));
            // createBitmap throws IllegalArgumentException for a zero width or height, so the
            // decor view must have been laid out by now.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The path is relative to the working directory, and FileOutputStream fails if target
            // does not exist.
            try (FileOutputStream output = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
        }
    }

    /** Runs the main looper, and the engine's threads beside it, for about this many milliseconds. */
    static void settle(long ms) throws InterruptedException {
        // The real sleep lets background threads work between idles, and each idle runs whatever
        // they have posted. The last idle after the loop catches posts made during the final
        // sleep.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
            ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
    }

    /** The first shown view whose text or description holds this text. */
    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // isShown() checks the visibility of the view and its ancestors, not overlap, so views
        // behind another screen still count.
        for (View view : found) if (view.isShown()) return view;
        throw new AssertionError("not on screen: " + text);
    }

    static EditText field(View root) {
        // Views are visited parent first, in child order, so this is the first shown field in that
        // order.
        for (View view : views(root, new ArrayList<>())) if (view instanceof EditText && view.isShown()) return (EditText) view;
        throw new AssertionError("no text field on screen");
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root, new ArrayList<>()))
            if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
                texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static List<View> views(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), all);
        return all;
    }
}
