/*
 * Turns data-only push messages flagged with n431 into local reminder notifications, and records
 * taps on them in one private SharedPreferences file for the app to collect. All state in that
 * file is JSON text under the keys texts, closed, shown and tap. putTexts and putClosed fill texts
 * and closed. show reads both, plus the shown log that limits each workspace and key pair to one
 * notification. Each notification and its buttons carry a PendingIntent built by tapPi; keepTap
 * stores the tapped intent's record, and takeTap hands it out once.
 */
package app.galnolor.cashflow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows reminder pushes as local notifications, using texts cached from the app, and keeps
 * notification taps for the app to pick up.
 */
public class PwPush {

    static final String PREFS = "pw_push431";
    /**
     * Extra name for the event key; the other tap extras use it as a prefix, with _ws, _kind,
     * _act, _x and _id appended.
     */
    static final String EXTRA = "pw_push431";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Parses the JSON text stored under key. A missing key parses "{}" and unparsable text also
     * yields an empty object, so callers never get null.
     */
    static JSONObject obj(Context c, String key) {
        try { return new JSONObject(prefs(c).getString(key, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    /** Stable notification id per workspace + event key. */
    static int idOf(String ws, String key) {
        String s = ws + "|" + key;
        // A polynomial hash kept below 90,000,000 by the modulo at each step; Math.abs then gives
        // 0..89,999,999, so ids fall in 1,600,000,000..1,689,999,999. Example: ws "a" and key "b"
        // hash "a|b" as 13 → 500 → 15624 → 484442, giving id 1,600,484,442.
        int h = 13;
        for (char ch : s.toCharArray()) h = (h * 31 + ch) % 90_000_000;
        return 1_600_000_000 + Math.abs(h);
    }

    /**
     * Caches the notification texts of one workspace (at most 600 rows), keyed by event key.
     * An empty list drops the workspace's cache.
     */
    static synchronized void putTexts(Context c, String ws, JSONArray arr) {
        try {
            JSONObject all = obj(c, "texts");
            JSONObject mine = new JSONObject();
            // Rows after the first 600 are ignored, and entries that are not objects or have no k
            // are skipped.
            for (int i = 0; i < arr.length() && i < 600; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String k = o.optString("k", "");
                if (k.isEmpty()) continue;
                // Stored as the positional array [title, body, subtext, action, label1, label2];
                // show reads it back by indexes 0..5.
                JSONArray row = new JSONArray();
                row.put(o.optString("t", ""));
                row.put(o.optString("b", ""));
                row.put(o.optString("w", ""));
                row.put(o.optString("a", ""));   // push action: "pay" | "eve" | ""
                row.put(o.optString("l1", "")); // action button 1 label
                row.put(o.optString("l2", "")); // action button 2 label
                mine.put(k, row);
            }
            // The workspace's map is replaced whole, so keys absent from arr are dropped. With no
            // valid rows the workspace entry is removed, and other workspaces are left as they
            // were.
            if (mine.length() > 0) all.put(ws, mine); else all.remove(ws);
            prefs(c).edit().putString("texts", all.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Drops all cached texts. */
    static synchronized void forgetTexts(Context c) {
        try { prefs(c).edit().remove("texts").apply(); } catch (Exception ignored) {}
    }

    /**
     * Replaces the whole closed map, which isClosed reads as workspace → array of ids; null stores
     * an empty map.
     */
    static synchronized void putClosed(Context c, JSONObject map) {
        try { prefs(c).edit().putString("closed", map == null ? "{}" : map.toString()).apply(); } catch (Exception ignored) {}
    }

    static boolean isClosed(Context c, String ws, String oid) {
        // Without an id nothing counts as closed; otherwise the workspace's array is scanned
        // linearly for an equal string.
        if (oid == null || oid.isEmpty()) return false;
        try {
            JSONArray a = obj(c, "closed").optJSONArray(ws);
            if (a == null) return false;
            for (int i = 0; i < a.length(); i++) if (oid.equals(a.optString(i))) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Builds/presents the notification for one reminder push. Returns true if the message was
     * handled here (shown or deliberately suppressed), false if it isn't one of ours.
     */
    @SuppressWarnings("deprecation")
    static synchronized boolean show(Context c, Map<String, String> d) {
        // Only messages whose n431 field is exactly "1" are handled here; returning false lets the
        // caller pass the rest on.
        if (d == null || !"1".equals(d.get("n431"))) return false;

        String kind = val(d, "kind"), key = val(d, "key"), ws = val(d, "ws");
        if (key.isEmpty()) return false;                                    // not a reminder we built

        // Suppressed states still count as handled.
        if (isClosed(c, ws, val(d, "oid"))) return true;
        // Agreement alarms held by the local alarm schedule are not shown again from the push.
        if (key.startsWith("ag388|") && PwAlarm.holdsOcc(c, ws, val(d, "oid"))) return true;

        long now = System.currentTimeMillis();
        // Failures in this block are swallowed and the notification is still posted, so an
        // unreadable log errs toward showing.
        try {
            JSONObject shown = obj(c, "shown");
            JSONObject pruned = new JSONObject();
            // The log key joins workspace and event key, so the same key in two workspaces is
            // tracked separately.
            String rk = ws + "|" + key;
            if (shown.has(rk)) return true;                                 // already shown once — stay quiet
            shown.put(rk, now);
            Iterator<String> it = shown.keys();
            // Entries older than 40 days (3,456,000,000 ms, hence the long literal) are dropped on
            // each write. The new entry always survives because its age is 0. A pair pruned this
            // way can notify again.
            while (it.hasNext()) { String k = it.next(); if (now - shown.optLong(k) < 40L * 86_400_000L) pruned.put(k, shown.optLong(k)); }
            prefs(c).edit().putString("shown", pruned.toString()).apply();
        } catch (Exception ignored) {}

        // The payload is the baseline; non-empty cached texts for this workspace take precedence.
        String title = val(d, "title"), body = val(d, "body"), sub = val(d, "wn");
        String a = "", l1 = "", l2 = "";
        try {
            JSONObject mine = obj(c, "texts").optJSONObject(ws);
            JSONArray row = mine == null ? null : mine.optJSONArray(key);
            // Snoozed and time-suffixed keys fall back to the row of their base key.
            if (row == null && mine != null && key.endsWith("|snz415"))
                row = mine.optJSONArray(key.substring(0, key.length() - 7));
            // The snooze suffix is 7 characters, so "k|snz415" falls back to row "k". This pattern
            // strips a trailing "|z" plus a yyyy-MM-ddTHH:mm stamp, cutting at the last "|z".
            if (row == null && mine != null && key.matches(".*\\|z\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d$"))
                row = mine.optJSONArray(key.substring(0, key.lastIndexOf("|z")));
            if (row != null) {
                // Title, body and subtext are overridden only by non-empty cached values, while
                // the action and button labels come only from the cache, so with no row no buttons
                // are added.
                if (!row.optString(0, "").isEmpty()) title = row.optString(0);
                if (!row.optString(1, "").isEmpty()) body = row.optString(1);
                if (!row.optString(2, "").isEmpty()) sub = row.optString(2);
                a = row.optString(3, ""); l1 = row.optString(4, ""); l2 = row.optString(5, "");
            }
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return true;
        String ch = val(d, "ch");
        // A channel named in the payload is used on Android 8+ only if it already exists;
        // otherwise, or when none is named, cs_default is used. Below 8 channels are ignored, so
        // any non-empty id passes.
        if (ch.isEmpty() || (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(ch) == null)) ch = defaultChannel(c, nm);

        // The same ws and key always give the same id, so a repeat notify replaces the earlier
        // notification, and keepTap cancels buttons' notifications by this id.
        int id = idOf(ws, key);
        JSONObject x = new JSONObject();
        // Only task, bk and day are copied into the JSON that travels back with a tap; empty
        // values are left out.
        try { for (String k : new String[]{"task", "bk", "day"}) if (!val(d, k).isEmpty()) x.put(k, val(d, k)); } catch (Exception ignored) {}
        PendingIntent contentPi = tapPi(c, id, key, ws, kind, x, "");
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, ch)
            .setSmallIcon(R.drawable.ic_stat_cashstudia).setColor(0xFFD3B67C)
            .setContentTitle(title.isEmpty() ? "CashStudia" : title).setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true).setContentIntent(contentPi);
        if (!sub.isEmpty()) b.setSubText(sub);
        // Pay-date → [Paid] [Snooze], Event → [add]; others are tap-to-open only.
        if ("pay".equals(a) && !l1.isEmpty() && !l2.isEmpty())
            b.addAction(0, l1, tapPi(c, id, key, ws, kind, x, "pay"))
             .addAction(0, l2, tapPi(c, id, key, ws, kind, x, "snz"));
        else if ("eve".equals(a) && !l1.isEmpty())
            b.addAction(0, l1, tapPi(c, id, key, ws, kind, x, "add"));
        try { nm.notify(id, b.build()); } catch (SecurityException ignored) {}  // POST_NOTIFICATIONS denied
        // true even when nothing was posted (no manager, or permission denied), so the service
        // does not forward the message.
        return true;
    }

    /** Opens the app with the tap record; act is empty for the body tap or names the button. */
    static PendingIntent tapPi(Context c, int id, String key, String ws, String kind, JSONObject x, String act) {
        // An empty kind is sent as "reminder". The act value is appended to the data path so that
        // body and button intents differ.
        Intent i = new Intent(c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setData(Uri.parse("pw431://push/" + id + (act.isEmpty() ? "" : "/" + act)))
            .putExtra(EXTRA, key).putExtra(EXTRA + "_ws", ws)
            .putExtra(EXTRA + "_kind", kind.isEmpty() ? "reminder" : kind).putExtra(EXTRA + "_act", act)
            .putExtra(EXTRA + "_x", x == null ? "{}" : x.toString())
            .putExtra(EXTRA + "_id", id)
            .putExtra(MainActivity.TOK_EXTRA, MainActivity.tok(c));
        // The request code is always 0, and extras don't make intents distinct, so each
        // PendingIntent stays separate only through its data URI carrying id and action.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching one. FLAG_IMMUTABLE is one of the
        // mutability flags Android 12+ requires.
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A tap landed on our notification: store the record for the app to take. */
    static void keepTap(Context c, Intent intent) {
        try {
            // Intents without the key extra are ignored, including one already stored, since its
            // extra is removed below.
            String key = intent == null ? null : intent.getStringExtra(EXTRA);
            if (key == null || key.isEmpty()) return;
            JSONObject t = new JSONObject();
            t.put("key", key);
            t.put("ws", String.valueOf(intent.getStringExtra(EXTRA + "_ws")));
            t.put("kind", String.valueOf(intent.getStringExtra(EXTRA + "_kind")));
            t.put("t", System.currentTimeMillis());
            String act = intent.getStringExtra(EXTRA + "_act"); t.put("act", act == null ? "" : act);
            // A malformed x extra only leaves x out; the rest of the record is still stored.
            try { t.put("x", new JSONObject(String.valueOf(intent.getStringExtra(EXTRA + "_x")))); } catch (Exception ignored) {}
            // A button tap dismisses its notification.
            if (act != null && !act.isEmpty()) {
                try {
                    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Body taps need no cancel because the builder sets auto-cancel, but action
                    // buttons do not dismiss a notification on their own. A missing id extra falls
                    // back to 0.
                    if (nm != null) nm.cancel(intent.getIntExtra(EXTRA + "_id", 0));
                } catch (Exception ignored) {}
            }
            // Only one tap is kept; a newer tap overwrites one not yet taken.
            prefs(c).edit().putString("tap", t.toString()).apply();
            intent.removeExtra(EXTRA);    // the same intent must not store the tap again
        } catch (Exception ignored) {}
    }

    /** One-shot: returns (and clears) a tap stored within the last 10 minutes. */
    static synchronized JSONObject takeTap(Context c) {
        JSONObject t = obj(c, "tap");
        // The stored tap is removed before the checks, so a stale or keyless record is discarded
        // too, not only a valid one consumed.
        prefs(c).edit().remove("tap").apply();
        // 10 minutes is 600,000 ms; an older record, or one without a key, returns null.
        if (t.optString("key", "").isEmpty() || System.currentTimeMillis() - t.optLong("t") > 10L * 60_000L) return null;
        return t;
    }

    /**
     * Shares the cs_default id with the sound plugin's channels and never replaces an existing
     * one. The id is returned even below Android 8, where NotificationCompat ignores channels.
     */
    static String defaultChannel(Context c, NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("cs_default") == null) {
            NotificationChannel nc = new NotificationChannel("cs_default", "CashStudia", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(nc);
        }
        return "cs_default";
    }

    /**
     * Missing keys read as empty strings, so callers test isEmpty rather than null; d itself must
     * be non-null.
     */
    private static String val(Map<String, String> d, String k) { String v = d.get(k); return v == null ? "" : v; }
}
