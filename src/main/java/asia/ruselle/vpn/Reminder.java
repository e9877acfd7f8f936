/*
 * Posts two notices: an expiry reminder, delivered by AlarmManager one day before access ends, and
 * an immediate notice when the VPN goes down. plan arms or clears the alarm from account info and
 * the notify preference. The alarm broadcasts back to this receiver, and onReceive rechecks the
 * preference before posting. disconnected builds its text in the language chosen in preferences.
 */
package asia.ruselle.vpn;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.Locale;

public final class Reminder extends BroadcastReceiver {
    /**
     * Holds the last time handed to the alarm, in memory only. Because of the -1 start, the first
     * call in a process always reaches AlarmManager, and later calls with an unchanged time return
     * early.
     */
    private static long scheduled = -1;

    // Schedules a reminder one day before access ends; 0 means no reminder.
    static void plan(Context context, Account.Info info) {
        var active = info != null && info.allowed()
                && context.getSharedPreferences("prefs", 0).getBoolean("notify", false);
        // until is treated as epoch seconds; 0 stands for no reminder.
        var time = active ? info.until : 0;
        if (scheduled == time) return;
        var alarm = context.getSystemService(AlarmManager.class);
        // Request code 8 with the same intent yields the same PendingIntent, so cancel clears any
        // earlier alarm before a new one is set.
        var item = PendingIntent.getBroadcast(context, 8,
                new Intent(context, Reminder.class),
                PendingIntent.FLAG_IMMUTABLE);
        alarm.cancel(item);
        // Example: until 1,000,000 gives (1,000,000 − 86,400) × 1000 = 913,600,000 ms. When time
        // is 0 or the moment has already passed, only the cancel takes effect, and scheduled is
        // still updated.
        var moment = (time - 86_400L) * 1000L;
        if (moment > System.currentTimeMillis())
            alarm.set(AlarmManager.RTC_WAKEUP, moment, item);
        scheduled = time;
    }

    static void disconnected(Context context, int reason) {
        var manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        // Defaults to Russian. The value system keeps the device locale, and any other value is
        // parsed as a language tag.
        var language = context.getSharedPreferences("prefs", 0)
                .getString("insideLanguage", "ru");
        var configuration = new Configuration(context.getResources().getConfiguration());
        if (!"system".equals(language))
            configuration.setLocale(Locale.forLanguageTag(language));
        var localized = context.createConfigurationContext(configuration);
        // A SecurityException from posting is swallowed, so no notice appears and the caller sees
        // no error.
        try {
            // Creating a channel that already exists only refreshes its name, so this is safe to
            // run on every call.
            manager.createNotificationChannel(new NotificationChannel(
                    "vpn_access", localized.getString(R.string.i_access),
                    NotificationManager.IMPORTANCE_DEFAULT));
            var item = PendingIntent.getActivity(context,
                    9, new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE);
            // Id 9 differs from the reminder's 8, so a new disconnect notice replaces only an
            // earlier disconnect notice.
            manager.notify(9, new Notification.Builder(context, "vpn_access")
                    .setSmallIcon(R.drawable.v_key)
                    .setContentTitle(localized.getString(reason))
                    .setContentText(localized.getString(R.string.i_vpn_off))
                    .setContentIntent(item)
                    .setAutoCancel(true)
                    .build());
        } catch (SecurityException ignored) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        var manager = context.getSystemService(NotificationManager.class);
        // The preference is checked again at delivery, so turning it off after scheduling makes
        // the broadcast do nothing.
        if (manager.areNotificationsEnabled()
                && context.getSharedPreferences("prefs", 0).getBoolean("notify", false)) {
            manager.createNotificationChannel(new NotificationChannel(
                    "access", "Срок доступа", NotificationManager.IMPORTANCE_DEFAULT));
            var item = PendingIntent.getActivity(context,
                    8, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            manager.notify(8, new Notification.Builder(context, "access")
                    .setSmallIcon(R.drawable.v_key)
                    .setContentTitle("Срок доступа скоро закончится")
                    .setContentText("Проверьте дату и продлите доступ в RUSELLE VPN.")
                    .setContentIntent(item)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
