/*
 * Fetches Shabbat candle-lighting and havdalah times from the Hebcal web service for a Place and
 * returns them as epoch milliseconds. fetch uses the weekly endpoint and takes the first candles
 * and havdalah items. fetchUpcoming uses the calendar endpoint over a date range and groups its
 * items into one entry per Shabbat, keyed by the Saturday date. When Rabbeinu Tam times are
 * wanted, each path makes a second request with the 72-minute setting and merges only its havdalah
 * time. All network calls block the calling thread for up to the connect and read timeouts.
 */
package net.dorverix.shabbat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HebcalClient {
    private HebcalClient() {}

    /**
     * A zero candles or havdalah value means that item was absent, which is an error. A zero
     * Rabbeinu Tam value is returned as it is, both when it was not requested and when the second
     * response had no havdalah item.
     */
    public static ShabbatTimes fetch(Place place, boolean includeRabbeinuTam) throws Exception {
        JSONObject regular = readJson(buildWeeklyUrl(place, false));
        long candles = extractFirst(regular, "candles");
        long havdalah = extractFirst(regular, "havdalah");
        if (candles == 0L || havdalah == 0L) throw new IllegalStateException("Hebcal response missing Shabbat times");

        long rt = 0L;
        if (includeRabbeinuTam) {
            JSONObject rabbeinuTam = readJson(buildWeeklyUrl(place, true));
            rt = extractFirst(rabbeinuTam, "havdalah");
        }
        return new ShabbatTimes(candles, havdalah, rt);
    }

    public static List<ShabbatEntry> fetchUpcoming(Place place, int daysAhead, boolean includeRabbeinuTam) throws Exception {
        ZoneId zone = ZoneId.of(place.tzid);
        // The range starts one day back so yesterday's Friday candle item is still fetched while
        // Shabbat is in progress. It looks at least 14 days ahead, so a daysAhead of 7 still
        // fetches 14 days.
        LocalDate start = LocalDate.now(zone).minusDays(1);
        LocalDate end = LocalDate.now(zone).plusDays(Math.max(14, daysAhead));

        JSONObject regular = readJson(buildRangeUrl(place, start, end, false));
        // TreeMap keeps the Saturdays in ascending order, so the returned list is chronological.
        Map<LocalDate, MutableEntry> byDate = new TreeMap<>();
        fillRegularRange(regular, byDate);

        if (includeRabbeinuTam) {
            JSONObject rabbeinuTam = readJson(buildRangeUrl(place, start, end, true));
            fillRabbeinuRange(rabbeinuTam, byDate);
        }

        List<ShabbatEntry> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (MutableEntry e : byDate.values()) {
            // Keeps entries that have a candle time and whose havdalah is either unknown or at
            // most six hours past, so a havdalah at 20:00 stays listed until 02:00. A Saturday
            // with only havdalah items, because its Friday fell before the range start, is
            // dropped.
            if (e.candleMillis > 0 && (e.havdalahMillis <= 0 || e.havdalahMillis >= now - 6L * 60L * 60L * 1000L)) {
                out.add(new ShabbatEntry(e.candleMillis, e.havdalahMillis, e.rabbeinuTamMillis));
            }
        }
        return out;
    }

    static String buildWeeklyUrl(Place p, boolean rabbeinuTam) throws Exception {
        String tzid = URLEncoder.encode(p.tzid, StandardCharsets.UTF_8.name());
        // m=72 asks for havdalah 72 minutes after sundown, and the result is used as the Rabbeinu
        // Tam time. M=on asks for the default havdalah.
        String m = rabbeinuTam ? "&m=72" : "&M=on";
        // Locale.US keeps a period as the decimal separator in the coordinates. The b parameter
        // carries the place's candle-lighting minutes.
        return String.format(Locale.US,
                "%s/shabbat?cfg=json&leyning=off&b=%d&latitude=%.6f&longitude=%.6f&tzid=%s%s",
                baseUrl(), p.candleMinutes, p.latitude, p.longitude, tzid, m);
    }

    static String buildRangeUrl(Place p, LocalDate start, LocalDate end, boolean rabbeinuTam) throws Exception {
        String tzid = URLEncoder.encode(p.tzid, StandardCharsets.UTF_8.name());
        String m = rabbeinuTam ? "&m=72" : "&M=on";
        // Only the Asia/Jerusalem zone selects the Israel schedule (i=on). Every other zone gets
        // i=off.
        String i = "Asia/Jerusalem".equals(p.tzid) ? "&i=on" : "&i=off";
        // LocalDate prints as yyyy-MM-dd for start and end. c=on requests candle-lighting items.
        return String.format(Locale.US,
                "%s/hebcal?v=1&cfg=json&c=on&b=%d&start=%s&end=%s&latitude=%.6f&longitude=%.6f&tzid=%s%s%s",
                baseUrl(), p.candleMinutes, start, end, p.latitude, p.longitude, tzid, m, i);
    }

    /** The service's address: the system property hebcal.base.url, else the real service. */
    static String baseUrl() {
        return System.getProperty("hebcal.base.url", "https://www.hebcal.com");
    }

    private static JSONObject readJson(String urlText) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "DORVERIX-Shabbat-Android/1.4.0");
        conn.setRequestProperty("Accept", "application/json");

        int code = conn.getResponseCode();
        // Any non-2xx status releases the connection and throws before the body is read.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IllegalStateException("Hebcal HTTP " + code);
        }

        StringBuilder sb = new StringBuilder();
        // Lines are joined without separators, which leaves the JSON intact because newlines there
        // are only whitespace.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        } finally {
            conn.disconnect();
        }
        return new JSONObject(sb.toString());
    }

    /**
     * OffsetDateTime.parse needs a full timestamp with an offset, so a date-only value in a
     * matching item would throw here.
     */
    private static long extractFirst(JSONObject root, String category) throws Exception {
        JSONArray items = root.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (category.equals(item.optString("category", ""))) {
                String date = item.optString("date", "");
                if (!date.isEmpty()) return OffsetDateTime.parse(date).toInstant().toEpochMilli();
            }
        }
        return 0L;
    }

    private static void fillRegularRange(JSONObject root, Map<LocalDate, MutableEntry> byDate) throws Exception {
        JSONArray items = root.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String category = item.optString("category", "");
            String date = item.optString("date", "");
            // Skips date-only values (yyyy-MM-dd, ten characters), which OffsetDateTime cannot
            // parse. Timed values are always longer.
            if (date.length() < 11) continue;
            OffsetDateTime dt = OffsetDateTime.parse(date);
            // The day and weekday come from the offset the service returned, which is the place's
            // local time.
            LocalDate d = dt.toLocalDate();
            long ms = dt.toInstant().toEpochMilli();
            if ("candles".equals(category) && dt.getDayOfWeek() == DayOfWeek.FRIDAY) {
                // Friday candles are filed under the next day so they share a key with that
                // Saturday's havdalah. Candle items on other weekdays and havdalah items on other
                // days are ignored.
                byDate.computeIfAbsent(d.plusDays(1), x -> new MutableEntry()).candleMillis = ms;
            } else if ("havdalah".equals(category) && dt.getDayOfWeek() == DayOfWeek.SATURDAY) {
                byDate.computeIfAbsent(d, x -> new MutableEntry()).havdalahMillis = ms;
            }
        }
    }

    private static void fillRabbeinuRange(JSONObject root, Map<LocalDate, MutableEntry> byDate) throws Exception {
        JSONArray items = root.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!"havdalah".equals(item.optString("category", ""))) continue;
            String date = item.optString("date", "");
            if (date.length() < 11) continue;
            OffsetDateTime dt = OffsetDateTime.parse(date);
            if (dt.getDayOfWeek() == DayOfWeek.SATURDAY) {
                // This only fills the Rabbeinu Tam slot. A Saturday with no regular items gets an
                // entry with a zero candle time, which fetchUpcoming later drops.
                byDate.computeIfAbsent(dt.toLocalDate(), x -> new MutableEntry()).rabbeinuTamMillis = dt.toInstant().toEpochMilli();
            }
        }
    }

    /**
     * Accumulates the times for one Saturday key; a zero field means that time was not found.
     */
    private static final class MutableEntry {
        long candleMillis;
        long havdalahMillis;
        long rabbeinuTamMillis;
    }
}
