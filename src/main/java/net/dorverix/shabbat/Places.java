/*
 * Holds a fixed, ordered table of places (id, Hebrew name, latitude, longitude, time zone ID, an
 * integer, then aliases) and offers lookup by id, counting and free-text search over it. Search
 * normalizes both the query and every name and alias through normalize, keeps substring matches,
 * then orders them with Israeli cities first and Hebrew collation within each group. The table is
 * built once when the class loads and is shared and read-only. A place's position in the table is
 * what indexOfId reports, so inserting or reordering entries changes the indices callers get back.
 */
package net.dorverix.shabbat;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Built-in place index: Israeli cities and towns plus some world cities, with coordinates and time zones. */
public final class Places {
    /**
     * The list is wrapped unmodifiable, so add, remove or set through it throws
     * UnsupportedOperationException and every caller sees the same entries in the same order. Each
     * entry's trailing strings are aliases that search matches as well as the main name; they only
     * need to differ after normalize, since "תל אביב -יפו" and "תל אביב-יפו" both reduce to the
     * same letters.
     */
    private static final List<Place> ALL = Collections.unmodifiableList(Arrays.asList(
            new Place("il:3000", "ירושלים", 31.7683, 35.2137, "Asia/Jerusalem", 40, "Jerusalem"),
            new Place("il:5000", "תל אביב-יפו", 32.0853, 34.7818, "Asia/Jerusalem", 18, "תל אביב -יפו", "Tel Aviv - Yafo", "תל אביב", "תא", "ת״א", "יפו", "Tel Aviv", "Tel Aviv Yafo"),
            new Place("il:4000", "חיפה", 32.7940, 34.9896, "Asia/Jerusalem", 30, "Haifa"),
            new Place("il:9000", "באר שבע", 31.2520, 34.7915, "Asia/Jerusalem", 18, "Be'er Sheva"),
            new Place("il:2600", "אילת", 29.5577, 34.9519, "Asia/Jerusalem", 18, "Elat"),
            new Place("il:6700", "טבריה", 32.7959, 35.5312, "Asia/Jerusalem", 18, "Tiberias"),
            new Place("il:8000", "צפת", 32.9646, 35.3815, "Asia/Jerusalem", 18, "Zefat"),
            new Place("il:7400", "נתניה", 32.3215, 34.8532, "Asia/Jerusalem", 18, "Netanya"),
            new Place("il:70", "אשדוד", 31.8044, 34.6553, "Asia/Jerusalem", 18, "Ashdod"),
            new Place("il:8300", "ראשון לציון", 31.9730, 34.7925, "Asia/Jerusalem", 18, "Rishon LeZiyyon"),
            new Place("il:7900", "פתח תקווה", 32.0840, 34.8878, "Asia/Jerusalem", 18, "Petah Tiqwa"),
            new Place("il:6600", "חולון", 32.0158, 34.7874, "Asia/Jerusalem", 18, "Holon"),
            new Place("il:8600", "רמת גן", 32.0684, 34.8248, "Asia/Jerusalem", 18, "Ramat Gan"),
            new Place("il:6400", "הרצליה", 32.1663, 34.8433, "Asia/Jerusalem", 18, "הרצלייה", "Herzliyya"),
            new Place("world:bucharest", "בוקרשט", 44.4268, 26.1025, "Europe/Bucharest", 18, "bucharest"),
            new Place("world:london", "לונדון", 51.5074, -0.1278, "Europe/London", 18, "london"),
            new Place("world:paris", "פריז", 48.8566, 2.3522, "Europe/Paris", 18, "paris"),
            new Place("world:new-york", "ניו יורק", 40.7128, -74.0060, "America/New_York", 18, "new york"),
            new Place("world:miami", "מיאמי", 25.7617, -80.1918, "America/New_York", 18, "miami"),
            new Place("world:los-angeles", "לוס אנג'לס", 34.0522, -118.2437, "America/Los_Angeles", 18, "los angeles"),

    new Place("il:31", "אופקים", 31.306727, 34.620535, "Asia/Jerusalem", 18, "Ofaqim"),
    new Place("il:168", "כפר יונה", 32.315402, 34.933161, "Asia/Jerusalem", 18, "Kefar Yona"),
    new Place("il:229", "גני תקווה", 32.060125, 34.875029, "Asia/Jerusalem", 18, "Ganne Tiqwa", "גני תקוה", "Ganei Tikva"),
    new Place("il:240", "יקנעם עילית", 32.646611, 35.094115, "Asia/Jerusalem", 18, "Yoqne'am Illit", "יוקנעם", "יוקנעם עילית", "יקנעם"),
    new Place("il:246", "נתיבות", 31.422334, 34.583105, "Asia/Jerusalem", 18, "Netivot"),
    new Place("il:481", "מגאר", 32.887052, 35.412221, "Asia/Jerusalem", 18, "Mughar", "מעאר"),
    new Place("il:531", "עראבה", 32.851581, 35.338023, "Asia/Jerusalem", 18, "Arrabe"),
    new Place("il:634", "כפר קאסם", 32.115476, 34.972651, "Asia/Jerusalem", 18, "Kafar Qasem"),
    new Place("il:638", "קלנסווה", 32.288553, 34.977000, "Asia/Jerusalem", 18, "Qalansawe"),
    new Place("il:654", "כפר קרע", 32.505392, 35.050818, "Asia/Jerusalem", 18, "Kafar Qara"),
    new Place("il:681", "גבעת שמואל", 32.076876, 34.850301, "Asia/Jerusalem", 18, "Giv'at Shemu'el"),
    new Place("il:874", "מגדל העמק", 32.677989, 35.242820, "Asia/Jerusalem", 18, "Migdal HaEmeq"),
    new Place("il:1020", "אור עקיבא", 32.508040, 34.919835, "Asia/Jerusalem", 18, "Or Aqiva"),
    new Place("il:1031", "שדרות", 31.529006, 34.594392, "Asia/Jerusalem", 18, "Sederot"),
    new Place("il:1034", "קריית מלאכי", 31.732031, 34.745498, "Asia/Jerusalem", 18, "Qiryat Mal'akhi"),
    new Place("il:1061", "נוף הגליל", 32.708578, 35.323369, "Asia/Jerusalem", 18, "Nof HaGalil", "נצרת עילית"),
    new Place("il:1063", "מעלות-תרשיחא", 33.014357, 35.277576, "Asia/Jerusalem", 18, "Ma'alot-Tarshiha"),
    new Place("il:1139", "כרמיאל", 32.911007, 35.291644, "Asia/Jerusalem", 18, "Karmi'el"),
    new Place("il:1161", "רהט", 31.390475, 34.754642, "Asia/Jerusalem", 18, "Rahat"),
    new Place("il:1200", "מודיעין-מכבים-רעות", 31.896093, 35.009418, "Asia/Jerusalem", 18, "Modi'in-Makkabbim-Re'ut", "מודיעין", "מכבים", "רעות"),
    new Place("il:1247", "חריש", 32.460418, 35.047789, "Asia/Jerusalem", 18, "Harish"),
    new Place("il:1309", "אלעד", 32.051112, 34.956613, "Asia/Jerusalem", 18, "El'ad"),
    new Place("il:2100", "טירת כרמל", 32.761203, 34.971239, "Asia/Jerusalem", 18, "Tirat Karmel"),
    new Place("il:2200", "דימונה", 31.069954, 35.036062, "Asia/Jerusalem", 18, "Dimona"),
    new Place("il:2400", "אור יהודה", 32.029578, 34.853892, "Asia/Jerusalem", 18, "Or Yehuda"),
    new Place("il:2500", "נשר", 32.768510, 35.041670, "Asia/Jerusalem", 18, "Nesher"),
    new Place("il:2530", "באר יעקב", 31.942043, 34.839069, "Asia/Jerusalem", 18, "Be'er Ya'aqov"),
    new Place("il:2560", "ערד", 31.258837, 35.213970, "Asia/Jerusalem", 18, "Arad"),
    new Place("il:2610", "בית שמש", 31.731952, 34.988321, "Asia/Jerusalem", 18, "Bet Shemesh"),
    new Place("il:2620", "קריית אונו", 32.060365, 34.857163, "Asia/Jerusalem", 18, "Qiryat Ono"),
    new Place("il:2630", "קריית גת", 31.611184, 34.766146, "Asia/Jerusalem", 18, "Qiryat Gat"),
    new Place("il:2640", "ראש העין", 32.094483, 34.958657, "Asia/Jerusalem", 18, "Rosh HaAyin"),
    new Place("il:2650", "רמת השרון", 32.139390, 34.841358, "Asia/Jerusalem", 18, "Ramat HaSharon"),
    new Place("il:2660", "יבנה", 31.876723, 34.736750, "Asia/Jerusalem", 18, "Yavne"),
    new Place("il:2710", "אום אל-פחם", 32.520452, 35.151743, "Asia/Jerusalem", 18, "Umm al-Fahm"),
    new Place("il:2720", "טירה", 32.233811, 34.955450, "Asia/Jerusalem", 18, "Tire"),
    new Place("il:2730", "טייבה", 32.264778, 35.006543, "Asia/Jerusalem", 18, "Tayibe"),
    new Place("il:2800", "קריית שמונה", 33.212742, 35.574245, "Asia/Jerusalem", 18, "Qiryat Shemona"),
    new Place("il:3570", "אריאל", 32.104280, 35.187486, "Asia/Jerusalem", 18, "Ari'el"),
    new Place("il:3616", "מעלה אדומים", 31.780315, 35.307300, "Asia/Jerusalem", 18, "Ma'ale Adummim"),
    new Place("il:3780", "ביתר עילית", 31.694820, 35.112502, "Asia/Jerusalem", 18, "Betar Illit"),
    new Place("il:3797", "מודיעין עילית", 31.931979, 35.043901, "Asia/Jerusalem", 18, "Modi'in Illit"),
    new Place("il:6000", "באקה אל-גרביה", 32.419940, 35.041501, "Asia/Jerusalem", 18, "Baqa Al-Gharbiyye", "באקה אל גרביה"),
    new Place("il:6100", "בני ברק", 32.086698, 34.834777, "Asia/Jerusalem", 18, "Bene Beraq"),
    new Place("il:6200", "בת ים", 32.019734, 34.749913, "Asia/Jerusalem", 18, "Bat Yam"),
    new Place("il:6300", "גבעתיים", 32.071392, 34.809961, "Asia/Jerusalem", 18, "Giv'atayim"),
    new Place("il:6500", "חדרה", 32.435708, 34.918234, "Asia/Jerusalem", 18, "Hadera"),
    new Place("il:6800", "קריית אתא", 32.804232, 35.108709, "Asia/Jerusalem", 18, "Qiryat Atta"),
    new Place("il:6900", "כפר סבא", 32.181192, 34.912798, "Asia/Jerusalem", 18, "Kefar Sava"),
    new Place("il:7000", "לוד", 31.951013, 34.888375, "Asia/Jerusalem", 18, "Lod"),
    new Place("il:7100", "אשקלון", 31.670281, 34.574100, "Asia/Jerusalem", 18, "Ashqelon"),
    new Place("il:7200", "נס ציונה", 31.926308, 34.797840, "Asia/Jerusalem", 18, "Nes Ziyyona"),
    new Place("il:7300", "נצרת", 32.702065, 35.294555, "Asia/Jerusalem", 18, "Nazareth"),
    new Place("il:7500", "סח'נין", 32.864646, 35.299174, "Asia/Jerusalem", 18, "Sakhnin", "סכנין"),
    new Place("il:7600", "עכו", 32.928455, 35.084561, "Asia/Jerusalem", 18, "Akko"),
    new Place("il:7700", "עפולה", 32.616937, 35.302023, "Asia/Jerusalem", 18, "Afula"),
    new Place("il:8200", "קריית מוצקין", 32.836199, 35.080125, "Asia/Jerusalem", 18, "Qiryat Motzkin"),
    new Place("il:8400", "רחובות", 31.891692, 34.807886, "Asia/Jerusalem", 18, "Rehovot"),
    new Place("il:8500", "רמלה", 31.927772, 34.866682, "Asia/Jerusalem", 18, "Ramla"),
    new Place("il:8700", "רעננה", 32.185622, 34.870018, "Asia/Jerusalem", 18, "Ra'annana"),
    new Place("il:8800", "שפרעם", 32.806321, 35.171883, "Asia/Jerusalem", 18, "Shefar'am"),
    new Place("il:8900", "טמרה", 32.854168, 35.189621, "Asia/Jerusalem", 18, "Tamra"),
    new Place("il:9100", "נהרייה", 33.008445, 35.097659, "Asia/Jerusalem", 18, "Nahariyya"),
    new Place("il:9200", "בית שאן", 32.494920, 35.497011, "Asia/Jerusalem", 18, "Bet She'an"),
    new Place("il:9400", "יהוד-מונוסון", 32.033199, 34.886389, "Asia/Jerusalem", 18, "Yehud-Monoson", "יהוד", "מונוסון"),
    new Place("il:9500", "קריית ביאליק", 32.838427, 35.090087, "Asia/Jerusalem", 18, "Qiryat Bialik"),
    new Place("il:9600", "קריית ים", 32.848797, 35.072053, "Asia/Jerusalem", 18, "Qiryat Yam"),
    new Place("il:9700", "הוד השרון", 32.152191, 34.894139, "Asia/Jerusalem", 18, "Hod HaSharon")
    ));

