/*
 * Immutable description of a location used to build the service queries: coordinates, time-zone id
 * and candle-lighting minutes, plus an id and search aliases.
 */
package net.dorverix.shabbat;

public final class Place {
    public final String id;
    public final String name;
    public final double latitude;
    public final double longitude;
    public final String tzid;
    public final int candleMinutes;

    final String[] aliases;

    public Place(String name, double latitude, double longitude, String tzid, int candleMinutes) {
        // Custom places get the id "custom:" followed by the name, and no aliases.
        this("custom:" + name, name, latitude, longitude, tzid, candleMinutes);
    }

    public Place(String id, String name, double latitude, double longitude, String tzid,
                 int candleMinutes, String... aliases) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.tzid = tzid;
        this.candleMinutes = candleMinutes;
        // The array is cloned, so later changes to the caller's array do not reach this Place.
        this.aliases = aliases.clone();
    }

    /**
     * Decided only by the id prefix, not by the coordinates or the time zone.
     */
    public boolean isIsraelCity() { return id.startsWith("il:"); }

    @Override public String toString() { return name; }
}
