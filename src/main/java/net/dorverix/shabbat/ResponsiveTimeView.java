/*
 * Recomputes the text size on every measure pass from the preferred sp value and the offered
 * width, then lets TextView measure with that size.
 */
package net.dorverix.shabbat;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Uses the preferred text size, shrinking it only when "00:00" would not fit
 * the available width.
 */
final class ResponsiveTimeView extends TextView {
    private final float preferredSp;

    ResponsiveTimeView(Context context, float preferredSp) {
        super(context);
        this.preferredSp = preferredSp;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float preferredPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, preferredSp,
            getResources().getDisplayMetrics());
        float available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        float effectivePx = preferredPx;
        // An unconstrained or non-positive width keeps the preferred size.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && available > 0f) {
            // A copy is measured so the view's own paint keeps its current size until setTextSize
            // runs.
            Paint paint = new Paint(getPaint());
            paint.setTextSize(preferredPx);
            float preferredWidth = Math.max(1f, paint.measureText("00:00"));
            // Text width scales linearly with size. For example, preferred 40px with "00:00" 200px
            // wide and 150px available gives 150*40/200 = 30px.
            effectivePx = Math.min(preferredPx, available * preferredPx / preferredWidth);
        }
        // The 0.5px tolerance skips setTextSize, which requests another layout, when the size is
        // already right.
        if (Math.abs(getTextSize() - effectivePx) > 0.5f) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, effectivePx);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
