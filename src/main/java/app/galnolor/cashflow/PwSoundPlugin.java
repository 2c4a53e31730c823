/*
 * A Capacitor plugin that creates notification channels for bundled and picked sounds, runs the
 * system ringtone picker, previews sounds, and checks or opens the settings that alarms depend on.
 * Channels come in pairs: cs_ ones use notification-usage audio attributes, while their ca_ twins
 * use alarm usage and so play on the alarm stream. makeChannels runs on load and on loud. A picked
 * uri gets its channels through pickChannel, either from onPicked after pick or from channel for a
 * uri the caller kept. Preview playback holds one MediaPlayer in player, and stopNow ends it
 * before each new play.
 */
package app.galnolor.cashflow;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Notification sounds: channels per bundled or picked sound (a "cs_" notification-stream family and
 * a "ca_" alarm-stream "loud" family), the system sound picker, sound preview, and checks/shortcuts
 * for the settings that keep alarms working.
 */
@CapacitorPlugin(name = "PwSound")
public class PwSoundPlugin extends Plugin {

    /**
     * s[0] is the channel suffix and the play id, and s[1] the res/raw file name. Each row yields
     * one cs_ and one ca_ channel.
     */
    static final String[][] OURS = { // id, raw resource, neutral label
        { "bell", "pw_bell", "Bell" }, { "melody", "pw_melody", "Melody" },
        { "alarm", "pw_alarm", "Alarm" }, { "drop", "pw_drop", "Drop" },
    };

    /** Localized word for a channel name; falls back to the key itself. */
    private static String word(Context c, String key) {
        // Returns the key itself when it has no case or the string lookup throws, so a channel
        // name is always built.
        try {
            switch (key) {
                case "bell": return c.getString(R.string.pw_ch_bell);
                case "melody": return c.getString(R.string.pw_ch_melody);
                case "alarm": return c.getString(R.string.pw_ch_alarm);
                case "drop": return c.getString(R.string.pw_ch_drop);
                case "loud": return c.getString(R.string.pw_ch_loud);
                case "sound": return c.getString(R.string.pw_ch_sound);
                case "silent": return c.getString(R.string.pw_ch_silent);
            }
        } catch (Exception ignored) {}
        return key;
    }

    private Ringtone playing;
    /**
     * The preview now playing, or null; play and stopNow replace and release it.
     */
    private MediaPlayer player;
    private ActivityResultLauncher<Intent> pickLauncher;
    /**
     * The call waiting for the picker result. onPicked clears it before resolving, so one result
     * answers it at most once.
     */
    private PluginCall pickCall;

