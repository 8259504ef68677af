/*
 * Shows a dialog that lets the user search the Places catalogue and reports the tapped city
 * through Selection. onCreate builds the view tree in code, attaches a text watcher that reruns
 * filter on every edit, and seeds the list with an empty query. filter refills the single adapter
 * from Places.search and updates the count line. onStart then stretches the window to fill the
 * screen and keeps the keyboard closed when it opens.
 */
package net.dorverix.shabbat;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/** Full-screen, searchable city picker. */
final class CityPickerDialog extends Dialog {
    /**
     * Called once with the tapped Place, after the dialog has been dismissed.
     */
    interface Selection { void choose(Place place); }

    private final Activity activity;
    /**
     * Id of the current choice, used only to highlight its row and add a check mark. It may be
     * null, because the comparison calls equals on the place's id rather than on this value.
     */
    private final String selectedId;
    private final Selection selection;
    /**
     * Both are created in onCreate before the text watcher is attached and before the first filter
     * call, since filter dereferences them.
     */
    private ArrayAdapter<Place> adapter;
    private TextView count;

    CityPickerDialog(Activity activity, String selectedId, Selection selection) {
        super(activity);
        this.activity = activity;
        this.selectedId = selectedId;
        this.selection = selection;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must precede setContentView, which runs at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = ShabbatTheme.column(activity);
        root.setBackgroundColor(ShabbatTheme.PAPER);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(20), dp(20), dp(20), dp(12));
        root.addView(ShabbatTheme.text(activity, "בחירת עיר", 26, ShabbatTheme.INK, true));
        root.addView(ShabbatTheme.text(activity, "חיפוש לפי שם מלא או חלק משם העיר", 14, ShabbatTheme.MUTED, false), spaced(6));
        EditText search = new EditText(activity);
        search.setTag("city_search");
        search.setContentDescription("חיפוש עיר");
        search.setHint("חפש עיר…");
        search.setTextColor(ShabbatTheme.INK);
        search.setHintTextColor(ShabbatTheme.MUTED);
        search.setTextSize(18);
        search.setSingleLine(true);
        search.setPadding(dp(16), dp(14), dp(16), dp(14));
        search.setBackground(ShabbatTheme.surface(activity, Color.WHITE, 14, ShabbatTheme.LINE));
        search.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        search.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        root.addView(search, spaced(18));
        count = ShabbatTheme.text(activity, "", 13, ShabbatTheme.MUTED, false);
        count.setTag("city_count");
        // Screen readers announce changes to the count text without moving focus.
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(count, spaced(12));
        FrameLayout resultsFrame = new FrameLayout(activity);
        // A height of 0 with weight 1 gives the results frame all vertical space left over by the
        // header, search box, count and close button.
        LinearLayout.LayoutParams resultsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        resultsParams.topMargin = dp(8);
        root.addView(resultsFrame, resultsParams);
        ListView results = new ListView(activity);
        results.setTag("city_results");
        results.setContentDescription("תוצאות חיפוש ערים");
        results.setDivider(new ColorDrawable(ShabbatTheme.LINE));
        results.setDividerHeight(dp(1));
        resultsFrame.addView(results, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView empty = ShabbatTheme.text(activity,
                "לא נמצאה עיר בשם הזה.\nנסה שם חלקי או כתיב אחר.", 18, ShabbatTheme.MUTED, false);
        empty.setTag("city_empty");
        empty.setGravity(Gravity.CENTER);
        resultsFrame.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The list hides itself and shows this message whenever the adapter is empty. Both views
        // fill the same frame, so they occupy the same area.
        results.setEmptyView(empty);
        adapter = new ArrayAdapter<Place>(activity, android.R.layout.simple_list_item_1, new ArrayList<Place>()) {
            // Builds a new row for every position and ignores the recycled view, so selection
            // styling never carries over from another place.
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                Place place = getItem(position);
                LinearLayout row = ShabbatTheme.column(activity);
                row.setPadding(dp(14), dp(12), dp(14), dp(12));
                row.setMinimumHeight(dp(60));
                boolean selected = place.id.equals(selectedId);
                row.setBackgroundColor(selected ? ShabbatTheme.SOFT : ShabbatTheme.PAPER);
                row.addView(ShabbatTheme.text(activity, place.name + (selected ? "  ✓" : ""), 18, ShabbatTheme.INK, selected));
                row.addView(ShabbatTheme.text(activity, place.isIsraelCity() ? "ישראל" : "חו״ל", 12, ShabbatTheme.MUTED, false));
                row.setContentDescription(place.name + (selected ? ", העיר הנבחרת" : ""));
                return row;
            }
        };
        results.setAdapter(adapter);
        results.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Place choice = adapter.getItem(position);
            dismiss();
            selection.choose(choice);
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int removed, int added) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int added) { filter(text.toString()); }
            @Override public void afterTextChanged(Editable text) {}
        });
        Button close = ShabbatTheme.button(activity, "סגירה", false);
        close.setOnClickListener(v -> dismiss());
        root.addView(close, spaced(12));
        setContentView(root);
        filter("");
    }

    private void filter(String query) {
        // With auto-notify off, clear and addAll do not each refresh the list; the single
        // notifyDataSetChanged call below redraws it once per edit.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(Places.search(query));
        adapter.notifyDataSetChanged();
        // Idle depends on the normalized query, so input that normalizes to an empty string shows
        // catalogue totals. For example, 120 Israeli cities out of 200 places gives 120 in Israel
        // and 80 abroad; otherwise the line shows adapter.getCount() results.
        boolean idle = Places.normalize(query).isEmpty();
        count.setText(idle ? (Places.israelCityCount() + " ערים בישראל · " + (Places.all().size() - Places.israelCityCount()) + " ערים בחו״ל")
                : (adapter.getCount() + " תוצאות"));
    }

    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ShabbatTheme.PAPER));
            // MATCH_PARENT in both directions makes the dialog full screen. With ADJUST_RESIZE, the
            // weighted list shrinks when the keyboard appears.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }
    private int dp(int value) { return ShabbatTheme.dp(activity, value); }
    /**
     * Full-width, wrap-content layout params with a top margin in dp, used to space the stacked
     * views.
     */
    private LinearLayout.LayoutParams spaced(int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(top);
        return p;
    }
}
