/*
 * Refreshing the times: TimesRepository.refresh through HebcalClient against the Hebcal stand-in,
 * with and without Rabbeinu Tam; results for changed settings dropped, failed fetches leaving the
 * stored data as it was, and RefreshWorker's success and retry.
 */
package net.dorverix.shabbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    private static final ZoneId JERUSALEM = ZoneId.of("Asia/Jerusalem");
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule public final HebcalService hebcal = new HebcalService();

    private static DayOfWeek day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(JERUSALEM).getDayOfWeek();
    }

    @Test public void refreshStoresTheWeeksTimesSetsRemindersAndUpdatesTheWidget() throws Exception {
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        int id = home.createWidget(ShabbatWidgetProvider.class, R.layout.widget_shabbat);
        assertTrue(TimesRepository.refresh(app));

        ShabbatTimes times = Prefs.getTimes(app);
        assertEquals(DayOfWeek.FRIDAY, day(times.candleMillis));
        assertEquals(DayOfWeek.SATURDAY, day(times.havdalahMillis));
        assertEquals(0, times.rabbeinuTamMillis);
        List<ShabbatEntry> weeks = Prefs.getUpcoming(app);
        assertTrue(weeks.size() >= 8);
        for (ShabbatEntry week : weeks) {
            assertEquals(DayOfWeek.FRIDAY, day(week.candleMillis));
            assertTrue(week.havdalahMillis - week.candleMillis > 24 * 3_600_000L);
        }
        List<Long> expected = new ArrayList<>();
        for (long at : new long[] {times.candleMillis - 1_800_000L, times.havdalahMillis - 900_000L}) {
            if (at > System.currentTimeMillis()) expected.add(at);
        }
        List<Long> set = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
                set.add(alarm.getTriggerAtMs());
            }
        }
        assertEquals(expected, set);
        assertFalse(((TextView) home.getViewFor(id).findViewById(R.id.widget_times)).getText().toString().contains("—"));
    }

    @Test public void rabbeinuTamIsFetchedAfterHavdalah() throws Exception {
        Prefs.setRabbeinuTam(app, true);
        assertTrue(TimesRepository.refresh(app));
        ShabbatTimes times = Prefs.getTimes(app);
        assertTrue(times.rabbeinuTamMillis > times.havdalahMillis);
        for (ShabbatEntry week : Prefs.getUpcoming(app)) assertTrue(week.rabbeinuTamMillis > week.havdalahMillis);
    }

    @Test public void resultsForChangedSettingsAreDroppedAndFailedFetchesKeepStoredData() throws Exception {
        TimesRepository.Fetcher changing = new TimesRepository.Fetcher() {
            @Override public ShabbatTimes times(Place place, boolean rabbeinuTam) throws Exception {
                TimesRepository.changeSettings(app, () -> Prefs.selectManual(app, Places.indexOfId("il:4000")));
                return HebcalClient.fetch(place, rabbeinuTam);
            }
            @Override public List<ShabbatEntry> upcoming(Place place, boolean rabbeinuTam) throws Exception {
                return HebcalClient.fetchUpcoming(place, 60, rabbeinuTam);
            }
        };
        assertFalse(TimesRepository.refresh(app, changing));
        assertEquals(0, Prefs.getTimes(app).candleMillis);
        assertTrue(Prefs.getUpcoming(app).isEmpty());

        assertTrue(TimesRepository.refresh(app));
        long stored = Prefs.getTimes(app).candleMillis;
        int weeks = Prefs.getUpcoming(app).size();
        // A bad request answers HTTP 400, and a server that is gone refuses the connection.
        assertThrows(IllegalStateException.class, () -> HebcalClient.fetch(new Place("nowhere", 95, 0, "UTC", 18), false));
        hebcal.stop();
        assertThrows(Exception.class, () -> TimesRepository.refresh(app));
        assertEquals(stored, Prefs.getTimes(app).candleMillis);
        assertEquals(weeks, Prefs.getUpcoming(app).size());
    }

    @Test public void refreshWorkerSucceedsAndAsksForRetryWhenTheFetchFails() {
        assertSame(Worker.Result.success(), new RefreshWorker(app, new WorkerParameters()).doWork());
        assertTrue(Prefs.getTimes(app).candleMillis > 0);
        hebcal.stop();
        assertSame(Worker.Result.retry(), new RefreshWorker(app, new WorkerParameters()).doWork());
    }
}