    @Override
    public void load() {
        // Activity result launchers must be registered before the activity is started, which is
        // why this happens in load and not in pick.
        pickLauncher = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPicked);
        // A channel creation failure is swallowed so that plugin load still completes.
        try { makeChannels(getContext()); } catch (Exception ignored) {}
    }

    private static AudioAttributes attrs() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    }

    /** Alarm-stream attributes for the loud channels. */
    private static AudioAttributes alarmAttrs() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    }

    private static void loudChannel(NotificationManager nm, String id, String name, Uri uri) {
        NotificationChannel loud = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        // A channel's sound and attributes are fixed once it exists; creating the same id again
        // only updates its name, so these settings apply only on first creation.
        loud.setSound(uri, alarmAttrs());
        loud.enableVibration(true);
        nm.createNotificationChannel(loud);
    }

    static Uri rawUri(Context c, String name) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + name);
    }

    /** Creates (or renames) every fixed channel: one per bundled sound, default and silent, plus the
     * loud twins. Android 8+ only. */
    static void makeChannels(Context c) {
        // Channels exist only from Android 8 (API 26); below it there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creates 11 channels in all: a cs_ and a ca_ channel for each of the 4 bundled sounds,
        // plus cs_default, cs_silent and ca_default. Rerunning only refreshes the names of
        // existing ids, which picks up the localized words again.
        for (String[] s : OURS) {
            NotificationChannel ch = new NotificationChannel("cs_" + s[0],
                "CashStudia · " + word(c, s[0]), NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(rawUri(c, s[1]), attrs());
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        // cs_default is also PwPush.defaultChannel's fallback id; whichever call creates it first
        // fixes its sound.
        NotificationChannel def = new NotificationChannel("cs_default", "CashStudia", NotificationManager.IMPORTANCE_HIGH);
        def.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs());
        def.enableVibration(true);
        nm.createNotificationChannel(def);
        // Sound-less channel; vibration kept.
        NotificationChannel sil = new NotificationChannel("cs_silent",
            "CashStudia · " + word(c, "silent"), NotificationManager.IMPORTANCE_HIGH);
        // A null sound makes the channel silent, while vibration still applies.
        sil.setSound(null, null);
        sil.enableVibration(true);
        nm.createNotificationChannel(sil);
        // Alarm-stream twins.
        for (String[] s : OURS)
            loudChannel(nm, "ca_" + s[0],
                "CashStudia · " + word(c, s[0]) + " · " + word(c, "loud"), rawUri(c, s[1]));
        loudChannel(nm, "ca_default",
            "CashStudia · " + word(c, "loud"), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    /** One picked sound = one stable id, derived from its uri. */
    private static String idOf(Uri uri) {
        // %08x prints the 32-bit hash as exactly 8 hex digits, with negatives as two's complement,
        // so the id is always "pick" plus 8 characters. Equal uri strings always map to the same
        // id; different strings can collide.
        return "pick" + String.format("%08x", uri.toString().hashCode());
    }

    /** Creates the notification channel and its loud twin for a picked sound and returns its id. */
    private static String pickChannel(Context c, Uri uri, String title) {
        String id = idOf(uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // An empty or missing title falls back to the localized word for sound.
                String label = title == null || title.isEmpty() ? word(c, "sound") : title;
                // Channel ids replace the "pick" prefix with "cs_pick_" and "ca_pick_", while the
                // method returns the bare pick id, not a channel id. Below Android 8 only the id
                // is computed.
                NotificationChannel ch = new NotificationChannel("cs_pick_" + id.substring(4),
                    "CashStudia · " + label, NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(uri, attrs());
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
                loudChannel(nm, "ca_pick_" + id.substring(4),
                    "CashStudia · " + label + " · " + word(c, "loud"), uri);
            }
        }
        return id;
    }

    /** Opens the system sound picker; the result arrives in onPicked. */
    @PluginMethod
    public void pick(PluginCall call) {
        pickCall = call;
        // TYPE_ALL lists ringtone, notification and alarm sounds. The default entry is shown and
        // silent is hidden, so a pick yields a uri rather than silence.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        String cur = call.getString("uri", "");
        // A stored uri preselects the current choice in the picker.
        if (cur != null && !cur.isEmpty())
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(cur));
        try {
            pickLauncher.launch(intent);
        } catch (Exception e) {
            // Cleared on failure so that a later picker result cannot resolve the rejected call.
            pickCall = null;
            call.reject("The phone has no sound picker");
        }
    }

    private void onPicked(ActivityResult result) {
        PluginCall call = pickCall;
        pickCall = null;
        // With no pending call this result has no one to answer.
        if (call == null) return;
        Intent data = result.getData();
        Uri uri = data == null ? null : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // Backing out, or returning without a picked uri, resolves with cancelled: true instead of
        // rejecting.
        if (uri == null) { JSObject c = new JSObject(); c.put("cancelled", true); call.resolve(c); return; }

        String title = "";
        try {
            // The title only labels the channel; a failed lookup leaves it empty, and pickChannel
            // then uses the fallback word.
            Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
            if (r != null) title = r.getTitle(getContext());
        } catch (Exception ignored) {}
        String channel = pickChannel(getContext(), uri, title);

        JSObject out = new JSObject();
        out.put("id", channel);
        out.put("uri", uri.toString());
        out.put("title", title);
        call.resolve(out);
    }

    /** Re-creates the channel pair for a stored picked sound. */
    @PluginMethod
    public void channel(PluginCall call) {
        String uri = call.getString("uri", "");
        if (uri == null || uri.isEmpty()) { call.reject("No sound"); return; }
        JSObject out = new JSObject();
        // The same uri string always gives the same id, so this reaches the channels made when the
        // sound was picked; an existing channel keeps its sound and only gets the name.
        out.put("id", pickChannel(getContext(), Uri.parse(uri), call.getString("title", "")));
        call.resolve(out);
    }

    /** Plays a uri, the phone's default notification sound ("phone") or a bundled sound by id.
     * Resolves { ok }, false when nothing could be played. */
    @PluginMethod
    public void play(PluginCall call) {
        // Any earlier preview stops first, so only one plays at a time.
        stopNow();
        String id = call.getString("id", "");
        Uri uri = null;
        String src = call.getString("uri", "");
        // Precedence: an explicit uri, then "phone" for the default notification sound, then a
        // bundled id. An unknown id leaves uri null and resolves with ok false.
        if (src != null && !src.isEmpty()) uri = Uri.parse(src);
        else if ("phone".equals(id)) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        else for (String[] s : OURS) if (s[0].equals(id)) uri = rawUri(getContext(), s[1]);

        JSObject out = new JSObject();
        if (uri == null) { out.put("ok", false); call.resolve(out); return; }
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            // Media usage plays the preview on the media stream, regardless of the attributes its
            // channel would use.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setDataSource(getContext(), uri);
            // The player releases itself when finished and clears the field only while it is still
            // the current player, so a newer preview is not dropped.
            mp.setOnCompletionListener(p -> { try { p.release(); } catch (Exception ignored) {} if (player == p) player = null; });
            mp.prepare(); // synchronous: errors surface here, before ok is reported
            mp.start();
            player = mp;
            out.put("ok", true);
        } catch (Exception e) {
            // The failed player was never made current, so it is released here.
            try { if (mp != null) mp.release(); } catch (Exception ignored) {}
            stopNow();
            out.put("ok", false);
        }
        call.resolve(out);
    }

    /** Makes sure the channels (including the loud twins) exist; ok only on Android 8+. */
    @PluginMethod
    public void loud(PluginCall call) {
        try { makeChannels(getContext()); } catch (Exception ignored) {}
        JSObject out = new JSObject();
        // ok reports whether channels exist on this Android version, not whether creation
        // succeeded.
        out.put("ok", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        call.resolve(out);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopNow();
        call.resolve();
    }

    /** Reports manufacturer, SDK level, battery-optimization exemption and exact-alarm permission. */
    @PluginMethod
    public void alarmCheck(PluginCall call) {
        JSObject out = new JSObject();
        Context c = getContext();
        // Lowercased so it lines up with the lowercase hints alarmFix matches.
        out.put("maker", String.valueOf(Build.MANUFACTURER == null ? "" : Build.MANUFACTURER).toLowerCase(Locale.ROOT));
        out.put("sdk", Build.VERSION.SDK_INT);
        // Both default to true, so a missing service or a failed query reports no problem.
        boolean battery = true, exact = true;
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // true when the app is exempt from battery optimization.
            if (pm != null) battery = pm.isIgnoringBatteryOptimizations(c.getPackageName());
        } catch (Exception ignored) {}
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // Below API 31 exact alarms need no runtime permission.
            if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) exact = am.canScheduleExactAlarms();
        } catch (Exception ignored) {}
        out.put("battery", battery);
        out.put("exact", exact);
        call.resolve(out);
    }

    /** Opens the settings screen for "exact" (Android 12+), "battery" or "autostart" (known vendor
     * screens by manufacturer); otherwise, or if that fails, the app details page. */
    @PluginMethod
    public void alarmFix(PluginCall call) {
        // Defaults to battery. An unknown value, or exact below Android 12, leaves target null and
        // opens the app details page.
        String what = call.getString("what", "battery");
        Context c = getContext();
        String pkg = c.getPackageName();
        try {
            Intent target = null;
            if ("exact".equals(what) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                target = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + pkg));
            else if ("battery".equals(what))
                target = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else if ("autostart".equals(what)) {
                String m = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
                // {manufacturer hint, package, activity}
                String[][] paths = {
                    {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                    {"redmi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                    {"poco", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                    {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                    {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                    {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                    {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                };
                // The first row whose hint is a substring of the lowercased manufacturer wins; a
                // maker with no row falls through to the details page.
                for (String[] p : paths) if (m.contains(p[0])) {
                    target = new Intent(); target.setComponent(new ComponentName(p[1], p[2])); break;
                }
            }
            if (target != null) {
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If the target screen does not exist, this start throws, the resolve here is
                // skipped, and the details page is tried next.
                getActivity().startActivity(target);
                call.resolve(); return;
            }
        } catch (Exception ignored) {}
        try {
            Intent d = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg));
            d.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(d);
        } catch (Exception ignored) {}
        // Resolves without data in every case, even when no screen could be opened.
        call.resolve();
    }

    private void stopNow() {
        // Each release is guarded separately, so a failure in one still resets both fields.
        try { if (playing != null && playing.isPlaying()) playing.stop(); } catch (Exception ignored) {}
        playing = null;
        try { if (player != null) { player.stop(); player.release(); } } catch (Exception ignored) {}
        player = null;
    }
}
