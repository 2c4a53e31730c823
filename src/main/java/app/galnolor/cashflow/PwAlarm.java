/*
 * The alarms plugin. The page hands over alarm specs (JSON: id, at in epoch ms, title, body, snd,
 * once, ws, task, oid, urgent, loud, choose), which are kept in SharedPreferences under "al" so they
 * outlive the process, and scheduled with AlarmManager to the nested Fire receiver. At its time an
 * alarm rings: urgent ones through PwAlarmService on a quiet channel, others on the sound channels
 * of PwSoundPlugin; the notification's full-screen intent opens PwAlarmActivity. The answer from
 * that screen comes back through act: postponements reschedule the alarm (kept in "snz" until it
 * rings again), other answers end it. Events for the page collect under "ev" until take hands them
 * out. The same plugin lets the page fill PwPush's texts and closed map, take a push tap, and put or
 * take the widget's data.
 */
package app.galnolor.cashflow;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PwAlarm")
public class PwAlarm extends Plugin {
    static final String PREFS = "pw_alarm418";
    /** Minutes that a plain "snz" postpones, the alarm screen's default step. */
    static final int SNOOZE_MIN = 5;
    private static final String QUIET = "cs_urgent_quiet";

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    private static JSONObject obj(Context c, String key) {
        try { return new JSONObject(prefs(c).getString(key, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    private static void put(Context c, String key, Object v) { prefs(c).edit().putString(key, v.toString()).apply(); }

    /** Records alarm id as postponed until at; 0 clears it. */
    private static synchronized void postponeUntil(Context ctx, int id, long at) {
        JSONObject snz = obj(ctx, "snz");
        try { if (at > 0) snz.put(String.valueOf(id), at); else snz.remove(String.valueOf(id)); } catch (Exception ignored) {}
        put(ctx, "snz", snz);
    }

    /** Whether an answer from the alarm screen postpones the alarm rather than ending it. */
    static boolean postpones(String action) {
        return "snz".equals(action) || "plus".equals(action) || "minus".equals(action)
            || action.startsWith("m:") || action.startsWith("a:");
    }

    /** The alarm's spec while it is set and unanswered, else null. */
    static synchronized JSONObject find(Context ctx, int id) {
        return id == 0 ? null : obj(ctx, "al").optJSONObject(String.valueOf(id));
    }

    /** The page's label for key, else def. */
    static String label(Context ctx, String key, String def) {
        String v = obj(ctx, "lb").optString(key, "");
        return v.isEmpty() ? def : v;
    }

    /** Until its postponed time, the alarm counts as postponed. */
    static boolean isPostponed(Context ctx, int id) {
        return obj(ctx, "snz").optLong(String.valueOf(id)) > System.currentTimeMillis();
    }

    static boolean holdsOcc(Context ctx, String ws, String oid) {
        if (oid == null || oid.isEmpty()) return false;
        JSONObject all = obj(ctx, "al");
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            JSONObject al = all.optJSONObject(it.next());
            if (al != null && ws.equals(al.optString("ws")) && oid.equals(al.optString("oid"))) return true;
        }
        return false;
    }

    /** Records an event for the page; at is the time it concerns (0 when none). */
    static synchronized void event(Context ctx, JSONObject ev, String type, long at, boolean hub) {
        try {
            JSONObject e = new JSONObject(ev.toString());
            e.put("type", type).put("at", at).put("hub", hub).put("t", System.currentTimeMillis());
            JSONArray list;
            try { list = new JSONArray(prefs(ctx).getString("ev", "[]")); } catch (Exception x) { list = new JSONArray(); }
            list.put(e);
            put(ctx, "ev", list);
        } catch (Exception ignored) {}
    }

    private static PendingIntent firePi(Context ctx, int id) {
        Intent i = new Intent(ctx, Fire.class).setData(Uri.parse("pw418://fire/" + id)).putExtra("id", id);
        return PendingIntent.getBroadcast(ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void schedule(Context ctx, int id, long at) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Without the exact-alarm permission the alarm is still set, only inexactly.
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, firePi(ctx, id)); }
        catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, firePi(ctx, id)); }
    }

