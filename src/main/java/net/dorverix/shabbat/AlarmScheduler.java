/*
 * Schedules the two alarm broadcasts for a Shabbat: one before candle lighting and one before the
 * end time. Fixed request codes let later calls replace or cancel them. schedule always cancels
 * first. Each alarm carries the current calculation key so AlarmReceiver can ignore it if the key
 * has changed by then.
 */
package net.dorverix.shabbat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class AlarmScheduler {
    private AlarmScheduler() {}

    public static void cancel(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // These request codes must match the ones used in schedule. With FLAG_NO_CREATE,
        // getBroadcast returns null when no matching PendingIntent exists, so only live alarms are
        // cancelled. Extras play no part in PendingIntent matching, so a bare intent finds them.
        int[] ids = {1001, 1002};
        for (int id : ids) {
            PendingIntent intent = PendingIntent.getBroadcast(context, id,
                    new Intent(context, AlarmReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (intent != null) {
                manager.cancel(intent);
                intent.cancel();
            }
        }
    }

    public static void schedule(Context context, ShabbatTimes times) {
        cancel(context);
        // Pre-Shabbat alert is 30 minutes before candle lighting.
        scheduleOne(context, 1001, times.candleMillis - 30L * 60000,
                "שבת נכנסת בעוד 30 דקות",
                "התראה מוקדמת לפני כניסת שבת");
        // Falls back to havdalah when the preference is off or rabbeinuTamMillis is zero or
        // negative.
        boolean rabbeinu = Prefs.isRabbeinuTam(context) && times.rabbeinuTamMillis > 0;
        // End-of-Shabbat alert is 15 minutes before havdalah or Rabbeinu Tam.
        scheduleOne(context, 1002, (rabbeinu ? times.rabbeinuTamMillis : times.havdalahMillis) - 15L * 60000,
                rabbeinu ? "רבנו תם בעוד 15 דקות" : "צאת שבת בעוד 15 דקות",
                rabbeinu ? "התראה מוקדמת לפני זמן רבנו תם" : "התראה מוקדמת לפני צאת שבת");
    }

    private static void scheduleOne(Context context, int requestCode, long triggerAt, String title, String body) {
        // Past trigger times are skipped. For example, calling schedule 10 minutes before candle
        // lighting sets only the end alarm.
        if (triggerAt <= System.currentTimeMillis()) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, AlarmReceiver.class)
                        .putExtra("calculation_key", Prefs.calculationKey(context))
                        .putExtra("title", title)
                        .putExtra("body", body),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android 12 and later without exact-alarm permission, an inexact alarm that may fire
        // late is used. The catch below covers the permission being refused at call time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
            return;
        }
        try {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        } catch (SecurityException ignored) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        }
    }
}
