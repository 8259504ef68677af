/*
 * Shared colour constants and static factories that build right-to-left text views, rows, columns,
 * cards, buttons and segmented radio buttons in code. Sizes are given in dp or sp and converted
 * with the context's display density. Backgrounds are GradientDrawable surfaces from surface, so
 * every widget shares the same corner and stroke style.
 */
package net.dorverix.shabbat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

/** Small drawing helpers for the UI. */
final class ShabbatTheme {
    static final int PAPER = Color.rgb(243, 247, 251);
    static final int NAVY = Color.rgb(16, 44, 69);
    static final int CYAN = Color.rgb(51, 199, 211);
    static final int INK = Color.rgb(16, 44, 69);
    static final int MUTED = Color.rgb(88, 110, 131);
    static final int GOLD = Color.rgb(200, 170, 103);
    static final int LINE = Color.rgb(218, 230, 239);
    static final int SOFT = Color.rgb(232, 245, 248);
    static final int WHITE = Color.WHITE;

    static int dp(Context c, float value) {
        // Rounds to whole pixels. For example, 20dp at density 2.75 gives 55px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable surface(Context c, int fill, float radiusDp, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        // Color.TRANSPARENT means no border, and any other colour draws a 1dp stroke.
        if (stroke != Color.TRANSPARENT) d.setStroke(dp(c, 1), stroke);
        return d;
    }

    static TextView text(Context c, String value, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Text is right-aligned with RTL direction regardless of the device locale.
        t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setIncludeFontPadding(false);
        // Weight is chosen by font family name, since the style stays NORMAL either way.
        t.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        // Adds 3dp between lines on top of the normal line height.
        t.setLineSpacing(dp(c, 3), 1f);
        return t;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    static LinearLayout card(Context c) {
        LinearLayout l = column(c);
        l.setPadding(dp(c, 20), dp(c, 22), dp(c, 20), dp(c, 22));
        l.setBackground(surface(c, WHITE, 22, LINE));
        return l;
    }

    static Button button(Context c, String value, boolean primary) {
        Button b = new Button(c);
        b.setText(value);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextDirection(View.TEXT_DIRECTION_RTL);
        b.setGravity(Gravity.CENTER);
        // Both the TextView minimum and the View minimum are set, and both widths are zeroed, so
        // the default button minimums cannot enlarge it.
        b.setMinHeight(dp(c, 52));
        b.setMinimumHeight(dp(c, 52));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(c, 16), dp(c, 13), dp(c, 16), dp(c, 13));
        // Removing the state list animator drops the default press elevation change.
        b.setStateListAnimator(null);
        // States are matched in order, so the not-enabled entry must come before the empty
        // catch-all.
        b.setTextColor(new ColorStateList(
            new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
            new int[] {MUTED, primary ? WHITE : NAVY}));
        ColorStateList ripple = ColorStateList.valueOf(0x3333C7D3);
        GradientDrawable surface = surface(c, primary ? NAVY : WHITE, 16,
            primary ? NAVY : LINE);
        // With no mask, the ripple is clipped to the rounded surface. Clearing the tint keeps the
        // theme from recolouring that background.
        b.setBackground(new RippleDrawable(ripple, surface, null));
        b.setBackgroundTintList(null);
        return b;
    }

    static void segment(RadioButton b) {
        Context c = b.getContext();
        b.setButtonDrawable(null);
        b.setTextSize(15);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, 50));
        b.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        b.setTextColor(new ColorStateList(
            new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
            new int[] {WHITE, MUTED}));
        // The checked state is listed first for the same reason. An unchecked segment shows muted
        // text on a transparent surface, and a checked one shows white text on navy.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] {android.R.attr.state_checked}, surface(c, NAVY, 13, Color.TRANSPARENT));
        d.addState(new int[] {}, surface(c, Color.TRANSPARENT, 13, Color.TRANSPARENT));
        b.setBackground(d);
    }
}
