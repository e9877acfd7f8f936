/*
 * The app's start. It builds the main screen and the panels over one frame, shows the activation
 * screen over Home while there is no profile, and joins the engine to the screen: the listener
 * redraws, a one-second tick drives probes and the clock while visible, and the power control asks
 * for VPN permission before the engine toggles. Updates are checked on start and gate the app when
 * an update is required.
 */
package asia.ruselle.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.Toast;

public final class MainActivity extends Activity {
    private static final int VPN_REQUEST = 1;
    FrameLayout root;
    Panels panels;
    Updates updates;
    private Engine engine;
    private Ui ui;
    private Home home;
    private Welcome welcome;
    private boolean shown;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            engine.tick();
            render();
            main.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new Ui(this);
        engine = Engine.get(this);
        root = new FrameLayout(this);
        panels = new Panels(this, ui, engine);
        home = new Home(this, ui, engine);
        updates = new Updates(this, panels, ui);
        root.addView(home, new FrameLayout.LayoutParams(-1, -1));
        // The activation screen moves its content up while the keyboard is open.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (welcome != null) welcome.keyboard(insets.isVisible(WindowInsets.Type.ime()));
            return view.onApplyWindowInsets(insets);
        });
        setContentView(root);
        engine.listener = this::render;
        render();
    }

    private void render() {
        // The activation screen appears once loading has found no profile, e.g. after an unlink.
        if (welcome == null && !engine.hasProfile() && engine.phase != Session.Phase.LOADING) {
            panels.back();
            welcome = new Welcome(this, ui, home, engine, shown);
            root.addView(welcome, new FrameLayout.LayoutParams(-1, -1));
        }
        if (welcome != null) welcome.render();
        home.render();
        if (!engine.notice.isEmpty()) {
            toast(engine.notice);
            engine.notice = "";
        }
    }

    void reveal() {
        welcome.release(true);
        root.removeView(welcome);
        welcome = null;
        render();
    }

    void support() {
        var link = SupportLink.resolve(engine.info == null ? null : engine.info.support);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            toast(panels.t(R.string.i_not_open));
        }
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    void afterUpdateCheck() {
        render();
    }

    void power() {
        if (!engine.up && updates.gate()) return;
        Intent consent = engine.up ? null : VpnService.prepare(this);
        if (consent == null) engine.toggle();
        else startActivityForResult(consent, VPN_REQUEST);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == VPN_REQUEST && result == RESULT_OK) engine.toggle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        shown = true;
        engine.visible(true);
        updates.start();
        main.post(tick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.resume();
    }

    @Override
    protected void onStop() {
        main.removeCallbacks(tick);
        engine.visible(false);
        updates.stop();
        Reminder.plan(this, engine.info);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        updates.destroy();
        engine.listener = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!panels.back()) super.onBackPressed();
    }
}
