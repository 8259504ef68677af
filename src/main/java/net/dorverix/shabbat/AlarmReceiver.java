/*
 * Turns a scheduled alarm broadcast into a loud notification. Broadcasts whose calculation key no
 * longer matches the current one are dropped. For the rest, the alarm stream is raised to maximum
 * and a high-importance notification is posted on a channel tied to the chosen sound. The title,
 * body and key extras it reads are the ones AlarmScheduler attaches.
 */
package net.dorverix.shabbat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_PREFIX = "dorverix_shabbat_alarm_";

    @Override
    public void onReceive(Context context, Intent intent) {
        String alarmKey = intent.getStringExtra("calculation_key");
        // A broadcast with no key is let through. A key that differs from the current
        // Prefs.calculationKey marks the alarm as stale, so nothing is shown.
        if (alarmKey != null && !alarmKey.equals(Prefs.calculationKey(context))) return;
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        // Fallback text for broadcasts sent without extras, so title and body are never null
        // below.
        if (title == null) title = "DORVERIX שבת";
        if (body == null) body = "תזכורת שבת";

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // Forces the alarm stream to its maximum volume with no UI flags. Any exception is
            // swallowed so the notification is still posted.
            audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception ignored) {}

        String soundUri = Prefs.getSoundUri(context);
        Uri sound = soundUri == null
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                : Uri.parse(soundUri);
        // Each sound choice gets its own notification channel.
        String channelId = CHANNEL_PREFIX + Integer.toHexString(sound.toString().hashCode());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once a channel exists, its sound and vibration cannot be changed, which is why each
        // sound needs its own id. Creating an existing id again leaves those settings as they
        // were.
        NotificationChannel channel = new NotificationChannel(channelId,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("התראות מוקדמות לכניסת ויציאת שבת");
        channel.enableVibration(true);
        // Starts at once, then alternates vibrate and pause in milliseconds: 700 on, 300 off, 700
        // on, 300 off, 1000 on.
        channel.setVibrationPattern(new long[]{0, 700, 300, 700, 300, 1000});
        channel.setSound(sound, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        manager.createNotificationChannel(channel);

        Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ShabbatTheme.NAVY)
                .setSubText(context.getString(R.string.app_name))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .setSound(sound)
                .setVibrate(new long[]{0, 700, 300, 700, 300, 1000})
                .build();
        // The mask keeps the id non-negative. A time-based id makes each alarm a separate
        // notification rather than replacing the last one.
        manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), notification);
    }
}
