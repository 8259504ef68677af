/*
 * Holds one immutable position reading and decides whether it can be used. The checks are:
 * coordinates in range, a time that is set, a finite positive accuracy no worse than 5 km, and an
 * age of at most ten minutes.
 */
package net.dorverix.shabbat;

/** A coordinate with accuracy and time. Fields are public and final. */
public final class LocationFix {
    static final float MAX_ACCURACY_METERS = 5_000f;
    static final long MAX_AGE_MILLIS = 10L * 60L * 1000L;

    public final double latitude;
    public final double longitude;
    public final float accuracyMeters;
    public final long timeMillis;

    public LocationFix(double latitude, double longitude, float accuracyMeters, long timeMillis) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracyMeters = accuracyMeters;
        this.timeMillis = timeMillis;
    }

    /**
     * Bounds are inclusive, so the poles and ±180° longitude pass.
     */
    static boolean validCoordinates(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90d && latitude <= 90d
                && longitude >= -180d && longitude <= 180d;
    }

    /**
     * The caller supplies the age. A negative age, where the fix time is ahead of the caller's
     * clock, fails. An age of 600000 ms passes and 600001 ms fails.
     */
    boolean isUsable(long ageMillis) {
        if (!validCoordinates(latitude, longitude) || timeMillis <= 0L
                || !Float.isFinite(accuracyMeters) || accuracyMeters <= 0f
                || accuracyMeters > MAX_ACCURACY_METERS) {
            return false;
        }
        return ageMillis >= 0L && ageMillis <= MAX_AGE_MILLIS;
    }
}
