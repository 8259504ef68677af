/*
 * The device location rules in LocationRequestController and LocationFix: a permission that did
 * not take effect fails, replaced or finished requests are silenced, and a fix must be in range,
 * recent and accurate.
 */
package net.dorverix.shabbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LocationRulesTest {
    private boolean granted;
    private int permissionRequests;
    private LocationRequestController.Callback pending;
    private final List<String> heard = new ArrayList<>();

    private final LocationRequestController controller = new LocationRequestController(
            new LocationRequestController.Permission() {
                @Override public boolean granted() { return granted; }
                @Override public void request() { permissionRequests++; }
            },
            new LocationRequestController.Source() {
                @Override public void request(LocationRequestController.Callback callback) { pending = callback; }
                @Override public void cancel() { }
            });

    private final LocationRequestController.Callback record = new LocationRequestController.Callback() {
        @Override public void success(LocationFix fix) { heard.add("fix " + fix.latitude); }
        @Override public void failure(String message) { heard.add(message); }
    };

    @Test public void ungrantedPermissionFailsAndOlderRequestsAreSilenced() {
        controller.start(record);
        assertEquals(1, permissionRequests);
        controller.permissionResult(true);
        controller.permissionResult(true);
        assertEquals(List.of("הרשאת המיקום לא ניתנה. אפשר לבחור עיר מהרשימה."), heard);

        granted = true;
        controller.start(record);
        LocationRequestController.Callback replaced = pending;
        controller.start(record);
        replaced.success(new LocationFix(1, 1, 10, 1));
        pending.success(new LocationFix(2, 2, 10, 1));
        pending.failure("late");
        assertEquals("fix 2.0", heard.get(1));
        assertEquals(2, heard.size());
        assertFalse(controller.active());
    }

    @Test public void aFixMustBeInRangeRecentAndAccurate() {
        LocationFix fix = new LocationFix(32, 35, 100, 1);
        assertTrue(fix.isUsable(600_000));
        assertFalse(fix.isUsable(600_001));
        assertFalse(fix.isUsable(-1));
        assertFalse(new LocationFix(32, 35, 5001, 1).isUsable(0));
        assertFalse(new LocationFix(32, 35, 0, 1).isUsable(0));
        assertFalse(new LocationFix(32, 181, 100, 1).isUsable(0));
        assertFalse(new LocationFix(32, 35, 100, 0).isUsable(0));
    }
}
