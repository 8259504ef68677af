/*
 * The main screen's time display: ResponsiveTimeView keeps its preferred size and shrinks only so
 * that "00:00" fits the width it is given.
 */
package net.dorverix.shabbat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Measures a ResponsiveTimeView with a preferred size of 40sp under no width limit, a 60-pixel
 * limit and a wide exact width. The text size should stay at the preferred value except when
 * "00:00" would overflow the limit. Native graphics mode gives real text measurement, so the pixel
 * widths mean something.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResponsiveTimeViewTest {
    @Test public void shrinksOnlyWhenTheHourWouldNotFit() {
        ResponsiveTimeView view = new ResponsiveTimeView(RuntimeEnvironment.getApplication(), 40);
        view.setText("18:45");
        float preferred = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, view.getResources().getDisplayMetrics());
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        view.measure(free, free);
        assertEquals(preferred, view.getTextSize(), 0.5f);
        view.measure(MeasureSpec.makeMeasureSpec(60, MeasureSpec.AT_MOST), free);
        assertTrue(view.getTextSize() < preferred);
        // A copy of the view's paint at the shrunk size measures "00:00". A width between 50 and
        // 60.5 shows the text shrank just enough to fit and not far below that.
        float hour = new Paint(view.getPaint()).measureText("00:00");
        assertTrue(hour <= 60.5f && hour > 50f);
        // Giving the view more room brings back the preferred size, so a shrink does not persist.
        view.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY), free);
        assertEquals(preferred, view.getTextSize(), 0.5f);
    }
}
