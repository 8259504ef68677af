/*
 * MainActivity against the Hebcal stand-in: the screen, the city picker, the device location and
 * its failures, the candle minutes, the Rabbeinu Tam switch, the alert sound and the periodic
 * refresh that opening the app enqueues.
 */
package net.dorverix.shabbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
    @Rule public final HebcalService hebcal = new HebcalService();
    private MainActivity activity;

    /** Opens the app and waits for the refresh that the periodic work runs at once. */
    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> Prefs.getTimes(app).candleMillis > 0);
    }

    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void tapAndAwaitRefresh(String tag) throws Exception {
        view(tag).performClick();
        await(() -> !"מעדכן זמנים…".equals(text("message")));
    }

    private View view(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private String text(String tag) {
        return ((TextView) view(tag)).getText().toString();
    }

    private static String hour(long millis) {
        return DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Asia/Jerusalem")).format(Instant.ofEpochMilli(millis));
    }

    private void deviceHasFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(32.08);
        fix.setLongitude(34.78);
        fix.setAccuracy(120);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    @Test public void showsThePlaceholderThenStoredTimesAndSaysWhenARefreshFails() throws Exception {
        hebcal.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ירושלים", text("place_name"));
        assertNotNull(view("times_empty"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf((Activity) activity).getLastRequestedPermission().requestedPermissions[0]);

        long candles = System.currentTimeMillis() + 30 * HOUR;
        Prefs.setRabbeinuTam(app, true);
        Prefs.saveUpcoming(app, List.of(new ShabbatEntry(candles, candles + 25 * HOUR, candles + 26 * HOUR)));
        tapAndAwaitRefresh("refresh");
        assertEquals("העדכון נכשל. הזמנים השמורים נשארו כפי שהיו.", text("message"));
        assertEquals(hour(candles), text("candles_time"));
        assertEquals(hour(candles + 25 * HOUR), text("havdalah_time"));
        assertEquals(hour(candles + 26 * HOUR), text("rt_time"));
        assertEquals("נרות כבויים", view("candles").getContentDescription());
    }

    @Test public void openingTheAppRunsThePeriodicRefreshAtOnce() throws Exception {
        open();
        assertTrue(Prefs.getUpcoming(app).size() > 1);
    }

    @Test public void aCityChosenInThePickerIsSavedAndRefreshed() throws Exception {
        open();
        view("choose_city").performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        View root = picker.getWindow().getDecorView();
        TextView count = root.findViewWithTag("city_count");
        int israel = Places.israelCityCount();
        assertEquals(israel + " ערים בישראל · " + (Places.all().size() - israel) + " ערים בחו״ל", count.getText().toString());
        EditText search = root.findViewWithTag("city_search");
        search.setText("zzz");
        assertEquals("0 תוצאות", count.getText().toString());
        assertEquals(View.VISIBLE, root.findViewWithTag("city_empty").getVisibility());
        search.setText("Haifa");
        assertEquals("1 תוצאות", count.getText().toString());
        ListView results = root.findViewWithTag("city_results");
        results.performItemClick(null, 0, 0);
        assertFalse(picker.isShowing());
        await(() -> "הזמנים עודכנו.".equals(text("message")));
        assertEquals("חיפה", text("place_name"));
        assertEquals("il:4000", Prefs.getPlace(app).id);
        assertTrue(Prefs.getTimes(app).candleMillis > 0);
    }

    @Test public void myLocationSelectsTheFixAndShowsItsAccuracy() throws Exception {
        deviceHasFix();
        open();
        tapAndAwaitRefresh("my_location");
        assertTrue(Prefs.isCurrentLocation(app));
        assertEquals("המיקום שלי", text("place_name"));
        assertTrue(text("location_fix").endsWith("דיוק 120 מ׳"));
        assertTrue(Prefs.getTimes(app).candleMillis > 0);
    }

    @Test public void locationFailuresAreShownAndTheCityStays() throws Exception {
        open();
        view("my_location").performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf((Activity) activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("הרשאת המיקום לא ניתנה. אפשר לבחור עיר מהרשימה.", text("message"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        view("my_location").performClick();
        assertEquals("אין ספק מיקום משוער פעיל. הפעל מיקום בהגדרות או בחר עיר ידנית.", text("message"));

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        view("my_location").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("לא התקבל מיקום עדכני בתוך 20 שניות. נסה שוב או בחר עיר ידנית.", text("message"));
        assertFalse(Prefs.isCurrentLocation(app));
        assertEquals("ירושלים", text("place_name"));
    }

    @Test public void candleMinutesForMyLocationMoveCandleLighting() throws Exception {
        deviceHasFix();
        open();
        tapAndAwaitRefresh("my_location");
        assertTrue(((RadioButton) view("candle_minutes_40")).isChecked());
        long forty = Prefs.getTimes(app).candleMillis;
        tapAndAwaitRefresh("candle_minutes_18");
        assertEquals(18, Prefs.getDeviceCandleMinutes(app));
        assertTrue(((RadioButton) view("candle_minutes_18")).isChecked());
        assertEquals(22 * 60_000L, Prefs.getTimes(app).candleMillis - forty);
    }

    @Test public void theRabbeinuTamSwitchFetchesAndShowsItsTime() throws Exception {
        open();
        assertNull(view("rt_time"));
        tapAndAwaitRefresh("rabbeinu_tam");
        assertTrue(Prefs.isRabbeinuTam(app));
        ShabbatEntry shown = ShabbatWidgetProvider.stateAt(app, System.currentTimeMillis()).entry;
        assertTrue(shown.rabbeinuTamMillis > shown.havdalahMillis);
        assertEquals(hour(shown.rabbeinuTamMillis), text("rt_time"));
    }

    @Test public void theAlertSoundComesFromTheAlarmRingtonePicker() throws Exception {
        open();
        view("alert_sound").performClick();
        Intent picker = shadowOf((Activity) activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        shadowOf((Activity) activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), Prefs.getSoundUri(app));

        view("alert_sound").performClick();
        picker = shadowOf((Activity) activity).getNextStartedActivityForResult().intent;
        assertEquals(chosen, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowOf((Activity) activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertNull(Prefs.getSoundUri(app));
    }
}
