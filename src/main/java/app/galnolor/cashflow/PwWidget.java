/*
 * Every redraw path (onUpdate, onAppWidgetOptionsChanged and refresh) ends in draw. draw parses
 * the JSON snapshot stored under "data" in the PREFS store, optionally swaps in the workspace
 * chosen in PwWidgetWs (the "sel" key in the same prefs), and adds each section's RemoteViews from
 * group until the estimated height runs out. When no section yields views, body renders the same
 * data as one styled text block instead. Each tap target goes through open, which wraps an action
 * string in a PendingIntent for MainActivity.
 */
package app.galnolor.cashflow;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Home-screen widget: workspace summary cards from the cached snapshot plus up to four shortcut buttons.
public class PwWidget extends AppWidgetProvider {
    /**
     * Shared with PwWidgetWs, which writes "sel" here. The app side is expected to write the
     * "data" snapshot that draw reads.
     */
    static final String PREFS = "pw_widget_v390";
    /**
     * Extra key under which every widget intent carries its action string; PwWidgetConfig and
     * PwWidgetWs use the same key.
     */
    static final String EXTRA = "pw_widget";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) draw(ctx, mgr, id);
    }

    /**
     * Redraws every placed instance of this provider. The config and picker activities call this
     * after changing prefs.
     */
    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PwWidget.class));
        for (int id : ids) draw(ctx, mgr, id);
    }

    /**
     * req is both the PendingIntent request code and part of the action, so each button gets its
     * own PendingIntent. Without that, FLAG_UPDATE_CURRENT would overwrite the extras of another
     * button's intent.
     */
    private static PendingIntent open(Context ctx, String action, int req) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction("app.galnolor.cashflow.WIDGET." + req);
        i.putExtra(EXTRA, action);
        i.putExtra(MainActivity.TOK_EXTRA, MainActivity.tok(ctx));
        // SINGLE_TOP: a running activity receives the action via onNewIntent instead of being recreated.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE states the mutability explicitly, which Android 12 and later require of
        // PendingIntents.
        return PendingIntent.getActivity(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Plain-text fallback: section headers (upper case, gold, bold, smaller) with their rows,
    // else the legacy "lines", else the empty message.
    static CharSequence body(JSONArray sec, JSONArray lines, String empty) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (sec != null) {
            for (int i = 0; i < sec.length(); i++) {
                JSONObject s = sec.optJSONObject(i); if (s == null) continue;
                String head = s.optString("h", ""); JSONArray rows = s.optJSONArray("rows");
                // Sections with neither a header nor a rows array are skipped entirely, so they
                // add no blank line.
                boolean has = !head.isEmpty() || (rows != null && rows.length() > 0); if (!has) continue;
                // Newlines go only between items, so the text never starts with a blank line. For
                // example, {"h":"Spending","rows":["a","","b"]} becomes "SPENDING\na\nb", with the
                // empty row dropped.
                if (sb.length() > 0) sb.append("\n");
                if (!head.isEmpty()) {
                    int s0 = sb.length(); sb.append(head.toUpperCase());
                    sb.setSpan(new ForegroundColorSpan(0xFFC9A961), s0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), s0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new RelativeSizeSpan(0.82f), s0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (rows != null) for (int j = 0; j < rows.length(); j++) {
                    String r = rows.optString(j, ""); if (r.isEmpty()) continue;
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(r);
                }
            }
        }
        // The legacy lines are used only when the sections produced no text at all; the two are
        // never mixed.
        if (sb.length() == 0 && lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                String ln = lines.optString(i, ""); if (ln.isEmpty()) continue;
                if (sb.length() > 0) sb.append("\n");
                sb.append(ln);
            }
        }
        if (sb.length() == 0) sb.append(empty);
        return sb;
    }

    // Builds the views of one section into vs and returns their estimated height in dp.
    // A section with nothing but a header yields no views.
    static int group(Context ctx, JSONObject s, Boolean dark, List<RemoteViews> vs) {
        String pkg = ctx.getPackageName();
        String cap = s.optString("h", "");
        // A value of 0 means the theme is not forced. Each use of txt and mu below is guarded by
        // dark != null, so the layout's own colors stay in effect.
        int txt = dark == null ? 0 : (dark ? 0xFFF2F1EC : 0xFF1F2326);
        int mu = dark == null ? 0 : (dark ? 0xFF9AA4A8 : 0xFF6B7378);
        int card = dark == null ? R.drawable.pw_widget_card
                : (dark ? R.drawable.pw_widget_card_d : R.drawable.pw_widget_card_l);
        JSONObject big = s.optJSONObject("big"); JSONArray pills = s.optJSONArray("pills"); JSONArray rows = s.optJSONArray("rows");
        // Metric content (a big card or pills) takes precedence: when present, this section's rows
        // are ignored.
        boolean hasMetric = big != null || (pills != null && pills.length() > 0);
        int h = 0;
        if (!cap.isEmpty()) {
            RemoteViews r = new RemoteViews(pkg, R.layout.pw_widget_head);
            r.setTextViewText(R.id.pw_wh_t, cap.toUpperCase());
            if (dark != null) r.setTextColor(R.id.pw_wh_t, dark ? 0xFFD3B67C : 0xFFB8902F);
            // The height estimates are in dp: header 24, big card 50, pill row 50, and a text
            // block 2 plus 19 per line. For example, a header with three rows gives 24 + 2 + 57 =
            // 83.
            vs.add(r); h = 24;
        }
        if (hasMetric) {
            if (big != null) {
                RemoteViews r2 = new RemoteViews(pkg, R.layout.pw_widget_big);
                r2.setInt(R.id.pw_wb_box, "setBackgroundResource", card);
                r2.setTextViewText(R.id.pw_wb_l, big.optString("l", ""));
                r2.setTextViewText(R.id.pw_wb_v, big.optString("v", ""));
                if (dark != null) r2.setTextColor(R.id.pw_wb_l, mu);
                // A negative value is painted red regardless of the theme.
                if (big.optBoolean("neg", false)) r2.setTextColor(R.id.pw_wb_v, 0xFFF07A7A);
                else if (dark != null) r2.setTextColor(R.id.pw_wb_v, txt);
                vs.add(r2); h += 50;
            }
            if (pills != null && pills.length() > 0) {
                RemoteViews pr = new RemoteViews(pkg, R.layout.pw_widget_prow);
                // At most four pills. Only the first uses the pill1 layout; a null entry is
                // skipped but still occupies its index.
                for (int k = 0; k < pills.length() && k < 4; k++) {
                    JSONObject pp = pills.optJSONObject(k); if (pp == null) continue;
                    RemoteViews pi = new RemoteViews(pkg, k == 0 ? R.layout.pw_widget_pill1 : R.layout.pw_widget_pill2);
                    pi.setInt(R.id.pw_wq_box, "setBackgroundResource", card);
                    pi.setTextViewText(R.id.pw_wq_l, pp.optString("l", ""));
                    pi.setTextViewText(R.id.pw_wq_v, pp.optString("v", ""));
                    int labelColor = pillColor(pp.optString("c", ""), dark);
                    if (labelColor != 0) pi.setTextColor(R.id.pw_wq_l, labelColor);
                    if (dark != null) pi.setTextColor(R.id.pw_wq_v, txt);
                    pr.addView(R.id.pw_wp_row, pi);
                }
                vs.add(pr);
                return h + 50;
            }
            return h;
        }
        if (rows != null && rows.length() > 0) {
            SpannableStringBuilder tb = new SpannableStringBuilder(); int n = 0;
            for (int k = 0; k < rows.length(); k++) {
                String line = rows.optString(k, ""); if (line.isEmpty()) continue;
                if (tb.length() > 0) tb.append("\n");
                tb.append(line); n++;
            }
            // When every row is empty, the header view added above is discarded too, so draw
            // treats the section as empty.
            if (n == 0) { vs.clear(); return 0; }
            RemoteViews r3 = new RemoteViews(pkg, R.layout.pw_widget_text);
            r3.setTextViewText(R.id.pw_wt_t, tb);
            if (dark != null) r3.setTextColor(R.id.pw_wt_t, txt);
            vs.add(r3);
            // For example, a header plus two rows returns 24 + 2 + 38 = 64.
            return h + 2 + n * 19;
        }
        if (!vs.isEmpty()) vs.clear();
        return 0;
    }

    static void draw(Context ctx, AppWidgetManager mgr, int id) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.pw_widget);
        SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String wsName = "CashStudia", theme = "auto";
        JSONArray sec = null, lines = new JSONArray(), btn = new JSONArray();
        String wsId = "", empty = ctx.getString(R.string.pw_widget_empty);
        boolean wsPick = false;
        try {
            // A missing snapshot parses as "{}", leaving the defaults. If parsing fails, any
            // fields already assigned before the failure are kept.
            JSONObject data = new JSONObject(pref.getString("data", "{}"));
            wsId = data.optString("wsId", "");
            wsName = data.optString("title", "CashStudia");
            if (data.optJSONArray("lines") != null) lines = data.optJSONArray("lines");
            if (data.optJSONArray("btn") != null) btn = data.optJSONArray("btn");
            sec = data.optJSONArray("sec");
            empty = data.optString("empty", empty);
            theme = data.optString("th", "auto");
            // A new "selv" from the app drops the workspace picked inside the widget.
            String newSelv = data.optString("selv", "");
            String oldSelv = pref.getString("selv", "");
            if (!newSelv.equals(oldSelv)) {
                // apply() updates the in-memory prefs at once, so the "sel" read below already
                // sees the removal.
                pref.edit().putString("selv", newSelv).remove("sel").apply();
            }
            // Workspace picked in PwWidgetWs, shown from the cached per-workspace data in "wsd".
            String sel = pref.getString("sel", "");
            JSONObject wsd = data.optJSONObject("wsd");
            if (!sel.isEmpty() && wsd != null && wsd.optJSONObject(sel) != null) {
                JSONObject m = wsd.optJSONObject(sel);
                wsName = m.optString("title", wsName);
                sec = m.optJSONArray("sec");
                // The legacy lines are cleared so that the body fallback cannot show text from the
                // app's default workspace under the picked title.
                lines = new JSONArray();
                wsId = sel;
            }
            // The in-widget picker is offered only with more than one workspace.
            JSONArray wsl = data.optJSONArray("wsl");
            // With a missing or one-entry "wsl", the title tap goes to the app instead of the
            // picker.
            wsPick = (wsl != null && wsl.length() > 1);
        } catch (Exception ignored) {}
        if ("dark".equals(theme) || "light".equals(theme)) {
            int txt = "dark".equals(theme) ? 0xFFF2F1EC : 0xFF1F2326;
            int mu = "dark".equals(theme) ? 0xFF9AA4A8 : 0xFF6B7378;
            v.setInt(R.id.pw_w_root, "setBackgroundResource", "dark".equals(theme) ? R.drawable.pw_widget_bg_d : R.drawable.pw_widget_bg_l);
            v.setInt(R.id.pw_w_ws, "setBackgroundResource", "dark".equals(theme) ? R.drawable.pw_widget_pill_d : R.drawable.pw_widget_pill_l);
            v.setTextColor(R.id.pw_w_ws, txt);
            v.setTextColor(R.id.pw_w_body, txt);
            v.setTextColor(R.id.pw_w_set, mu);
            // The first button keeps its layout styling under every theme; only b2 to b4 are
            // restyled.
            int[] bids = {R.id.pw_w_b2, R.id.pw_w_b3, R.id.pw_w_b4};
            for (int bid : bids) { v.setInt(bid, "setBackgroundResource", "dark".equals(theme) ? R.drawable.pw_widget_btn_d : R.drawable.pw_widget_btn_l); v.setTextColor(bid, txt); }
        }
        // 15dp padding on every side.
        {
            // For example, a density of 2.0 gives 30 px of padding.
            int pad = Math.round(ctx.getResources().getDisplayMetrics().density * 15f);
            v.setViewPadding(R.id.pw_w_root, pad, pad, pad, pad);
        }
        v.setTextViewText(R.id.pw_w_ws, wsName + " ▾");
        // null = follow the system theme (layout defaults).
        Boolean dark = "dark".equals(theme) ? Boolean.TRUE : ("light".equals(theme) ? Boolean.FALSE : null);

        // RemoteViews are rebuilt from scratch on each draw, so the cards container is emptied
        // before sections are re-added.
        v.removeAllViews(R.id.pw_w_cards);

        JSONArray btns = new JSONArray();
        // btns is used only to know whether a button row will appear, which reserves its height in
        // pane below.
        for (int i = 0; i < btn.length() && i < 4; i++) {
            JSONObject b = btn.optJSONObject(i);
            if (b == null || b.optString("k", "").isEmpty()
                    || b.optString("t", "").isEmpty()) continue;
            btns.put(b);
        }

        // Height in dp available for the cards: widget height minus top bar and button row.
        int pane = 0;
        try { pane = mgr.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0); } catch (Exception ignored) {}
        if (pane <= 0) pane = 170;
        // The 68 dp top bar and the 46 dp button row are subtracted. For example, a max height of
        // 250 with buttons leaves 250 - 68 - 46 = 136 dp; with no option reported, 170 - 68 - 46 =
        // 56.
        pane = pane - 68 - (btns.length() > 0 ? 46 : 0);

        // The first non-empty group is always shown; later ones only if they still fit.
        boolean anyCards = false;
        int usedDp = 0;
        if (sec != null) {
            for (int i = 0; i < sec.length(); i++) {
                JSONObject s = sec.optJSONObject(i); if (s == null) continue;
                List<RemoteViews> vs = new ArrayList<>();
                int h = group(ctx, s, dark, vs);
                // Because this is continue rather than break, a later, smaller section can still
                // fill space that a larger skipped one left. The first non-empty section is added
                // even if it alone exceeds pane.
                if (vs.isEmpty() || (anyCards && usedDp + h > pane)) continue;
                for (RemoteViews r : vs) v.addView(R.id.pw_w_cards, r);
                anyCards = true; usedDp += h;
            }
        }
        v.setViewVisibility(R.id.pw_w_cards, anyCards ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.pw_w_body, anyCards ? View.GONE : View.VISIBLE);
        if (!anyCards) {
            // The plain-text body replaces the cards only when no section produced views.
            v.setTextViewText(R.id.pw_w_body, body(sec, lines, empty));
        }

        // Up to 4 buttons; the action carries the shown workspace id when there is one.
        int[] bIds = {R.id.pw_w_b1, R.id.pw_w_b2, R.id.pw_w_b3, R.id.pw_w_b4};
        int shown = 0;
        for (int i = 0; i < 4; i++) {
            JSONObject b = (i < btn.length()) ? btn.optJSONObject(i) : null;
            String k = b != null ? b.optString("k", "") : "";
            String t = b != null ? b.optString("t", "") : "";
            if (k.isEmpty() || t.isEmpty()) { v.setViewVisibility(bIds[i], View.GONE); continue; }
            v.setTextViewText(bIds[i], t);
            v.setViewVisibility(bIds[i], View.VISIBLE);
            // Request codes 10 to 13 keep the buttons apart from the logo, title and settings
            // intents, which use 1 to 3.
            v.setOnClickPendingIntent(bIds[i], open(ctx, k + (wsId.isEmpty() ? "" : "|ws479:" + wsId), 10 + i));
            shown++;
        }
        v.setViewVisibility(R.id.pw_w_btns, shown > 0 ? View.VISIBLE : View.GONE);

        v.setOnClickPendingIntent(R.id.pw_w_logo, open(ctx, "open", 1));
        // Several workspaces: the native picker; otherwise the app handles the tap.
        if (wsPick) {
            Intent pi = new Intent(ctx, PwWidgetWs.class);
            pi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Request code 2 is reused by open below, but the target component differs, so the two
            // PendingIntents do not collide.
            v.setOnClickPendingIntent(R.id.pw_w_ws, PendingIntent.getActivity(ctx, 2, pi,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            v.setOnClickPendingIntent(R.id.pw_w_ws, open(ctx, "wspick406", 2));
        }
        v.setOnClickPendingIntent(R.id.pw_w_set, open(ctx, "wset406", 3));
        // Nothing is shown until this push; every setter above only records changes on v.
        mgr.updateAppWidget(id, v);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        // A resize changes OPTION_APPWIDGET_MAX_HEIGHT and with it how many sections fit, so the
        // widget is fully redrawn.
        draw(ctx, mgr, id);
    }

    // Label color of a pill by category; 0 keeps the layout default.
    private static int pillColor(String c, Boolean dark) {
        // Category colors are fixed across themes; only "gold" and unknown categories depend on
        // the theme and return 0 when none is forced.
        switch (c) {
            case "inc":
                return 0xFF58C48A;
            case "inv":
                return 0xFFEFB86E;
            case "nec":
                return 0xFFF35B64;
            case "oth":
                return 0xFFBA55DB;
            case "gold":
                if (dark == null) return 0;
                return dark ? 0xFFD3B67C : 0xFFB8902F;
            default:
                if (dark == null) return 0;
                return dark ? 0xFF9AA4A8 : 0xFF6B7378;
        }
    }
}
