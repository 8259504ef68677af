/*
 * The city search rules in Places: Hebrew and English names and aliases, normalize, and Israeli
 * cities before the rest.
 */
package net.dorverix.shabbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.Collator;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class PlacesTest {
    private static boolean finds(String query, String id) {
        return Places.search(query).stream().anyMatch(place -> place.id.equals(id));
    }

    @Test public void searchMatchesNamesAndAliasesInEitherScriptWhateverTheSpelling() {
        assertTrue(finds("ת״א", "il:5000"));
        assertTrue(finds("TEL-AVIV", "il:5000"));
        assertTrue(finds("beer sheva", "il:9000"));
        assertTrue(finds("הרצלייה", "il:6400"));
        assertTrue(finds("גני תקוה", "il:229"));
        assertEquals("world:new-york", Places.search("New York").get(0).id);
        assertTrue(Places.search("zzz").isEmpty());
    }

    @Test public void israeliCitiesComeFirstThenTheWorldEachInHebrewOrder() {
        List<Place> all = Places.search("");
        int israel = Places.israelCityCount();
        assertEquals(Places.all().size(), all.size());
        Collator hebrew = Collator.getInstance(new Locale("he", "IL"));
        for (int i = 1; i < all.size(); i++) {
            assertEquals(i < israel, all.get(i).isIsraelCity());
            if (i != israel) assertFalse(hebrew.compare(all.get(i - 1).name, all.get(i).name) > 0);
        }
    }
}
