/*
 * Chooses which Shabbat entry the widget shows and whether its candles are lit at a given instant.
 * It draws on the stored upcoming list plus the single stored ShabbatTimes as a fallback.
 */
package net.dorverix.shabbat;

import java.util.List;

/** Derives the widget's candle state from stored entries. */
final class WidgetState {
    final ShabbatEntry entry;
    final boolean candlesLit;
    final long nextChangeMillis;

    private WidgetState(ShabbatEntry entry, boolean rabbeinuTam, long now) {
        this.entry = entry;
        candlesLit = entry != null && now >= entry.candleMillis;
        // For candle 1000, havdalah 2000 and Rabbeinu Tam 2500 with the setting on: at now 500 the
        // candles are unlit and the next change is 1000; at now 1500 they are lit and the next
        // change is 2500.
        nextChangeMillis = entry == null ? 0 : candlesLit ? end(entry, rabbeinuTam) : entry.candleMillis;
    }

    static WidgetState at(List<ShabbatEntry> all, ShabbatTimes fallback, boolean rabbeinuTam, long now) {
        ShabbatEntry upcoming = null;
        if (all != null) for (ShabbatEntry entry : all)
            if (valid(entry, rabbeinuTam, now) && (upcoming == null || entry.candleMillis < upcoming.candleMillis)) upcoming = entry;
        ShabbatEntry legacy = fallback == null ? null : new ShabbatEntry(fallback.candleMillis, fallback.havdalahMillis, fallback.rabbeinuTamMillis);
        // The fallback wins only if it is valid and strictly earlier; on a tie the list entry is
        // kept.
        ShabbatEntry display = valid(legacy, rabbeinuTam, now) && (upcoming == null || legacy.candleMillis < upcoming.candleMillis) ? legacy : upcoming;
        return new WidgetState(display, rabbeinuTam, now);
    }

    private static boolean valid(ShabbatEntry entry, boolean rabbeinuTam, long now) {
        // Entries stay valid until their effective end, so one whose candles are already lit stays
        // selected.
        return entry != null && entry.candleMillis > 0 && entry.havdalahMillis > entry.candleMillis && end(entry, rabbeinuTam) > now;
    }

    private static long end(ShabbatEntry entry, boolean rabbeinuTam) {
        return rabbeinuTam && entry.rabbeinuTamMillis > entry.havdalahMillis ? entry.rabbeinuTamMillis : entry.havdalahMillis;
    }
}