    /**
     * Private and empty so the class is only used through its static members.
     */
    private Places() { }

    /**
     * Returns the shared unmodifiable list itself rather than a copy, so no per-call allocation is
     * needed.
     */
    public static List<Place> all() { return ALL; }

    /**
     * Linear scan returning the index of the first entry whose id equals the argument, or -1 when
     * nothing matches. If two entries ever shared an id, only the earlier one could be found.
     */
    public static int indexOfId(String id) {
        // A null id returns -1 here instead of reaching equals, which would otherwise be called
        // with null and never match anyway.
        if (id == null) return -1;
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id.equals(id)) return i;
        return -1;
    }

    /** Israeli cities and towns rank before world cities. Within each group, sorting is alphabetical in Hebrew. */
    public static List<Place> search(String query) {
        // A null or punctuation-only query normalizes to "", and every string contains "", so such
        // a query returns every place, sorted.
        String needle = normalize(query);
        List<Place> matches = new ArrayList<>();
        for (Place place : ALL) {
            // Names and aliases are normalized again on every call; nothing is cached, so the cost
            // grows with the number of places and aliases.
            boolean matched = normalize(place.name).contains(needle);
            // The loop keeps scanning even after a match because |= accumulates. For example, the
            // query "tel aviv" becomes "telaviv", which the alias "Tel Aviv - Yafo" contains as
            // "telavivyafo".
            for (String alias : place.aliases) matched |= normalize(alias).contains(needle);
            if (matched) matches.add(place);
        }
        // A Hebrew-Israel collator orders Hebrew names the way a Hebrew reader expects, which
        // plain String.compareTo on char codes would not guarantee.
        Collator collator = Collator.getInstance(new Locale("he", "IL"));
        // The comparator first splits by isIsraelCity, returning -1 when only a is an Israeli city
        // so those entries come first, and falls back to the collator only when both sides are in
        // the same group. The returned list is a fresh ArrayList the caller may modify.
        matches.sort((a, b) -> {
            if (a.isIsraelCity() != b.isIsraelCity()) return a.isIsraelCity() ? -1 : 1;
            return collator.compare(a.name, b.name);
        });
        return matches;
    }

    /**
     * Recounts by scanning the whole table on each call instead of storing the total.
     */
    public static int israelCityCount() {
        int count = 0;
        for (Place place : ALL) if (place.isIsraelCity()) count++;
        return count;
    }

    /**
     * Produces the comparison key used on both sides of search: null becomes "", text is
     * lowercased with the root locale so the result does not depend on the device language, and
     * the result is decomposed to NFD so accented Latin letters split into a base letter plus
     * combining marks.
     */
    static String normalize(String value) {
        if (value == null) return "";
        String decomposed = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < decomposed.length(); i++) {
            char ch = decomposed.charAt(i);
            // Only letters and digits survive. Combining marks (including Hebrew vowel points),
            // spaces, hyphens, apostrophes and gershayim are dropped, so "Be'er Sheva" becomes
            // "beersheva" and "ת״א" becomes "תא".
            if (Character.isLetterOrDigit(ch)) {
                // Collapse doubled yod/vav so spellings with and without the extra vowel letter match.
                if ((ch == 'י' || ch == 'ו') && out.length() > 0 && out.charAt(out.length() - 1) == ch) continue;
                out.append(ch);
            }
        }
        // The key can be empty when the input has no letters or digits, and search then treats it
        // as matching everything.
        return out.toString();
    }
}
