/*
 * Fires the widget refresh at the moment the candle state next flips, using one AlarmManager alarm
 * identified by a fixed request code and an explicit intent. schedule and cancel must build the
 * same PendingIntent so cancel can find it.
 */
package net.dorverix.shabbat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Refreshes the widget when its candle state is next due to change, without requiring the app
 * to be open.
 */
public final class WidgetTransitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { ShabbatWidgetProvider.updateAll(context); }

    static void schedule(Context context, long triggerMillis) {
        // Cancelling first keeps at most one pending alarm, and a trigger at or before now leaves
        // none.
        cancel(context);
        if (triggerMillis <= System.currentTimeMillis()) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(context, 4101,
                new Intent(context, WidgetTransitionReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On API 31 and later without exact-alarm permission, an inexact alarm is set instead, so
        // the refresh may come late; the catch covers a denial raised by the exact call itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending);
        } else {
            try { manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending); }
            catch (SecurityException denied) { manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pending); }
        }
    }

    static void cancel(Context context) {
        PendingIntent pending = PendingIntent.getBroadcast(context, 4101,
                new Intent(context, WidgetTransitionReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
    }
}
