/*
 * Delivers one coarse position fix to a LocationRequestController callback. request first reports
 * the freshest usable cached fix from the network or fused providers. Otherwise it registers a
 * listener on each provider and arms a 20-second timeout. Whichever comes first — a usable update,
 * a provider being disabled, or the timeout — calls cancel and reports once. The listener and
 * timeout are shared fields cleared by cancel, so a new request or an outside cancel silences the
 * previous one.
 */
package net.dorverix.shabbat;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/** Location source using the network and fused providers; cancellable and time-bounded. */
final class DeviceLocationSource implements LocationRequestController.Source {
    private final LocationManager manager;
    /**
     * Bound to the main looper, the same looper the listener uses, so timeout and updates never
     * run concurrently.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationListener listener;
    private Runnable timeout;

    DeviceLocationSource(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void request(final LocationRequestController.Callback callback) {
        // Drops any earlier listener and timeout so only one request is active.
        cancel();
        if (manager == null) {
            callback.failure("שירות המיקום אינו זמין במכשיר.");
            return;
        }
        try {
            List<String> providers = new ArrayList<>();
            for (String provider : manager.getProviders(true)) {
                // Only these two providers are kept; GPS is never used, even when it is enabled.
                if (LocationManager.NETWORK_PROVIDER.equals(provider) || "fused".equals(provider)) {
                    providers.add(provider);
                }
            }
            if (providers.isEmpty()) {
                callback.failure("אין ספק מיקום משוער פעיל. הפעל מיקום בהגדרות או בחר עיר ידנית.");
                return;
            }
            Location best = null;
            for (String provider : providers) {
                Location last = manager.getLastKnownLocation(provider);
                // Compares elapsed-realtime stamps, which are monotonic, to keep the most recent
                // usable cached fix.
                if (usable(last) && (best == null || last.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) best = last;
            }
            if (best != null) {
                callback.success(toFix(best));
                return;
            }
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    // Unusable updates are ignored, and the listener keeps waiting until the
                    // timeout.
                    if (usable(location)) {
                        cancel();
                        callback.success(toFix(location));
                    }
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {
                    cancel(); callback.failure("שירות המיקום כובה. אפשר לנסות שוב או לבחור עיר ידנית.");
                }
            };
            for (String provider : providers) {
                // A minimum time and distance of 0 ask for updates as often as possible; the first
                // usable one ends the request.
                manager.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper());
            }
            timeout = () -> { cancel(); callback.failure("לא התקבל מיקום עדכני בתוך 20 שניות. נסה שוב או בחר עיר ידנית."); };
            handler.postDelayed(timeout, 20_000L);
        } catch (SecurityException denied) {
            cancel();
            callback.failure("הרשאת המיקום אינה זמינה. אפשר לבחור עיר ידנית.");
        } catch (IllegalArgumentException notAvailable) {
            cancel();
            callback.failure("שירות המיקום אינו זמין. אפשר לבחור עיר ידנית.");
        }
    }

    static boolean usable(Location location) {
        if (location == null || !location.hasAccuracy()) return false;
        // Nanoseconds become milliseconds. For example, a fix taken 90 s ago gives 90,000 ms,
        // which is passed to LocationFix.isUsable.
        long ageMillis = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
        // A zero elapsed stamp is rejected because the age computed from it would be the whole
        // uptime.
        return location.getElapsedRealtimeNanos() > 0 && toFix(location).isUsable(ageMillis);
    }

    private static LocationFix toFix(Location location) {
        // Passes wall-clock getTime, not the elapsed-realtime stamp used for the age check.
        return new LocationFix(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
    }

    /**
     * Can be called repeatedly: fields are nulled, so later calls do nothing. A SecurityException
     * from removeUpdates is ignored because the listener reference is dropped anyway.
     */
    @Override public void cancel() {
        if (timeout != null) handler.removeCallbacks(timeout);
        timeout = null;
        if (listener != null && manager != null) {
            try { manager.removeUpdates(listener); } catch (SecurityException ignored) {}
        }
        listener = null;
    }
}
