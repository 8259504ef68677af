/*
 * Holds one week's candle-lighting, havdalah and Rabbeinu Tam times in milliseconds, as written
 * and read by Prefs.saveUpcoming and getUpcoming.
 */
package net.dorverix.shabbat;

/** One cached upcoming Shabbat. */
public final class ShabbatEntry {
    public final long candleMillis;
    public final long havdalahMillis;
    public final long rabbeinuTamMillis; // 0 when not computed

    public ShabbatEntry(long candleMillis, long havdalahMillis, long rabbeinuTamMillis) {
        this.candleMillis = candleMillis;
        this.havdalahMillis = havdalahMillis;
        this.rabbeinuTamMillis = rabbeinuTamMillis;
    }

}
