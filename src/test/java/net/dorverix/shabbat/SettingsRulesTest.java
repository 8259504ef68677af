/*
 * The rules that refreshes and settings changes rest on in Prefs and TimesRepository: which
 * changes clear the stored times, alarms and widget, the fallback to the city when no fix is
 * stored, and how stored selections resolve or are rejected.
 */
package net.dorverix.shabbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Checks Prefs and TimesRepository against the preferences file the app itself uses, writing raw
 * keys into it to reach states that the setters refuse. storeTimes seeds the stored times, the
 * upcoming list and both reminder alarms, so a test can see afterwards whether a change wiped
 * them. changeSettings runs a block of preference writes, and the calculation-dependent data is
 * cleared only when those writes change the calculation. reconcile handles my-location mode when
 * no fix is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Writing keys straight into this file plants stale, conflicting or malformed values.
     */
    private final SharedPreferences stored = app.getSharedPreferences("dorverix_shabbat", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private void storeTimes() {
        // Thirty hours ahead, with the end 25 hours later, keeps both reminders in the future, so
        // schedule registers two alarms.
        long candles = System.currentTimeMillis() + 30 * HOUR;
        ShabbatTimes times = new ShabbatTimes(candles, candles + 25 * HOUR);
        Prefs.saveTimes(app, times);
        Prefs.saveUpcoming(app, List.of(new ShabbatEntry(candles, candles + 25 * HOUR, 0)));
        AlarmScheduler.schedule(app, times);
    }

    @Test public void onlyChangesToTheCalculationClearTimesAndAlarms() {
        storeTimes();
        // The sound, and the device offset while a city is chosen, leave the calculation as it is.
        TimesRepository.changeSettings(app, () -> {
            Prefs.setSoundUri(app, "content://media/internal/audio/media/7");
            // The device candle offset only feeds the calculation in my-location mode, so with a
            // city selected it changes nothing.
            Prefs.setDeviceCandleMinutes(app, 30);
        });
        assertTrue(Prefs.getTimes(app).candleMillis > 0);
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Rabbeinu Tam changes which end time applies, so the times, the upcoming list and the
        // alarms are all cleared.
        TimesRepository.changeSettings(app, () -> Prefs.setRabbeinuTam(app, true));
        assertEquals(0, Prefs.getTimes(app).candleMillis);
        assertTrue(Prefs.getUpcoming(app).isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void withoutAStoredFixReconcileFallsBackToTheCityAndClearsTheTimes() {
        Prefs.selectManual(app, Places.indexOfId("il:4000"));
        storeTimes();
        // The my-location flag is set directly with no fix stored, a state that selectDevice would
        // not leave behind.
        stored.edit().putBoolean("current_location", true).commit();
        // An untagged cache is not trusted in my-location mode.
        assertEquals(0, Prefs.getTimes(app).candleMillis);
        // With no fix, reconcile returns to the previously chosen city and keeps the cleared times
        // and the cancelled alarms.
        TimesRepository.reconcile(app);
        assertFalse(Prefs.isCurrentLocation(app));
        assertEquals("חיפה", Prefs.getPlace(app).name);
        assertEquals(0, Prefs.getTimes(app).candleMillis);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void storedSelectionsResolveAndBadValuesAreRejected() {
        // The id wins over a conflicting index of 0.
        stored.edit().putString("place_id", "il:4000").putInt("place_index", 0).commit();
        assertEquals("חיפה", Prefs.getPlace(app).name);
        stored.edit().putString("place_id", "gone").putInt("place_index", 999).commit();
        // An unknown id together with an out-of-range index resolves to the last place.
        assertEquals(Places.all().size() - 1, Prefs.getPlaceIndex(app));
        stored.edit().putInt("device_candles", 20).commit();
        // A stored 20 is out of range and reads back as 18.
        assertEquals(18, Prefs.getDeviceCandleMinutes(app));

        // Latitude 91 is outside ±90, and on the next line a candle offset of 25 is refused even
        // with valid coordinates.
        assertThrows(IllegalArgumentException.class, () -> Prefs.selectDevice(app, new LocationFix(91, 0, 10, 1), 18));
        assertThrows(IllegalArgumentException.class, () -> Prefs.selectDevice(app, new LocationFix(32, 35, 10, 1), 25));
        // The refused selections leave my-location mode off.
        assertFalse(Prefs.isCurrentLocation(app));
        // An index equal to the size is one past the end.
        assertThrows(IllegalArgumentException.class, () -> Prefs.selectManual(app, Places.all().size()));

        stored.edit().putString("upcoming_shabbatot", "[{\"c\":1,\"h\":2}, not json").commit();
        // Malformed JSON reads back as an empty list instead of throwing.
        assertTrue(Prefs.getUpcoming(app).isEmpty());
    }
}
