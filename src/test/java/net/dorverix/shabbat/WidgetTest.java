/*
 * The home-screen widget rendered from stored times, its tap, resize and removal, and the alarm
 * that flips it at candle lighting; then the rules that pick the entry it shows.
 */
package net.dorverix.shabbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Drives ShabbatWidgetProvider through Robolectric's ShadowAppWidgetManager, which turns the
 * widget's RemoteViews into a real view tree that can be read by id. The first two tests store
 * upcoming entries and check the rendered text, the tap and the flip alarm in the shadow
 * AlarmManager. The flip alarm fires at candle lighting and then re-arms for the end. The third
 * test calls WidgetState.at directly with small fixed millisecond values to check which entry is
 * shown, whether the candles count as lit, and when the next change falls.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Wraps the formatted time in U+2066 and U+2069, the Unicode left-to-right isolate marks, so
     * the digits keep their order inside Hebrew text. Times are formatted in the Jerusalem zone,
     * matching the place the widget shows before anything is chosen.
     */
    private static String dated(String label, long millis) {
        return label + " \u2066" + DateTimeFormatter.ofPattern("HH:mm · dd/MM")
                .withZone(ZoneId.of("Asia/Jerusalem")).format(Instant.ofEpochMilli(millis)) + "\u2069";
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test public void rendersStoredTimesOpensTheAppReRendersOnResizeAndCancelsWhenRemoved() {
        // With nothing stored, the widget shows that place and a prompt to update, and it hides
        // the Rabbeinu Tam row.
        int id = home.createWidget(ShabbatWidgetProvider.class, R.layout.widget_shabbat);
        View widget = home.getViewFor(id);
        assertEquals("ירושלים", text(widget, R.id.widget_location));
        assertEquals("יש לעדכן זמנים", text(widget, R.id.widget_date));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_rt).getVisibility());

        long candles = System.currentTimeMillis() + 30 * HOUR;
        Prefs.setRabbeinuTam(app, true);
        Prefs.saveUpcoming(app, List.of(new ShabbatEntry(candles, candles + 25 * HOUR, candles + 26 * HOUR)));
        // An empty options bundle still re-renders the widget, as a resize would. The view is
        // fetched again because the render produces a new tree.
        new ShabbatWidgetProvider().onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, new Bundle());
        widget = home.getViewFor(id);
        assertEquals("השבת הקרובה", text(widget, R.id.widget_date));
        assertEquals(dated("כניסה", candles) + "\n" + dated("יציאה", candles + 25 * HOUR), text(widget, R.id.widget_times));
        // The third time shows up on its own row only because Rabbeinu Tam is on.
        assertEquals(dated("רבנו תם", candles + 26 * HOUR), text(widget, R.id.widget_rt));
        assertEquals("נרות כבויים", widget.findViewById(R.id.widget_candles).getContentDescription());
        // The next alarm is the flip at candle lighting.
        assertEquals(candles, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        widget.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Removing the last widget cancels the flip alarm.
        new ShabbatWidgetProvider().onDisabled(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void transitionAlarmLightsTheCandlesAndArmsTheEnd() throws Exception {
        // Candles 2.5 seconds ahead: the first render still shows them unlit, and the wait before
        // firing stays short.
        long candles = System.currentTimeMillis() + 2500;
        Prefs.saveUpcoming(app, List.of(new ShabbatEntry(candles, candles + 25 * HOUR, 0)));
        int id = home.createWidget(ShabbatWidgetProvider.class, R.layout.widget_shabbat);
        assertEquals("נרות כבויים", home.getViewFor(id).findViewById(R.id.widget_candles).getContentDescription());
        ShadowAlarmManager.ScheduledAlarm flip = alarms.peekNextScheduledAlarm();
        assertEquals(candles, flip.getTriggerAtMs());

        // Sleeps until 50 ms past candle lighting, so the state computed when the alarm fires sees
        // the candles as lit.
        Thread.sleep(Math.max(0, candles - System.currentTimeMillis() + 50));
        alarms.fireAlarm(flip);
        shadowOf(Looper.getMainLooper()).idle();
        View widget = home.getViewFor(id);
        assertEquals("שבת שלום", text(widget, R.id.widget_date));
        ImageView lit = widget.findViewById(R.id.widget_candles);
        assertEquals("נרות דולקים · שבת שלום", lit.getContentDescription());
        assertEquals(R.drawable.ic_candles_lit, shadowOf(lit.getDrawable()).getCreatedFromResId());
        // With no third time, the next flip is the end, 25 hours after candles.
        assertEquals(candles + 25 * HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void stateKeepsTheEarliestValidEntryUntilItsEffectiveEnd() {
        ShabbatEntry week = new ShabbatEntry(1000, 2000, 2500);
        ShabbatEntry next = new ShabbatEntry(9000, 10000, 0);
        // This entry ends before it begins, so it is never chosen.
        ShabbatEntry broken = new ShabbatEntry(500, 400, 0);
        // Lit after candle lighting, and with Rabbeinu Tam on it stays until 2500.
        WidgetState lit = WidgetState.at(List.of(next, broken, week), null, true, 2200);
        // At 2200 the entry "week" is picked over "next" regardless of list order, because with
        // Rabbeinu Tam on its effective end is 2500, later than 2200.
        assertSame(week, lit.entry);
        assertTrue(lit.candlesLit);
        assertEquals(2500, lit.nextChangeMillis);
        // With Rabbeinu Tam off, "week" ended at 2000, so at 2200 "next" is shown instead.
        assertSame(next, WidgetState.at(List.of(next, week), null, false, 2200).entry);
        // Before candle lighting, the next change is the candle lighting time itself, 1000.
        assertEquals(1000, WidgetState.at(List.of(week), null, false, 500).nextChangeMillis);
        // The single stored times win only when strictly earlier; a tie keeps the list entry.
        assertEquals(800, WidgetState.at(List.of(week), new ShabbatTimes(800, 1900), false, 500).entry.candleMillis);
        assertSame(week, WidgetState.at(List.of(week), new ShabbatTimes(1000, 1900), false, 500).entry);
        // Only an invalid entry and zero times are available, so there is no entry and
        // nextChangeMillis is 0.
        WidgetState none = WidgetState.at(List.of(broken), new ShabbatTimes(0, 0), false, 0);
        assertNull(none.entry);
        assertEquals(0, none.nextChangeMillis);
    }
}
