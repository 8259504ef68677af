/*
 * Builds and pushes the home-screen widget's RemoteViews from stored Shabbat times and keeps one
 * alarm armed for the next candle-state change. Every update path funnels into update: system
 * onUpdate, option changes, and updateAll called from other code. update computes a WidgetState
 * for the current time, renders one RemoteViews shared by all widget ids, then reschedules
 * WidgetTransitionReceiver with that state's next change. The work runs under the Prefs.class
 * lock, the same lock TimesRepository holds while writing, so a render never sees half-saved
 * times. Java monitors are reentrant, so calling updateAll from inside that lock is allowed.
 */
package net.dorverix.shabbat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Renders the home-screen widget: place, Shabbat times and a candles icon. */
public class ShabbatWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        update(context, manager, ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        // Size or option changes re-render only this widget, but update still reschedules the
        // shared transition alarm.
        update(context, manager, new int[]{id});
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget instance is removed, so no alarm keeps firing for a widget
        // that no longer exists.
        WidgetTransitionReceiver.cancel(context);
    }

    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        update(context, manager, manager.getAppWidgetIds(new ComponentName(context, ShabbatWidgetProvider.class)));
    }

    private static void update(Context context, AppWidgetManager manager, int[] ids) {
        synchronized (Prefs.class) {
            long now = System.currentTimeMillis();
            // With no widgets placed there is nothing to refresh, so any pending transition alarm
            // is dropped instead of being rearmed.
            if (ids.length == 0) {
                WidgetTransitionReceiver.cancel(context);
                return;
            }
            WidgetState state = stateAt(context, now);
            RemoteViews views = buildViews(context, state);
            for (int id : ids) manager.updateAppWidget(id, views);
            // Rearmed after every render; when no entry is shown nextChangeMillis is 0, which
            // schedule treats as past, so no alarm is left.
            WidgetTransitionReceiver.schedule(context, state.nextChangeMillis);
        }
    }

    static WidgetState stateAt(Context context, long now) {
        return WidgetState.at(Prefs.getUpcoming(context), Prefs.getTimes(context), Prefs.isRabbeinuTam(context), now);
    }

    static RemoteViews buildViews(Context context, WidgetState state) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shabbat);
        Place place = Prefs.getPlace(context);
        ZoneId zone = ZoneId.of(place.tzid);

        // A fixed label replaces the place name only while current-location mode is on and a
        // device location is stored; otherwise the stored place's name is shown.
        views.setTextViewText(R.id.widget_location,
                Prefs.isCurrentLocation(context) && Prefs.hasDeviceLocation(context) ? "מיקום שמור" : place.name);
        views.setImageViewResource(R.id.widget_candles, state.candlesLit ? R.drawable.ic_candles_lit : R.drawable.ic_candles_unlit);
        views.setContentDescription(R.id.widget_candles, state.candlesLit ? "נרות דולקים · שבת שלום" : "נרות כבויים");

        ShabbatEntry entry = state.entry;
        // With no usable entry, placeholders ask for a refresh and the Rabbeinu Tam line is
        // hidden.
        if (entry == null) {
            views.setTextViewText(R.id.widget_date, "יש לעדכן זמנים");
            views.setTextViewText(R.id.widget_times, "כניסה —\nיציאה —");
            views.setViewVisibility(R.id.widget_rt, android.view.View.GONE);
        } else {
            views.setTextViewText(R.id.widget_date, state.candlesLit ? "שבת שלום" : "השבת הקרובה");
            views.setTextViewText(R.id.widget_times, new SpannableStringBuilder()
                    .append(datedTime("כניסה", entry.candleMillis, zone)).append('\n')
                    .append(datedTime("יציאה", entry.havdalahMillis, zone)));
            // The extra line needs both the setting and a positive stored time, since 0 means none
            // was stored.
            if (Prefs.isRabbeinuTam(context) && entry.rabbeinuTamMillis > 0) {
                views.setViewVisibility(R.id.widget_rt, android.view.View.VISIBLE);
                views.setTextViewText(R.id.widget_rt, datedTime("רבנו תם", entry.rabbeinuTamMillis, zone));
            } else {
                views.setViewVisibility(R.id.widget_rt, android.view.View.GONE);
            }
        }

        // Tapping anywhere on the widget opens MainActivity, and FLAG_UPDATE_CURRENT reuses the
        // same PendingIntent across renders.
        PendingIntent open = PendingIntent.getActivity(context, 4100, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, open);
        return views;
    }

    static CharSequence datedTime(String label, long millis, ZoneId zone) {
        String value = DateTimeFormatter.ofPattern("HH:mm · dd/MM", Locale.ROOT)
                .withZone(zone).format(Instant.ofEpochMilli(millis));
        // The time is isolated as LTR so it reads correctly inside the Hebrew label.
        SpannableString span = new SpannableString(label + " \u2066" + value + "\u2069");
        // Everything from the first '·' to the end, which is the date and the closing isolate
        // mark, is drawn at 72% size so the hour stays full size. With the labels used here that
        // first '·' is the one from the format pattern.
        int smaller = span.toString().indexOf('·');
        span.setSpan(new RelativeSizeSpan(0.72f), smaller, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
