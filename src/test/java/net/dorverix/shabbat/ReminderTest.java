/*
 * The reminders AlarmScheduler sets before candle lighting and before the end of Shabbat, and the
 * notification AlarmReceiver posts when one fires; stale and past alarms are dropped.
 */
package net.dorverix.shabbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Checks the reminder alarms that AlarmScheduler registers and the notification that AlarmReceiver
 * posts, using Robolectric's shadow alarm and notification managers. Each test builds its times as
 * minute offsets from the current clock. The first test schedules a Shabbat two hours away and
 * then fires the end reminder. The second drops a reminder that is already past, falls back to the
 * second time when the third is zero, and checks that a reschedule replaces the alarms and that
 * cancel clears them. The third calls the receiver directly with a key that matches, one that does
 * not, and none at all.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final long MINUTE = 60_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getScheduledAlarms lists what the scheduler registered, and fireAlarm delivers one of those
     * alarms as its broadcast.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Test public void remindsBeforeCandlesAndBeforeRabbeinuTamWithAHighPriorityNotification() {
        // Two hours ahead keeps both reminders in the future: the candle reminder comes 30 minutes
        // before, which is 90 minutes from now.
        long candles = System.currentTimeMillis() + 120 * MINUTE;
        Prefs.setRabbeinuTam(app, true);
        AlarmScheduler.schedule(app, new ShabbatTimes(candles, candles + 1500 * MINUTE, candles + 1540 * MINUTE));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        // The end reminder comes 15 minutes before the third time: 1540 - 15 = 1525 minutes after
        // candles, because Rabbeinu Tam is on.
        assertEquals(candles - 30 * MINUTE, set.get(0).getTriggerAtMs());
        assertEquals(candles + 1525 * MINUTE, set.get(1).getTriggerAtMs());

        alarms.fireAlarm(set.get(1));
        // The broadcast is handled on the main looper, so it has to be idled before any
        // notification exists.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("רבנו תם בעוד 15 דקות", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.PRIORITY_MAX, posted.priority);
        // On API 26 and later the channel's importance decides how a notification alerts, and the
        // priority field covers older platforms, so both are checked.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class).getNotificationChannel(posted.getChannelId()).getImportance());
    }

    @Test public void pastTimesAreSkippedAndTheEndFallsBackToHavdalah() {
        // The candle reminder would fall 20 minutes in the past, so only the end reminder should
        // be set.
        long candles = System.currentTimeMillis() + 10 * MINUTE;
        Prefs.setRabbeinuTam(app, true);
        AlarmScheduler.schedule(app, new ShabbatTimes(candles, candles + 1500 * MINUTE, 0));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        // With a third time of 0, the end reminder uses the second time: 1500 - 15 = 1485.
        assertEquals(candles + 1485 * MINUTE, set.get(0).getTriggerAtMs());
        // A new schedule replaces the old alarms, and cancel removes them.
        AlarmScheduler.schedule(app, new ShabbatTimes(candles + 60 * MINUTE, candles + 1500 * MINUTE, 0));
        // The candles are now 70 minutes ahead, so their reminder is 40 minutes away. A count of
        // two rather than three shows that the earlier alarm was replaced.
        assertEquals(2, alarms.getScheduledAlarms().size());
        AlarmScheduler.cancel(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void staleAlarmsPostNothingAndEachSoundHasItsOwnChannel() {
        // This key does not match the current settings, so the alarm counts as stale and posts
        // nothing.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("calculation_key", "manual|0|0|UTC|18|false"));
        assertTrue(notifications.getAllNotifications().isEmpty());

        new AlarmReceiver().onReceive(app, new Intent().putExtra("calculation_key", Prefs.calculationKey(app)));
        assertEquals("DORVERIX שבת", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        Prefs.setSoundUri(app, "content://media/internal/audio/media/7");
        // No key extra at all. The assertion below expects a channel carrying the newly chosen
        // sound.
        new AlarmReceiver().onReceive(app, new Intent());
        Set<String> sounds = new HashSet<>();
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            sounds.add(channel.getSound().toString());
        }
        // The distinct channel sounds must be exactly the default alarm tone and the chosen one.
        assertEquals(Set.of(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(),
                "content://media/internal/audio/media/7"), sounds);
    }
}