    /** Stops and removes alarm id: its schedule, spec, notification, service sound and screen. */
    static synchronized void clearRing(Context ctx, int id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(firePi(ctx, id));
        JSONObject all = obj(ctx, "al");
        all.remove(String.valueOf(id));
        put(ctx, "al", all);
        postponeUntil(ctx, id, 0);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(id);
        PwAlarmService.dismiss(id);
        PwAlarmActivity.close(id);
    }

    /** The answer from the alarm screen: a postponement ("snz", "m:N", …) or an end ("seen", "done"). */
    static void act(Context ctx, int id, String action) {
        JSONObject al = find(ctx, id);
        if (al == null) return;
        JSONObject ev = new JSONObject();
        try { ev.put("id", id).put("task", al.optString("task")).put("ws", al.optString("ws")).put("oid", al.optString("oid")); }
        catch (Exception ignored) {}
        boolean hub = al.optBoolean("choose");
        if (postpones(action)) {
            long now = System.currentTimeMillis(), at = now + SNOOZE_MIN * 60_000L;
            try {
                if (action.startsWith("m:")) at = now + Long.parseLong(action.substring(2)) * 60_000L;
                else if (action.startsWith("a:")) at = Long.parseLong(action.substring(2));
            } catch (NumberFormatException ignored) {}
            postponeUntil(ctx, id, at);
            schedule(ctx, id, at);
            event(ctx, ev, "snz", at, hub);
        } else {
            clearRing(ctx, id);
            event(ctx, ev, action, 0L, hub);
        }
    }

