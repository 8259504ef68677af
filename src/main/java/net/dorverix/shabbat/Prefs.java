/*
 * Keeps the chosen place, the device location fix, the alert sound, the Rabbeinu Tam switch and
 * the cached Shabbat times in one private SharedPreferences file. Cached times carry a cache_key
 * that calculationKey builds from the place mode, coordinates, time zone, candle offset and
 * Rabbeinu Tam flag. getTimes and getUpcoming return zeros or an empty list whenever that stored
 * key differs from the current one. After a selection changes, invalidate or tagCache must run
 * before fresh times are saved, or cacheMatches keeps rejecting them. Writes use apply, so later
 * reads in the same process already see them.
 */
package net.dorverix.shabbat;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every preference that shapes a calculated time belongs to one
 * calculation identity. Changing that identity invalidates all derived
 * Shabbat times before callers can read them.
 */
public final class Prefs {

    private static final String FILE = "dorverix_shabbat";
    private static final String PLACE_INDEX = "place_index";
    private static final String RABBEINU_TAM_ENABLED = "rabbeinu_tam_enabled";
    private static final String SOUND_URI = "sound_uri";
    private static final String CANDLES = "candles";
    private static final String HAVDALAH = "havdalah";
    private static final String RABBEINU_TAM_TIME = "rabbeinu_tam_time";
    private static final String UPCOMING = "upcoming_shabbatot";

    private Prefs() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static int getPlaceIndex(Context c) {
        // The stored id takes precedence over the stored index, so a saved city still resolves
        // when the list order changes. A negative result from indexOfId counts as no match.
        int byId = Places.indexOfId(prefs(c).getString("place_id", null));
        if (byId >= 0) {
            return byId;
        }
        // The fallback clamps the stored index into the list. For example, a stored 12 with 10
        // places gives 9, and a negative value gives 0.
        return Math.max(0, Math.min(prefs(c).getInt(PLACE_INDEX, 0),
            Places.all().size() - 1));
    }

    public static Place getPlace(Context c) {
        // Device mode without a valid stored fix falls back to the manual city rather than
        // building a place from absent coordinates.
        if (isCurrentLocation(c) && hasDeviceLocation(c)) {
            return new Place("המיקום שלי", latitude(c), longitude(c),
                ZoneId.systemDefault().getId(), getDeviceCandleMinutes(c));
        }
        return getManualPlace(c);
    }

    public static Place getManualPlace(Context c) {
        return Places.all().get(getPlaceIndex(c));
    }

    public static boolean isCurrentLocation(Context c) {
        return prefs(c).getBoolean("current_location", false);
    }

    public static boolean hasDeviceLocation(Context c) {
        // Both keys must exist, because the readers below turn a missing key into NaN. The pair
        // must also pass LocationFix.validCoordinates.
        return prefs(c).contains("device_lat") && prefs(c).contains("device_lon")
            && LocationFix.validCoordinates(latitude(c), longitude(c));
    }

    private static double latitude(Context c) {
        // Doubles are kept as their raw long bits because SharedPreferences has no double type, so
        // the value round-trips exactly.
        return Double.longBitsToDouble(
            prefs(c).getLong("device_lat", Double.doubleToLongBits(Double.NaN)));
    }

    private static double longitude(Context c) {
        return Double.longBitsToDouble(
            prefs(c).getLong("device_lon", Double.doubleToLongBits(Double.NaN)));
    }

    public static long getLocationTime(Context c) {
        return prefs(c).getLong("device_time", 0L);
    }

    public static float getLocationAccuracy(Context c) {
        return prefs(c).getFloat("device_accuracy", 0f);
    }

    public static int getDeviceCandleMinutes(Context c) {
        // The default comes from the manual city. Any value other than 30 or 40, such as 20, is
        // reported as 18.
        int minutes = prefs(c).getInt("device_candles", getManualPlace(c).candleMinutes);
        return minutes == 30 || minutes == 40 ? minutes : 18;
    }

    static void selectManual(Context c, int index) {
        if (index < 0 || index >= Places.all().size()) {
            throw new IllegalArgumentException("Unknown city");
        }
        // Stores both the index and the id so getPlaceIndex can prefer the id. The device
        // coordinates are left in place and only the mode flag is cleared.
        prefs(c).edit()
            .putInt(PLACE_INDEX, index)
            .putString("place_id", Places.all().get(index).id)
            .putBoolean("current_location", false)
            .apply();
    }

    static void selectDevice(Context c, LocationFix fix, int candleMinutes) {
        // Validation comes before the edit, so rejected input writes nothing.
        if (!LocationFix.validCoordinates(fix.latitude, fix.longitude)) {
            throw new IllegalArgumentException("Invalid coordinates");
        }
        checkCandleMinutes(candleMinutes);
        prefs(c).edit()
            .putBoolean("current_location", true)
            .putLong("device_lat", Double.doubleToLongBits(fix.latitude))
            .putLong("device_lon", Double.doubleToLongBits(fix.longitude))
            .putLong("device_time", fix.timeMillis)
            .putFloat("device_accuracy", fix.accuracyMeters)
            .putInt("device_candles", candleMinutes)
            .apply();
    }

    static void setDeviceCandleMinutes(Context c, int minutes) {
        checkCandleMinutes(minutes);
        prefs(c).edit().putInt("device_candles", minutes).apply();
    }

