/*
 * Reads the workspace list "wsl", the per-workspace cache "wsd" and the theme from the snapshot
 * the widget uses, and lists one tappable row per workspace. A tap stores the id as "sel", which
 * draw then uses to show that workspace's cached sections; the widget is redrawn and the picker
 * closes.
 */
package app.galnolor.cashflow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Workspace picker opened from the widget; the choice is stored as "sel" in the widget prefs.
public class PwWidgetWs extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        SharedPreferences pref = getSharedPreferences(PwWidget.PREFS, MODE_PRIVATE);
        String theme = "auto"; String cur = ""; JSONArray wsl = new JSONArray(); JSONObject wsd = null;
        try {
            JSONObject data = new JSONObject(pref.getString("data", "{}"));
            if (data.optJSONArray("wsl") != null) wsl = data.optJSONArray("wsl");
            wsd = data.optJSONObject("wsd"); theme = data.optString("th", "auto");
            cur = data.optString("cur", "");
        } catch (Exception ignored) {}
        String picked = pref.getString("sel", "");
        // A workspace picked in the widget takes precedence over the app's current one.
        if (!picked.isEmpty()) cur = picked;
        // "auto" follows the system night mode.
        boolean dark = "dark".equals(theme) || ("light".equals(theme) ? false : ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES));
        // Colors are resolved once to a fixed pair, since this activity draws its own views rather
        // than inheriting the widget's layouts.
        int bgColor = dark ? 0xFF202830 : 0xFFFFFFFF, textColor = dark ? 0xFFEEEEEE : 0xFF222222, subColor = dark ? 0xFF9AA4A8 : 0xFF6B7378;
        // A translucent gold fill marks the highlighted row; the alpha differs between the dark
        // and light themes.
        int selColor = dark ? 0x55D3B67C : 0x33C5A047;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(6), dp(6), dp(6), dp(6));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(bgColor); bg.setCornerRadius(dp(16)); root.setBackground(bg); root.setElevation(dp(10));
        for (int i = 0; i < wsl.length(); i++) {
            JSONObject it = wsl.optJSONObject(i); if (it == null) continue;
            String id = it.optString("id", ""), nameTxt = it.optString("name", ""), kindTxt = it.optString("kind", "");
            // Entries without an id are skipped because a row with an empty id could never be
            // matched in "wsd".
            if (id.isEmpty()) continue;
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            if (id.equals(cur)) { GradientDrawable sel = new GradientDrawable(); sel.setColor(selColor); sel.setCornerRadius(dp(10)); row.setBackground(sel); }
            TextView tn = new TextView(this); tn.setText(nameTxt); tn.setTextColor(textColor); tn.setTextSize(15);
            if (id.equals(cur)) tn.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(tn);
            if (!kindTxt.isEmpty()) { TextView tk = new TextView(this); tk.setText(kindTxt); tk.setTextColor(subColor); tk.setTextSize(12); row.addView(tk); }
            // Captured per row when the list is built, so the tap handler does not re-read the
            // snapshot.
            final boolean hasDet = wsd != null && wsd.optJSONObject(id) != null;
            row.setOnClickListener(v -> {
                // apply() updates the shared in-memory prefs immediately, so the refresh below
                // already draws the new selection.
                pref.edit().putString("sel", id).apply();
                // No cached data for this workspace: let the app open it.
                if (!hasDet) try { Intent ow = new Intent(this, MainActivity.class); ow.putExtra(PwWidget.EXTRA, "ws415:" + id); ow.putExtra(MainActivity.TOK_EXTRA, MainActivity.tok(this)); ow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(ow); } catch (Exception ignored) {}
                // Without a "wsd" entry, draw cannot match the stored "sel" and keeps the default
                // snapshot.
                PwWidget.refresh(this); finish();
            });
            root.addView(row);
        }
        // The ScrollView keeps long workspace lists reachable inside the fixed 260 dp card.
        ScrollView sv = new ScrollView(this); sv.addView(root);
        LinearLayout wrap = new LinearLayout(this); wrap.setGravity(Gravity.CENTER); wrap.setBackgroundColor(0x00000000);
        wrap.setPadding(dp(32), dp(32), dp(32), dp(32));
        wrap.addView(sv, new LinearLayout.LayoutParams(dp(260), LinearLayout.LayoutParams.WRAP_CONTENT));
        // Tapping outside the list closes the picker.
        wrap.setOnClickListener(v -> finish());
        setContentView(wrap);
    }
    /**
     * The cast truncates. For example, dp(6) at density 2.75 is 16.5, which becomes 16 px.
     */
    private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
}