    /** The alarm's notification; full adds the full-screen intent to the alarm screen. */
    static NotificationCompat.Builder ringBuilder(Context ctx, JSONObject al, String channel, boolean full) {
        int id = al.optInt("id");
        Intent open = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setData(Uri.parse("pw418://open/" + id))
            .putExtra(MainActivity.TOK_EXTRA, MainActivity.tok(ctx))
            .putExtra("pw_alarm418", al.optString("task"))
            .putExtra("pw_alarm418_ws", al.optString("ws"))
            .putExtra("pw_alarm418_choose", al.optBoolean("choose"));
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_cashstudia).setColor(0xFFD3B67C)
            .setContentTitle(al.optString("title", "CashStudia")).setContentText(al.optString("body"))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(al.optString("body")))
            .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (full) b.setFullScreenIntent(PendingIntent.getActivity(ctx, id, screen(ctx, al),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);
        return b;
    }

    private static Intent screen(Context ctx, JSONObject al) {
        int id = al.optInt("id");
        Intent i = new Intent(ctx, PwAlarmActivity.class).setData(Uri.parse("pw418://full/" + id))
            .putExtra("id", id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (al.optBoolean("once")) i.putExtra("once", true);
        return i;
    }

    /** Re-posts the alarm's notification without sound while its screen shows. */
    static void quietCarrier(Context ctx, int id) {
        JSONObject al = find(ctx, id);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (al == null || nm == null) return;
        try {
            nm.notify(id, ringBuilder(ctx, al, urgentQuietChannel(ctx), false)
                .setOnlyAlertOnce(true).setSilent(true).build());
        } catch (SecurityException ignored) {}
    }

    /** A sound-less high-importance channel, for alarms whose sound the service plays. */
    static String urgentQuietChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(QUIET) == null) {
            NotificationChannel ch = new NotificationChannel(QUIET, "CashStudia · " + label(ctx, "urgent", "Urgent alarm"),
                NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
        return QUIET;
    }

    /** A picked uri, a bundled sound by its PwSoundPlugin id, the phone's default ("phone"), else null. */
    static Uri soundUri(Context ctx, JSONObject snd, boolean loud) {
        if (snd == null) return null;
        String uri = snd.optString("uri", ""), id = snd.optString("id", "");
        if (!uri.isEmpty()) return Uri.parse(uri);
        if ("phone".equals(id))
            return RingtoneManager.getDefaultUri(loud ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION);
        return bundled(ctx, id);
    }

    /** The uri of a sound that PwSoundPlugin bundles under id, else null. */
    private static Uri bundled(Context ctx, String id) {
        for (String[] s : PwSoundPlugin.OURS) if (s[0].equals(id)) return PwSoundPlugin.rawUri(ctx, s[1]);
        return null;
    }

    /** The PwSoundPlugin channel for the alarm's sound: ca_ when loud, else cs_. */
    private static String channel(Context ctx, JSONObject al) {
        JSONObject snd = al.optJSONObject("snd");
        String id = snd == null ? "" : snd.optString("id", "");
        String pre = al.optBoolean("loud") ? "ca_" : "cs_";
        if (id.startsWith("pick")) id = "pick_" + id.substring(4);
        else if ("silent".equals(id)) pre = "cs_";
        else if (bundled(ctx, id) == null) id = "default";
        if (Build.VERSION.SDK_INT < 26) return pre + id;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(pre + id) == null) PwSoundPlugin.makeChannels(ctx);
        return nm.getNotificationChannel(pre + id) != null ? pre + id : pre + "default";
    }

    /** Rings the alarm now. */
    static void ring(Context ctx, JSONObject al) {
        int id = al.optInt("id");
        if (al.optBoolean("urgent")) {
            PwAlarmService.start(ctx, al, ringBuilder(ctx, al, urgentQuietChannel(ctx), true).build());
        } else {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            try { if (nm != null) nm.notify(id, ringBuilder(ctx, al, channel(ctx, al), true).build()); }
            catch (SecurityException ignored) {}
        }
        // With the app in front the full-screen intent only peeks, so the screen opens directly.
        if (MainActivity.visible) try { ctx.startActivity(screen(ctx, al)); } catch (Exception ignored) {}
    }

    /** Schedules every stored alarm again; one whose time passed rings now. */
    static void rearm(Context ctx) {
        JSONObject all = obj(ctx, "al"), snz = obj(ctx, "snz");
        long now = System.currentTimeMillis();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONObject al = all.optJSONObject(k);
            if (al == null) continue;
            long at = snz.optLong(k, al.optLong("at"));
            if (at > now) schedule(ctx, al.optInt("id"), at); else ring(ctx, al);
        }
    }

    /** A new token for our own intents (old ones stop counting), and the widget redrawn with it. */
    static void retoken(Context ctx) {
        synchronized (MainActivity.class) { ctx.getSharedPreferences("pw533", Context.MODE_PRIVATE).edit().remove("t").commit(); }
        MainActivity.tok(ctx);
        try { PwWidget.refresh(ctx); } catch (Exception ignored) {}
    }

    /** The time zone changed: the page is told, and the alarms are set again. */
    static void tzMoved(Context ctx) {
        JSONObject ev = new JSONObject();
        try { ev.put("tz", TimeZone.getDefault().getID()); } catch (Exception ignored) {}
        event(ctx, ev, "tz", System.currentTimeMillis(), false);
        rearm(ctx);
    }

    /** Fires an alarm at its time. */
    public static class Fire extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int id = intent == null ? 0 : intent.getIntExtra("id", 0);
            JSONObject al = find(ctx, id);
            if (al == null) return;
            postponeUntil(ctx, id, 0);
            ring(ctx, al);
        }
    }

    // ── The page's methods ─────────────────────────────────────────────

    /** Sets one alarm (the data) or a list ("alarms"); an id set again is replaced. */
    @PluginMethod
    public void set(PluginCall call) {
        JSONArray list = call.getData().optJSONArray("alarms");
        if (list == null) list = new JSONArray().put(call.getData());
        Context ctx = getContext();
        int n = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject al = list.optJSONObject(i);
            if (al == null || al.optInt("id") == 0 || al.optLong("at") <= 0) continue;
            int id = al.optInt("id");
            synchronized (PwAlarm.class) {
                JSONObject all = obj(ctx, "al");
                try { all.put(String.valueOf(id), al); } catch (Exception ignored) {}
                put(ctx, "al", all);
            }
            postponeUntil(ctx, id, 0);
            schedule(ctx, id, al.optLong("at"));
            n++;
        }
        if (n == 0) { call.reject("No alarm", "invalid"); return; }
        JSObject out = new JSObject(); out.put("count", n); call.resolve(out);
    }

    /** Cancels alarm "id", or each of "ids". */
    @PluginMethod
    public void cancel(PluginCall call) {
        JSONArray ids = call.getData().optJSONArray("ids");
        if (ids == null) ids = new JSONArray().put(call.getData().optInt("id"));
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) != 0) clearRing(getContext(), ids.optInt(i));
        call.resolve();
    }

    /** Replaces the labels that the alarm screen shows. */
    @PluginMethod
    public void labels(PluginCall call) {
        JSONObject lb = call.getData().optJSONObject("labels");
        put(getContext(), "lb", lb == null ? new JSONObject() : lb);
        call.resolve();
    }

    /** Hands out the recorded events, each once. */
    @PluginMethod
    public void take(PluginCall call) {
        JSONArray list;
        synchronized (PwAlarm.class) {
            try { list = new JSONArray(prefs(getContext()).getString("ev", "[]")); } catch (Exception e) { list = new JSONArray(); }
            prefs(getContext()).edit().remove("ev").apply();
        }
        JSObject out = new JSObject(); out.put("events", list); call.resolve(out);
    }

    /** Caches one workspace's reminder texts ("ws", "texts") for PwPush. */
    @PluginMethod
    public void texts(PluginCall call) {
        JSONArray arr = call.getData().optJSONArray("texts");
        PwPush.putTexts(getContext(), call.getString("ws", ""), arr == null ? new JSONArray() : arr);
        call.resolve();
    }

    @PluginMethod
    public void forgetTexts(PluginCall call) {
        PwPush.forgetTexts(getContext());
        call.resolve();
    }

    /** Replaces the map of closed items ("closed": workspace → ids) that PwPush leaves quiet. */
    @PluginMethod
    public void closed(PluginCall call) {
        PwPush.putClosed(getContext(), call.getData().optJSONObject("closed"));
        call.resolve();
    }

    /** The last push tap, once, or null. */
    @PluginMethod
    public void takeTap(PluginCall call) {
        JSONObject t = PwPush.takeTap(getContext());
        JSObject out = new JSObject(); out.put("tap", t == null ? JSONObject.NULL : t); call.resolve(out);
    }

    /** Stores the widget's snapshot ("data") and redraws the widget. */
    @PluginMethod
    public void widget(PluginCall call) {
        JSONObject data = call.getData().optJSONObject("data");
        if (data == null) { call.reject("No data", "invalid"); return; }
        getContext().getSharedPreferences(PwWidget.PREFS, Context.MODE_PRIVATE).edit().putString("data", data.toString()).commit();
        PwWidget.refresh(getContext());
        call.resolve();
    }

    /** The widget button's action that opened the app ("take", "takeAt"), once, or null. */
    @PluginMethod
    public void widgetTake(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences(PwWidget.PREFS, Context.MODE_PRIVATE);
        String take = p.getString("take", "");
        long at = p.getLong("takeAt", 0L);
        p.edit().remove("take").remove("takeAt").apply();
        JSObject out = new JSObject();
        out.put("take", take.isEmpty() ? JSONObject.NULL : take);
        out.put("takeAt", at);
        call.resolve(out);
    }
}
