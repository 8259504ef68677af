/*
 * Draws a fixed outline motif on a design grid 390 units wide, scaled to the view's width, as
 * decoration hidden from accessibility services.
 */
package net.dorverix.shabbat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Decorative motif: concentric rings, a bent line and two lit candles. */
final class ShabbatMotifView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ShabbatMotifView(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore keep the scale from leaking into anything drawn after this method.
        canvas.save();
        // One factor serves both axes and is taken from the width alone. At 780px wide, s is 2, so
        // the halo centre (70, 58) lands at (140, 116), and the view's height never affects the
        // drawing.
        float s = getWidth() / 390f;
        canvas.scale(s, s);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.8f);
        paint.setColor(0x2833C7D3);
        int[] halo = {42, 65, 89, 114};
        for (int r : halo) canvas.drawCircle(70, 58, r, paint);

        paint.setColor(0x2033C7D3);
        canvas.drawLine(0, 136, 113, 136, paint);
        canvas.drawLine(113, 136, 142, 165, paint);
        canvas.drawCircle(142, 165, 3, paint);

        paint.setColor(0x80C8AA67);
        paint.setStrokeWidth(1.3f);
        float[] candles = {54, 87};
        // Both candles reuse one shape shifted by their centre x. Each flame is two cubic curves
        // from the wick top at y 65 up to a tip at y 49 and back.
        for (float cx : candles) {
            canvas.drawRoundRect(cx - 4, 72, cx + 4, 103, 2, 2, paint);
            canvas.drawLine(cx, 103, cx, 117, paint);
            canvas.drawLine(cx - 9, 118, cx + 9, 118, paint);
            Path flame = new Path();
            flame.moveTo(cx, 65);
            flame.cubicTo(cx - 7, 61, cx - 3, 54, cx, 49);
            flame.cubicTo(cx + 7, 58, cx + 5, 62, cx, 65);
            canvas.drawPath(flame, paint);
        }
        canvas.restore();
    }
}
