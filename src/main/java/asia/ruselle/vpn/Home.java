/*
 * The main screen: a header with the brand and the settings tool, the Earth, the status block
 * (phase, term, client id, connected time, latency) and the power control. render() reads the
 * engine and redraws; the power control goes through MainActivity.power(), settings opens Panels.
 */
package asia.ruselle.vpn;

import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The main screen is one column laid over a FrameLayout: header, Earth, status block and a footer
 * holding the power action. The constructor only builds views, and every text, colour and enabled
 * state is filled in by render().
 */
final class Home extends FrameLayout {
    /**
     * These fields are package-private, unlike the widgets below, so other classes in the package
     * can reach the column and its sections.
     */
    final LinearLayout col, head, status, footer;
    final Earth earth;
    private final MainActivity activity;
    private final Engine engine;
    private final Ui ui;
    private final TextView phase, term, client, clock, latency;
    private final Ui.Signal signal;
    private final Ui.Action power;

    Home(MainActivity activity, Ui ui, Engine engine) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.engine = engine;
        setBackgroundColor(Ui.BG);
        col = ui.box(true);
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the column fills the whole screen in both
        // directions.
        addView(col, new LayoutParams(-1, -1));

        head = ui.box(false);
        ui.pad(head, 16, 8, 4, 0);
        ui.add(head, ui.icon(R.drawable.ic_brand, Ui.MINT), 26, 26, 0);
        ui.gap(head, 10);
        TextView brand = ui.text("RUSELLE VPN", 18, 700, Ui.WHITE);
        brand.setLetterSpacing(.12f);
        ui.add(head, brand, 0, -2, 1);
        // activity.panels::open is evaluated here, so Panels must already exist. MainActivity
        // builds it before Home; a null panels would throw NullPointerException at this point.
        ui.add(head, ui.tool(R.drawable.v_gear, "Настройки", activity.panels::open), 48, 48, 0);
        ui.add(col, head);

        earth = new Earth(activity);
        ui.add(col, earth, -1, 0, 1);

        status = ui.box(true);
        status.setGravity(Gravity.CENTER_HORIZONTAL);
        ui.pad(status, 20, 4, 20, 8);
        phase = ui.text("", 24, 700, Ui.WHITE);
        phase.setGravity(Gravity.CENTER);
        ui.add(status, phase);
        term = ui.text("", 15, 500, Ui.SUB);
        term.setGravity(Gravity.CENTER);
        ui.add(status, term);
        ui.gap(status, 12);
        LinearLayout facts = ui.box(false);
        facts.setGravity(Gravity.CENTER_VERTICAL);
        facts.setBackground(ui.round(Ui.PANEL, 14, Ui.LINE, .65f));
        ui.pad(facts, 14, 10, 14, 10);
        ui.add(facts, ui.new Flag(), 18, 18, 0);
        ui.gap(facts, 8);
        client = ui.text("", 14, 500, Ui.WHITE);
        ui.add(facts, client, 0, -2, 1);
        clock = ui.text("", 14, 600, Ui.WHITE);
        ui.add(facts, clock, -2, -2, 0);
        ui.gap(facts, 12);
        signal = ui.new Signal();
        ui.add(facts, signal, 20, 16, 0);
        ui.gap(facts, 6);
        latency = ui.text("", 14, 500, Ui.SUB);
        ui.add(facts, latency, -2, -2, 0);
        ui.add(status, facts);
        ui.add(col, status);

        footer = ui.box(true);
        ui.pad(footer, 20, 4, 20, 20);
        // The label and colour given here are only a starting state; render() restyles the action
        // on every pass from engine.up.
        power = ui.new Action(R.drawable.v_power, "Подключить", false, Ui.MINT, activity::power);
        ui.add(footer, power);
        ui.add(col, footer);
    }

    /**
     * The switch expression covers every Session.Phase with no default, so a phase added to the
     * enum fails to compile until it gets a label. ERROR shows the engine's own error text.
     */
    private String phaseText() {
        return switch (engine.phase) {
            case LOADING -> "Загрузка…";
            case IDLE -> "VPN выключен";
            case STARTING -> "Подключение…";
            case CHECKING -> "Проверка соединения…";
            case ONLINE -> "Защищено";
            case RETRY -> "Нет ответа через VPN";
            case OFFLINE -> "Нет сети";
            case STOPPING -> "Отключение…";
            case ERROR -> engine.error;
        };
    }

    void render() {
        // reduce is true only when the system animator duration scale is exactly 0. A missing
        // setting reads as 1, so motion stays on.
        boolean reduce = Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        earth.show(engine.phase, reduce);
        phase.setText(phaseText());
        // ONLINE is shown in mint, ERROR and OFFLINE in red, and every other phase in white.
        phase.setTextColor(engine.phase == Session.Phase.ONLINE ? Ui.MINT
                : engine.phase == Session.Phase.ERROR || engine.phase == Session.Phase.OFFLINE
                ? Ui.RED : Ui.WHITE);
        term.setText(engine.term());
        client.setText(engine.clientId());
        // A since of 0 means no running session, and the clock shows Session.clock(0). Otherwise
        // since must be in the elapsedRealtime base: since 10_000 with now 75_000 passes 65_000
        // ms.
        clock.setText(Session.clock(engine.since == 0L ? 0L
                : SystemClock.elapsedRealtime() - engine.since));
        // One reading feeds both the signal bars and the text, so the two cannot disagree within a
        // pass.
        int ms = engine.pollLatency(true);
        signal.show(ms);
        latency.setText(Ui.delay(ms));
        power.style(engine.up ? "Отключить" : "Подключить", engine.up, engine.up ? Ui.RED : Ui.MINT);
        // The action is disabled while the engine is busy. When not busy, a running tunnel can
        // always be turned off, but a stopped one can be started only if allowed() holds. For
        // example, up false with allowed false leaves it disabled.
        power.setEnabled(!engine.busy() && (engine.up || engine.allowed()));
        // A disabled action is drawn at 55% opacity.
        power.setAlpha(power.isEnabled() ? 1f : .55f);
    }
}
