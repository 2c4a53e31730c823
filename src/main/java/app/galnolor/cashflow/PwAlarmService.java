/*
 * Plays an urgent alarm's sound and vibration from a foreground service, using MediaPlayer instead
 * of the notification channel's sound. The static start() hands the notification and alarm JSON to
 * the service through the PENDING maps, keyed by alarm id. onStartCommand then takes them, goes
 * foreground, holds a wake lock and calls play(). The static owned field records which alarm's
 * sound the service is responsible for. cur points to the running instance, so halt, haltKeep and
 * dismiss can reach it from any thread. stopNow is the shared teardown, which a 10-minute timer
 * also calls.
 */
package app.galnolor.cashflow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/** Acil alarm sesini ön plan servisi olarak çalar; kanal sesi yerine MediaPlayer kullanır. */
public class PwAlarmService extends Service {
    /**
     * Intent extra that carries the alarm id, the key onStartCommand uses to find the handed-off
     * entries.
     */
    static final String EXTRA_ID = "id";

    /**
     * Notifications waiting for onStartCommand to take them, keyed by alarm id. Any access to
     * either map synchronizes on PENDING.
     */
    private static final HashMap<Integer, Notification> PENDING = new HashMap<>();
    private static final HashMap<Integer, JSONObject> PENDING_AL = new HashMap<>();

    /** Sesi servisin sorumluluğunda olan alarmın kimliği (yoksa 0). */
    static volatile int owned = 0;

    /** Acil alarmı başlat: bildirimi ve alarmı servise bırak, servisi ön planda başlat.
     *  Başarı: servis başlatma isteği gönderildi. */
    static boolean start(Context c, JSONObject al, Notification n) {
        // A missing "id" gives 0, which halt, haltKeep, dismiss and owns treat as no alarm.
        int id = al.optInt("id");
        synchronized (PENDING) { PENDING.put(id, n); PENDING_AL.put(id, al); }
        // Set before the service runs, so owns(id) is already true when start returns.
        owned = id;
        try {
            Intent i = new Intent(c, PwAlarmService.class).putExtra(EXTRA_ID, id);
            // From API 26 a background start must use startForegroundService, and the service must
            // then call startForeground, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
            return true;
        } catch (Exception e) {
            // Undo the hand-off so the failed alarm leaves no entry behind and is not reported as
            // owned.
            synchronized (PENDING) { PENDING.remove(id); PENDING_AL.remove(id); }
            owned = 0;
            return false;
        }
    }

    /** Bu alarmın sesi şu an servisin sorumluluğunda mı? */
    static boolean owns(int id) { return id != 0 && owned == id; }

    /** Sadece BU alarmın sesini kes ve bildirimini kaldır. */
    static void halt(int id) {
        if (id == 0) return;
        // Ownership is cleared even if the running instance is playing a different alarm.
        if (owned == id) owned = 0;
        PwAlarmService s = cur;
        if (s != null && s.id == id) {
            // stopNow touches the player and the handler, so it runs directly on the main thread
            // or is posted to the service's main-thread handler.
            if (Looper.myLooper() == Looper.getMainLooper()) s.stopNow(true);
            else s.h.post(() -> s.stopNow(true));
        }
    }

    /** Sadece BU alarmın sesini kes; bildirimi kaldırma. */
    static void haltKeep(int id) {
        if (id == 0) return;
        if (owned == id) owned = 0;
        PwAlarmService s = cur;
        if (s != null && s.id == id) {
            // Passing false detaches the foreground notification instead of removing it, so it
            // stays visible.
            if (Looper.myLooper() == Looper.getMainLooper()) s.stopNow(false);
            else s.h.post(() -> s.stopNow(false));
        }
    }

    /** Şu an çalmakta olan alarm (varsa, yoksa 0). */
    static int ringing() { PwAlarmService s = cur; return s == null ? 0 : s.id; }

