/*
 * Stand-in for the Hebcal web service (www.hebcal.com), which no machine here reaches: a small HTTP
 * server on 127.0.0.1 that answers the two calls HebcalClient makes from their parameters, with
 * times computed by com.kosherjava:zmanim. /shabbat gives the candles item of the Friday and the
 * havdalah item of the Saturday of the week that ends on the first Saturday on or after today in
 * tzid; /hebcal gives those two items for every Friday and Saturday from start to end. Candle
 * lighting is b minutes before sunset; havdalah is tzeit at 8.5 degrees for M=on, or 72 minutes
 * after sunset for m=72. Dates are ISO timestamps to the minute with tzid's offset. A missing or
 * bad parameter answers HTTP 400.
 */
package net.dorverix.stubs;

import com.kosherjava.zmanim.ComplexZmanimCalendar;
import com.kosherjava.zmanim.util.GeoLocation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** Answers /shabbat and /hebcal on a free loopback port until closed. */
public final class HebcalStandIn implements AutoCloseable {
    private final HttpServer server;

    public HebcalStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/shabbat", exchange -> answer(exchange, false));
        server.createContext("/hebcal", exchange -> answer(exchange, true));
        server.start();
    }

    /** The address to give HebcalClient through the hebcal.base.url property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override public void close() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, boolean range) throws IOException {
        int status = 200;
        String body;
        try {
            body = items(query(exchange.getRequestURI().getRawQuery()), range);
        } catch (RuntimeException bad) {
            status = 400;
            body = "{\"error\":\"bad parameters\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("missing " + name);
        return value;
    }

    private static String items(Map<String, String> query, boolean range) {
        double latitude = Double.parseDouble(required(query, "latitude"));
        double longitude = Double.parseDouble(required(query, "longitude"));
        if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) throw new IllegalArgumentException("coordinates");
        ZoneId zone = ZoneId.of(required(query, "tzid"));
        int candleMinutes = Integer.parseInt(required(query, "b"));
        boolean tam = "72".equals(query.get("m"));
        if (!tam && !"on".equals(query.get("M"))) throw new IllegalArgumentException("M=on or m=72");
        LocalDate first;
        LocalDate last;
        if (range) {
            first = LocalDate.parse(required(query, "start"));
            last = LocalDate.parse(required(query, "end"));
        } else {
            last = LocalDate.now(zone).with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
            first = last.minusDays(1);
        }
        ComplexZmanimCalendar calendar = new ComplexZmanimCalendar(
                new GeoLocation("place", latitude, longitude, TimeZone.getTimeZone(zone)));
        calendar.setCandleLightingOffset(candleMinutes);
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            boolean friday = day.getDayOfWeek() == DayOfWeek.FRIDAY;
            if (!friday && day.getDayOfWeek() != DayOfWeek.SATURDAY) continue;
            GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone(zone));
            date.clear();
            date.set(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth(), 12, 0);
            calendar.setCalendar(date);
            Date time = friday ? calendar.getCandleLighting()
                    : tam ? calendar.getTzais72() : calendar.getTzaisGeonim8Point5Degrees();
            // Where the sun does not set that day there is no time, and so no item.
            if (time == null) continue;
            ZonedDateTime at = time.toInstant().atZone(zone).truncatedTo(ChronoUnit.MINUTES);
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"title\":\"").append(friday ? "Candle lighting: " : "Havdalah: ")
                    .append(DateTimeFormatter.ofPattern("HH:mm").format(at))
                    .append("\",\"date\":\"").append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(at))
                    .append("\",\"category\":\"").append(friday ? "candles" : "havdalah").append("\"}");
        }
        return json.append("]}").toString();
    }
}
