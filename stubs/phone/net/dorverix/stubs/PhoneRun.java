/*
 * The start: runs the app under Robolectric, which stands in for the phone, against the Hebcal
 * stand-in. It opens MainActivity, taps its refresh button, places a widget on the home screen
 * through Robolectric's ShadowAppWidgetManager so that ShabbatWidgetProvider renders it, prints the
 * texts that both show and saves both as PNG files under target/. It is not a test: it asserts
 * nothing, and the test run leaves it out (README has the command).
 */
package net.dorverix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.dorverix.shabbat.MainActivity;
import net.dorverix.shabbat.R;
import net.dorverix.shabbat.ShabbatWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneRun {
    @Test public void run() throws Exception {
        try (HebcalStandIn hebcal = new HebcalStandIn()) {
            System.setProperty("hebcal.base.url", hebcal.baseUrl());
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            screen.findViewWithTag("refresh").performClick();
            // The refresh runs on its own thread and renders again on the main thread when it ends.
            for (int i = 0; i < 200 && "מעדכן זמנים…".equals(text(screen, "message")); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("== main screen ==");
            print(screen);
            save(screen, screen.getWidth(), screen.getHeight() * 5 / 2, "target/main-screen.png");

            ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(activity));
            int id = home.createWidget(ShabbatWidgetProvider.class, R.layout.widget_shabbat);
            View widget = home.getViewFor(id);
            System.out.println("== widget ==");
            print(widget);
            int width = Math.round(320 * activity.getResources().getDisplayMetrics().density);
            save(widget, width, width * 11 / 25, "target/widget.png");
        }
    }

    private static String text(View root, String tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void save(View view, int width, int height, String path) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}
