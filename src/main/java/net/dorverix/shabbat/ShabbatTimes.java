/*
 * Immutable times for one Shabbat in epoch milliseconds. Prefs stores them and returns all zeros
 * when its cache does not match the current selection.
 */
package net.dorverix.shabbat;

/** Candle-lighting and havdalah times for a given Shabbat (epoch millis). */
public final class ShabbatTimes {
    public final long candleMillis;
    public final long havdalahMillis;
    // Rabbeinu Tam — 0 when not computed/enabled.
    public final long rabbeinuTamMillis;

    public ShabbatTimes(long candleMillis, long havdalahMillis, long rabbeinuTamMillis) {
        this.candleMillis = candleMillis;
        this.havdalahMillis = havdalahMillis;
        this.rabbeinuTamMillis = rabbeinuTamMillis;
    }

    // Convenience for callers that never need Rabbeinu Tam.
    public ShabbatTimes(long candleMillis, long havdalahMillis) {
        // Rabbeinu Tam is filled in as 0, the value meaning not computed.
        this(candleMillis, havdalahMillis, 0);
    }
}
