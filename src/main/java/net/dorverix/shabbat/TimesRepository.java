/*
 * Serializes every write to stored times under the Prefs.class lock and discards fetched results
 * that no longer match the settings they were computed for. A calculation key and a revision
 * counter read from Prefs act as generations. changeSettings and reconcile clear the cache, alarms
 * and widget when the key changes or the cache no longer matches. refresh snapshots both before
 * network I/O and compares them again before saving.
 */
package net.dorverix.shabbat;

import android.content.Context;

import java.util.List;

/** Single writer for stored Shabbat times and reminders, with generation checks. */
final class TimesRepository {
    /**
     * Seam for the two network calls refresh needs; HEBCAL delegates to HebcalClient, and
     * refresh(context, fetcher) accepts any other implementation.
     */
    interface Fetcher {
        ShabbatTimes times(Place place, boolean rabbeinuTam) throws Exception;
        List<ShabbatEntry> upcoming(Place place, boolean rabbeinuTam) throws Exception;
    }

    private static final Fetcher HEBCAL = new Fetcher() {
        @Override public ShabbatTimes times(Place place, boolean rabbeinuTam) throws Exception {
            return HebcalClient.fetch(place, rabbeinuTam);
        }

        @Override public List<ShabbatEntry> upcoming(Place place, boolean rabbeinuTam) throws Exception {
            return HebcalClient.fetchUpcoming(place, 60, rabbeinuTam);
        }
    };

    /** Runs a settings change and drops the cached times if the calculation key changed. */
    static void changeSettings(Context context, Runnable mutation) {
        synchronized (Prefs.class) {
            // Migration runs before the key is captured, so the before and after keys are compared
            // in the same form.
            Prefs.migrateCacheIdentity(context);
            String previous = Prefs.calculationKey(context);
            mutation.run();
            if (!previous.equals(Prefs.calculationKey(context))) {
                Prefs.invalidate(context); AlarmScheduler.cancel(context); ShabbatWidgetProvider.updateAll(context);
            }
        }
    }

    /** Fails closed when the cache identity or the device location is stale. */
    static void reconcile(Context context) {
        synchronized (Prefs.class) {
            // Current-location mode without a stored device location falls back to the manual
            // place at the stored index and always clears the cache.
            boolean staleLocation = Prefs.isCurrentLocation(context) && !Prefs.hasDeviceLocation(context);
            if (staleLocation) Prefs.selectManual(context, Prefs.getPlaceIndex(context));
            if (staleLocation || !Prefs.cacheMatches(context)) {
                Prefs.invalidate(context); AlarmScheduler.cancel(context); ShabbatWidgetProvider.updateAll(context);
            }
        }
    }

    static boolean refresh(Context context) throws Exception { return refresh(context, HEBCAL); }

    /** Returns false when a calendar setting or refresh generation changed during I/O. */
    static boolean refresh(Context context, Fetcher fetcher) throws Exception {
        Place place; boolean rabbeinuTam; String key; long revision;
        synchronized (Prefs.class) {
            reconcile(context);
            place = Prefs.getPlace(context); rabbeinuTam = Prefs.isRabbeinuTam(context);
            key = Prefs.calculationKey(context); revision = Prefs.revision(context);
        }
        // The lock is released during both fetches so network I/O does not block renders or
        // settings changes; a fetch exception propagates and leaves stored data untouched.
        ShabbatTimes times = fetcher.times(place, rabbeinuTam);
        List<ShabbatEntry> upcoming = fetcher.upcoming(place, rabbeinuTam);
        synchronized (Prefs.class) {
            // If the revision or key moved while fetching, the data belongs to older settings and
            // is dropped.
            if (revision != Prefs.revision(context) || !key.equals(Prefs.calculationKey(context))) return false;
            // Data is saved and tagged before alarms and the widget are updated, so updateAll
            // renders the new entries.
            Prefs.saveTimes(context, times); Prefs.saveUpcoming(context, upcoming); Prefs.tagCache(context);
            AlarmScheduler.schedule(context, times); ShabbatWidgetProvider.updateAll(context); return true;
        }
    }
}