    private static void checkCandleMinutes(int minutes) {
        // Only 18, 30 and 40 are accepted, the same values getDeviceCandleMinutes reports back.
        if (minutes != 18 && minutes != 30 && minutes != 40) {
            throw new IllegalArgumentException("Unsupported candle offset");
        }
    }

    static long revision(Context c) {
        // Only invalidate increments this value, and it reads as 0 when it was never set.
        return prefs(c).getLong("selection_revision", 0L);
    }

    static String calculationKey(Context c) {
        Place place = getPlace(c);
        // The mode is "device" only when getPlace actually used the fix, so device mode without a
        // fix produces the same key as the manual city. Example: manual, lat 32.5, lon 35.0, zone
        // Z, 18 minutes, Rabbeinu Tam off gives manual|32.5|35.0|Z|18|false.
        return (isCurrentLocation(c) && hasDeviceLocation(c) ? "device" : "manual")
            + "|" + place.latitude
            + "|" + place.longitude
            + "|" + place.tzid
            + "|" + place.candleMinutes
            + "|" + isRabbeinuTam(c);
    }

    static void invalidate(Context c) {
        // Clearing the cached times and stamping the new key happen in one edit, so no reader sees
        // old times under the new key. calculationKey and revision are read from the current
        // selection before this edit applies.
        prefs(c).edit()
            .remove(CANDLES)
            .remove(HAVDALAH)
            .remove(RABBEINU_TAM_TIME)
            .remove(UPCOMING)
            .putString("cache_key", calculationKey(c))
            .putLong("selection_revision", revision(c) + 1L)
            .apply();
    }

    static boolean cacheMatches(Context c) {
        String key = prefs(c).getString("cache_key", null);
        if (key == null) {
            // An untagged cache is only trusted for a manually chosen city.
            return !isCurrentLocation(c);
        }
        return key.equals(calculationKey(c));
    }

    static void migrateCacheIdentity(Context c) {
        // Stamps an untagged manual-mode cache with the current key so later checks compare keys.
        // An untagged device-mode cache is left untagged and stays rejected.
        if (!prefs(c).contains("cache_key") && !isCurrentLocation(c)) {
            tagCache(c);
        }
    }

    static void tagCache(Context c) {
        // Unlike invalidate, this keeps the cached times and the revision, declaring them valid
        // for the current selection.
        prefs(c).edit().putString("cache_key", calculationKey(c)).apply();
    }

    // Rabbeinu Tam — off by default.
    public static boolean isRabbeinuTam(Context c) {
        return prefs(c).getBoolean(RABBEINU_TAM_ENABLED, false);
    }

    public static void setRabbeinuTam(Context c, boolean on) {
        prefs(c).edit().putBoolean(RABBEINU_TAM_ENABLED, on).apply();
    }

    // Alert sound URI string, or null when none is set.
    public static String getSoundUri(Context c) {
        return prefs(c).getString(SOUND_URI, null);
    }

    public static void setSoundUri(Context c, String uri) {
        if (uri == null || uri.isEmpty()) {
            prefs(c).edit().remove(SOUND_URI).apply();
        } else {
            prefs(c).edit().putString(SOUND_URI, uri).apply();
        }
    }

    public static void saveTimes(Context c, ShabbatTimes t) {
        // Writes no cache_key, so these times count only while the key last stamped by invalidate
        // or tagCache still matches.
        prefs(c).edit()
            .putLong(CANDLES, t.candleMillis)
            .putLong(HAVDALAH, t.havdalahMillis)
            .putLong(RABBEINU_TAM_TIME, t.rabbeinuTamMillis)
            .apply();
    }

    public static ShabbatTimes getTimes(Context c) {
        // A mismatch returns all zeros. Missing entries under a matching key also read as 0.
        if (!cacheMatches(c)) {
            return new ShabbatTimes(0, 0, 0);
        }
        return new ShabbatTimes(
            prefs(c).getLong(CANDLES, 0),
            prefs(c).getLong(HAVDALAH, 0),
            prefs(c).getLong(RABBEINU_TAM_TIME, 0));
    }

    // Cache of the following weeks' times, stored as a JSON array.
    public static void saveUpcoming(Context c, List<ShabbatEntry> entries) {
        JSONArray arr = new JSONArray();
        for (ShabbatEntry e : entries) {
            // Each entry becomes an object with the short keys c, h and rt, which getUpcoming
            // reads back. An entry whose put throws is dropped and the rest are still saved.
            JSONObject o = new JSONObject();
            try {
                o.put("c", e.candleMillis);
                o.put("h", e.havdalahMillis);
                o.put("rt", e.rabbeinuTamMillis);
                arr.put(o);
            } catch (Exception ignored) {
            }
        }
        // The whole list replaces the previously stored value.
        prefs(c).edit().putString(UPCOMING, arr.toString()).apply();
    }

    public static List<ShabbatEntry> getUpcoming(Context c) {
        List<ShabbatEntry> out = new ArrayList<>();
        // A mismatched key returns the empty list without parsing anything.
        if (!cacheMatches(c)) {
            return out;
        }
        String json = prefs(c).getString(UPCOMING, "[]");
        try {
            // An unreadable string yields an empty list, but a failure partway through the array
            // keeps the entries already added. Absent fields read as 0.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new ShabbatEntry(o.optLong("c", 0),
                    o.optLong("h", 0), o.optLong("rt", 0)));
            }
        } catch (Exception ignored) {
            // corrupt cache — treat as empty
        }
        return out;
    }

}