    /** Bu alarmı kapat: sesini kes ve bildirimini kaldır. */
    static void dismiss(int id) {
        if (id == 0) return;
        if (owned == id) owned = 0;
        PwAlarmService s = cur;
        if (s != null && s.id == id) {
            if (Looper.myLooper() == Looper.getMainLooper()) s.stopNow(true);
            else s.h.post(() -> s.stopNow(true));
        }
    }

    /**
     * Running instance, set in onStartCommand and cleared by stopNow or onDestroy. It is volatile
     * because the static methods read it from any thread.
     */
    private static volatile PwAlarmService cur;

    private MediaPlayer mp;
    private Vibrator vib;
    private PowerManager.WakeLock wl;
    private int id;
    private JSONObject curAl;
    /**
     * -1 means play() did not change the alarm volume, so there is nothing to restore.
     */
    private int volBefore = -1;
    private final Handler h = new Handler(Looper.getMainLooper());

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives id 0, which never matches a pending entry.
        int id = intent != null ? intent.getIntExtra(EXTRA_ID, 0) : 0;
        Notification n; JSONObject al;
        synchronized (PENDING) { n = PENDING.remove(id); al = PENDING_AL.remove(id); }
        // No hand-off found: stop the service only if nothing is currently ringing.
        if (n == null || al == null) {
            if (cur == null) stopSelf();
            return START_NOT_STICKY;
        }
        // Önceki çalan varsa önce onu durdur.
        if (cur != null && cur != this) cur.stopNow(false);
        // Clear this instance's earlier player, timer, vibration and wake lock, but stay in the
        // foreground because startForeground follows.
        if (mp != null) stopPlayer();
        h.removeCallbacksAndMessages(null);
        try { if (vib != null) vib.cancel(); } catch (Exception ignored) {}
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        wl = null;
        // Önceki alarm hâlâ kayıtlıysa bildirimini sessiz kanalda yeniden bas.
        int prevId = this.id; JSONObject prevAl = this.curAl;
        // cur is set before startForeground so halt calls can already reach this alarm, and after
        // id, so a thread that sees this instance in cur also sees its id.
        this.id = id; this.curAl = al; cur = this;
        try {
            // From API 29 the foreground type is declared as media playback.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(this.id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else
                startForeground(this.id, n);
        } catch (Exception e) {
            // Ön plana geçilemezse bildirimi yine de göster.
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(this.id, n);
            } catch (Exception ignored) {}
        }
        // The replaced alarm is re-posted only while PwAlarm.find still returns it. The quiet
        // channel, silent and only-alert-once flags keep it from ringing again.
        if (prevId != 0 && prevId != this.id && prevAl != null && PwAlarm.find(this, prevId) != null) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(prevId, PwAlarm.ringBuilder(this, prevAl, PwAlarm.urgentQuietChannel(this), false)
                        .setOnlyAlertOnce(true).setSilent(true).build());
            } catch (Exception ignored) {}
        }
        // Zil boyunca cihazın uyumasını engelle.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The 10-minute timeout matches the stop timer, so the lock expires even if stopNow
            // never runs.
            if (pm != null) { wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cashstudia:urgent431");
                wl.acquire(10 * 60 * 1000L); }
        } catch (Exception ignored) {}
        play(al);
        // Güvenlik için 10 dk sonra ses durur; bildirim yerinde kalır. stopNow bu zamanlamayı iptal eder.
        h.postDelayed(() -> stopNow(false), 10 * 60 * 1000L);
        // NOT_STICKY: the service is not recreated with a null intent after being killed.
        return START_NOT_STICKY;
    }

    private void play(JSONObject al) {
        // "once" chooses a single play-through over looping, for both sound and vibration.
        boolean once = al.optBoolean("once");
        JSONObject snd = al.optJSONObject("snd");
        // USAGE_ALARM: medya sesinden bağımsız alarm akışından çalar.
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // Alarm akışı tamamen kısıksa en az ~%60'a çıkar; stopNow/onDestroy eski düzeye döndürür.
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Volume is raised only when it is exactly 0, and volBefore=0 is recorded for the
            // restore. For example, max 7 gives 7*6/10 = 4; max 1 gives 0, which Math.max lifts to
            // 1.
            if (am != null && am.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                volBefore = 0;
                am.setStreamVolume(AudioManager.STREAM_ALARM, Math.max(1, (max * 6) / 10), 0);
            }
        } catch (Exception ignored) {}
        String fp = snd != null ? snd.optString("file", "") : "";
        Uri ringUri = snd != null ? PwAlarm.soundUri(this, snd, true) : null;
        Uri alarmU = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarmU == null) alarmU = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Sources are tried in order: the local file if it exists, the sound URI from
        // PwAlarm.soundUri, then the default alarm or ringtone URI. The first one that prepares
        // and starts wins. A failure releases the player and moves to the next; if all fail, only
        // vibration runs.
        Object[] cands = { fp.isEmpty() || !new File(fp).exists() ? null : fp, ringUri, alarmU };
        for (Object src : cands) {
            if (src == null) continue;
            try {
                mp = new MediaPlayer();
                mp.setAudioAttributes(aa);
                if (src instanceof String) mp.setDataSource((String) src); else mp.setDataSource(this, (Uri) src);
                // Tek seferlik değilse döngüde çal; tek seferlikte bitince dur.
                mp.setLooping(!once);
                // A single play-through ends the alarm on completion but keeps the notification.
                if (once) mp.setOnCompletionListener(x -> stopNow(false));
                mp.prepare(); mp.start(); break;
            } catch (Exception e) { stopPlayer(); }
        }
        // Titreşim de: tek seferlikte bir kez, değilse sürekli.
        try {
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Waveform: 0 ms delay, 800 ms on, 600 ms off. Repeat index 0 loops it, while -1 plays
            // it once.
            long[] pat = new long[]{ 0, 800, 600 };
            if (vib != null) { if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createWaveform(pat, once ? -1 : 0), aa); else vib.vibrate(pat, once ? -1 : 0); }
        } catch (Exception ignored) {}
    }

    private void stopPlayer() {
        // Each step is in its own try, so a failed stop still reaches release and the null
        // assignment.
        try { if (mp != null) mp.stop(); } catch (Exception ignored) {}
        try { if (mp != null) mp.release(); } catch (Exception ignored) {}
        mp = null;
    }

    /** Bekleyen tüm geri çağrıları temizle ve çaları durdur (zamanlanmış 10 dk sonlandırmayı da iptal eder). */
    @SuppressWarnings("deprecation")
    private void stopNow(boolean removeNotif) {
        // Removes the 10-minute timer and any posted stop, so teardown happens once.
        h.removeCallbacksAndMessages(null);
        stopPlayer();
        try { if (vib != null) vib.cancel(); } catch (Exception ignored) {}
        vib = null;
        if (volBefore >= 0) {
            try { AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, volBefore, 0); } catch (Exception ignored) {}
            volBefore = -1;
        }
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        wl = null;
        // REMOVE takes the notification away; DETACH leaves it showing but no longer bound to the
        // service.
        int behavior = removeNotif ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH;
        try { stopForeground(behavior); } catch (Exception ignored) {}
        // Cleared only when it still names this alarm, so an alarm that a newer start() claimed
        // keeps its ownership.
        if (owned == id) owned = 0;
        if (cur == this) cur = null;
        // Resetting id makes later halt calls for this alarm find nothing to stop.
        id = 0; curAl = null;
        stopSelf();
    }

    /**
     * Repeats stopNow's cleanup for when the system destroys the service directly. It leaves owned
     * untouched.
     */
    @Override public void onDestroy() {
        stopPlayer();
        try { if (vib != null) vib.cancel(); } catch (Exception ignored) {}
        if (volBefore >= 0) {
            try { AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, volBefore, 0); } catch (Exception ignored) {}
            volBefore = -1;
        }
        try { h.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
        // Açık wake-lock'u bırak.
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
        if (cur == this) cur = null;
        super.onDestroy();
    }
}
