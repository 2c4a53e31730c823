/*
 * Shows a full-screen alarm over the lock screen for one alarm id at a time, loading its spec
 * through PwAlarm.find. Every way of leaving the screen is turned into a single answer recorded
 * with PwAlarm.act. Sound and vibration live in static fields shared by all instances, so only one
 * alarm plays locally, and a 10-minute handler timer stops playback if nobody answers. Alarms that
 * arrive while one is unanswered wait in a static queue; after an answer, next() takes the first
 * id that is still alive and recreates the activity with it. Postponing answers stop playback
 * through PwAlarmService.haltKeep and other answers through halt, while close() lets other code
 * dismiss the shown screen.
 */
package app.galnolor.cashflow;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Full-screen alarm screen. Shows over the lock screen and stays until it is answered.
 *
 * • "✓✓ Viewed" / swipe to stop → answers "seen", closes it and moves to the NEXT waiting alarm.
 * • "✓ Done" → answers "done", closes it and moves to the NEXT waiting alarm.
 * • Postpone → resets it to refire in {N} min (N adjustable on the screen, 5‑min steps, default 5).
 *   Back / Home / closing it unanswered postpone it too ("snz").
 * • A new alarm that comes in meanwhile is remembered and shown when the current one is answered.
 */
public class PwAlarmActivity extends Activity {

    // 10-min safety timer for the sound/vibration currently playing.
    private static final Handler stopHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the one pending safety stop. It is static so that a later alarm, or either static stop
     * method, can cancel a timer posted by an earlier instance.
     */
    private static Runnable pendingStop;

    /**
     * Taken from the "id" intent extra, where 0 means no alarm. The static stop methods and
     * close() ignore id 0.
     */
    private int alarmId;
    /**
     * Kept between 5 and 240 in steps of 5 by the stepper buttons. Being an instance field, it
     * starts again at 5 after each recreate().
     */
    private int snoozeMinutes = 5;
    /**
     * Set before an answer is recorded. This stops back, home, onDestroy and close() from
     * recording a second answer for the same screen.
     */
    private boolean answered = false;
    private Button snoozeBtn;
    private TextView minsLbl;
    /**
     * Holds the OnBackInvokedCallback registered on API 33+, so onDestroy can unregister that same
     * instance. It stays null on older versions.
     */
    private Object backCb;

    /** Stops the sound/vibration of a given alarm through PwAlarmService.haltKeep (used when postponing). */
    static void stopSoundKeep(int id) {
        // The service halt runs for any id, including 0, before the guard. Local playback is only
        // stopped when the id matches playingId: with playingId 3, stopSoundKeep(7) asks the
        // service to halt 7 and leaves alarm 3 sounding.
        PwAlarmService.haltKeep(id);
        if (id == 0 || id != playingId) return;
        // The timer is cancelled first so that an old safety stop cannot fire later against a
        // newer alarm.
        try { if (pendingStop != null) stopHandler.removeCallbacks(pendingStop); } catch (Exception ignore) {}
        pendingStop = null;
        // Each release sits in its own try, and the fields are nulled even if stop() throws, so
        // one failure never leaves stale references.
        try { if (mediaPlayer != null) { mediaPlayer.stop(); mediaPlayer.release(); } } catch (Exception ignore) {}
        mediaPlayer = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignore) {}
        vibrator = null;
        // Resetting playingId to 0 marks that nothing plays locally, which makes later stop calls
        // for this id no-ops on the local side.
        playingId = 0;
    }

    /** GLOBAL stop: stops the sound/vibration of a given alarm (even after answering). Local playback only stops for the playing id. */
    static void stopSound(int id) {
        // Same steps as stopSoundKeep, except it calls PwAlarmService.halt. done() uses this path
        // for "seen"/"done" answers, and onDestroy uses it when the screen finishes without a
        // pending postponement.
        PwAlarmService.halt(id);
        if (id == 0 || id != playingId) return;
        try { if (pendingStop != null) stopHandler.removeCallbacks(pendingStop); } catch (Exception ignore) {}
        pendingStop = null;
        try { if (mediaPlayer != null) { mediaPlayer.stop(); mediaPlayer.release(); } } catch (Exception ignore) {}
        mediaPlayer = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignore) {}
        vibrator = null;
        playingId = 0;
    }

    // ── ALARM QUEUE ────────────────────────────────────────────────────
    // Several alarms can fire together: the one shown is answered first, then the next waiting one appears.
    private static final ArrayList<Integer> queued = new ArrayList<>();
    /**
     * A weak reference, so a finished screen can still be garbage-collected. onCreate points it at
     * the new instance, and onDestroy clears it only if it still refers to that same instance.
     */
    private static WeakReference<PwAlarmActivity> shownActivity = new WeakReference<>(null);

    /** GLOBAL close: removes from the queue and dismisses THIS screen (it advances) — called by PwAlarm on timeout/act. */
    static void close(int id) {
        // An id of 0 never matches a real alarm and is ignored.
        if (id == 0) return;
        // Integer.valueOf makes remove() work by value rather than by index. For example, removing
        // id 2 from [5, 2] leaves [5], not [5, 2] minus the element at index 2.
        synchronized (queued) { queued.remove(Integer.valueOf(id)); }
        PwAlarmActivity a = shownActivity.get();
        // The screen is dismissed only if it shows this id and is still unanswered. The same check
        // repeats on the UI thread because an answer may land in between. next() records no answer
        // and does not stop the sound here.
        if (a != null && a.alarmId == id && !a.answered && !a.isFinishing())
            a.runOnUiThread(() -> { if (!a.answered && !a.isFinishing()) { a.answered = true; a.next(); } });
    }

    /**
     * Converts dp to pixels with rounding. For example, 18 dp at density 2.75 gives 49.5, which
     * rounds to 50 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Solid-colour shape with rounded corners, shared by the buttons, the postpone card and the
     * slider track.
     */
    private GradientDrawable round(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    /**
     * Bold, non-capitalised button on an 18 dp rounded background in the given colours. The text
     * size is in sp, and vertical padding is 14 dp.
     */
    private Button btn(String text, int bg, int fg, float sp) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(fg);
        b.setTextSize(sp);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackground(round(bg, 18));
        b.setPadding(dp(8), dp(14), dp(8), dp(14));
        return b;
    }

    /**
     * EDGE‑TO‑EDGE IMMERSIVE — covers the ENTIRE screen (hides the status bar AND the bottom navigation bar),
     * bars revealed ONLY by swiping from the edge and hidden again afterwards. Re-applied on focus.
     */
    private void hideBars() {
        try {
            // API 30+ uses WindowInsetsController. Before that, the deprecated system UI
            // visibility flags give the same sticky immersive result.
            if (Build.VERSION.SDK_INT >= 30) {                 // Android 11+ (API 30): current API
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController c = getWindow().getInsetsController();
                if (c != null) {
                    c.hide(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars()); // hides BOTH (nav+status)
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); // swipe → shown briefly → hidden again
                }
            } else {                                                       // older: legacy immersive-sticky
                // The LAYOUT_* flags let the content draw behind where the bars would be, so the
                // layout does not jump when bars appear transiently.
                View dv = getWindow().getDecorView();
                dv.setSystemUiVisibility(
                      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Bars that the user swiped in, or that returned while focus was elsewhere, are hidden again
     * each time the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideBars();
    }

    /**
     * The lock-screen and screen-on settings come before the content is built. Both the API 27
     * methods and the window flags are applied, so older versions are covered as well.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Shows over the lock screen and turns the screen on.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        // Above the lock screen + screen on and kept on; the immersive mode is applied by hideBars().
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // A missing extra gives 0. An id that PwAlarm.find no longer knows ends the screen below
        // before any view or sound is created.
        alarmId = getIntent().getIntExtra("id", 0);
        JSONObject spec = PwAlarm.find(this, alarmId);
        // Finishing here leaves answered false, but find returned null, so onDestroy takes its
        // plain stopSound branch and records no postponement.
        if (spec == null) { finish(); return; }                // gone/expired → simply close
        shownActivity = new WeakReference<>(this);             // lets close() reach the screen being shown

        // Back → postpone while unanswered.
        if (Build.VERSION.SDK_INT >= 33) {
            // An unanswered back gesture postpones through leave(). Once answered, back just
            // closes the screen.
            OnBackInvokedCallback ocb = () -> { if (!answered) leave(); else finish(); };
            try { getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, ocb); backCb = ocb; } catch (Exception ignore) {}
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(22), dp(56), dp(22), dp(72));
        GradientDrawable backdrop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF4A1C1E, 0xFF120A0B });

        // Background: gradient frame that holds the watermark and, on top of it, the content.
        FrameLayout bgFrame = new FrameLayout(this);
        bgFrame.setBackground(backdrop);

        // BRAND WATERMARK: the brand symbol, faint, behind the content.
        try {
            ImageView wm = new ImageView(this);
            wm.setImageResource(R.drawable.pw_brand_sym);
            wm.setAlpha(0.07f);                                   // SUBTLE: does not block anything
            wm.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(
                    dp(340), dp(344), Gravity.CENTER);
            wp.topMargin = dp(60);
            bgFrame.addView(wm, wp);
        } catch (Exception ignore) {}

        // Header: urgent label + brand.
        TextView at = new TextView(this);
        // The localised label is upper-cased and framed by the siren emoji and a fixed suffix.
        at.setText("🚨 " + PwAlarm.label(this, "urgent", "Urgent alarm").toUpperCase() + " · NORTHLEDGER");
        at.setTextColor(0xFFFF9B9D); at.setTextSize(13f);
        at.setTypeface(Typeface.DEFAULT_BOLD); at.setLetterSpacing(0.14f);
        at.setGravity(Gravity.CENTER); root.addView(at);

        // Large CLOCK, 24h: TextClock updates on its own.
        TextClock clock = new TextClock(this);
        // Both formats are set to HH:mm, so the clock shows 24-hour time whatever the device's
        // 12/24-hour setting.
        clock.setFormat24Hour("HH:mm"); clock.setFormat12Hour("HH:mm");
        clock.setTextColor(0xFFFFFFFF); clock.setTextSize(72f);
        clock.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL)); clock.setGravity(Gravity.CENTER);
        root.addView(clock);

        // The regex is anchored, so only a leading "⏰ " is stripped once. A missing title gives an
        // empty string.
        String ttl = spec.optString("title", "").replaceFirst("^⏰ ", "");
        TextView title = new TextView(this); title.setText(ttl);
        title.setTextColor(0xFFFFFFFF); title.setTextSize(24f); title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER); root.addView(title);

        // Only the first line of the body is shown. split on an empty body yields one empty
        // element, so index 0 is always present.
        TextView body = new TextView(this); body.setText(spec.optString("body", "").split("\n")[0]);
        body.setTextColor(0xFFD9C9C9); body.setTextSize(15f); body.setGravity(Gravity.CENTER); root.addView(body);

        // ── POSTPONE (5-minute steps) ──────────────
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(round(0x1FFFFFFF, 20)); card.setPadding(dp(14), dp(12), dp(14), dp(14));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); clp.topMargin = dp(32);
        root.addView(card, clp);

        TextView hint = new TextView(this);
        hint.setText(PwAlarm.label(this, "postpone", "Postpone")); hint.setTextColor(0xFFE9DEDE); hint.setTextSize(14f);
        card.addView(hint);

        LinearLayout stepper = new LinearLayout(this); stepper.setGravity(Gravity.CENTER); stepper.setOrientation(LinearLayout.HORIZONTAL);
        Button minus = btn("−", 0x33FFFFFF, 0xFFFFFFFF, 24f);
        Button plus  = btn("+", 0x33FFFFFF, 0xFFFFFFFF, 24f);
        minsLbl = new TextView(this); minsLbl.setTextColor(0xFFFFFFFF); minsLbl.setTextSize(22f);
        minsLbl.setTypeface(Typeface.DEFAULT_BOLD); minsLbl.setGravity(Gravity.CENTER);
        stepper.addView(minus, new LinearLayout.LayoutParams(dp(56), dp(56)));
        stepper.addView(minsLbl, new LinearLayout.LayoutParams(dp(130), ViewGroup.LayoutParams.WRAP_CONTENT));
        stepper.addView(plus, new LinearLayout.LayoutParams(dp(56), dp(56)));
        card.addView(stepper);

        // POSTPONE button: postpones by the chosen minutes.
        snoozeBtn = btn("", 0xFFD3B67C, 0xFF1B1B1B, 18f);
        LinearLayout.LayoutParams snoozeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); snoozeLp.topMargin = dp(12);
        root.addView(snoozeBtn, snoozeLp);
        // The minus button floors at 5: 10 becomes 5, and 5 stays 5. Plus caps at 240: 235 becomes
        // 240, and 240 stays. Each click repaints both labels.
        minus.setOnClickListener(v -> { snoozeMinutes = Math.max(5, snoozeMinutes - 5); paint(); });
        plus.setOnClickListener(v -> { snoozeMinutes = Math.min(240, snoozeMinutes + 5); paint(); });
        // Sends for example "m:15". done() recognises the "m:" prefix as a postponement, so the
        // service halt keeps the alarm.
        snoozeBtn.setOnClickListener(v -> done("m:" + snoozeMinutes));
        // Fills both labels once before the first display, since the snooze button was created
        // with empty text.
        paint();

        // ── "Viewed" and "Done": each answers and closes this alarm ──────────────────────
        LinearLayout dual = new LinearLayout(this); dual.setOrientation(LinearLayout.HORIZONTAL);
        // The two answer buttons share the row equally through weight 1 on zero width, with 5 dp
        // on each side of the gap.
        Button seenBtn = btn("✓✓ " + PwAlarm.label(this, "seen", "Viewed"), 0xFF6B7880, 0xFFFFFFFF, 16f);
        Button doneBtn = btn("✓ " + PwAlarm.label(this, "done", "Done"), 0xFF2BB673, 0xFFFFFFFF, 16f);
        LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); lpv.rightMargin = dp(5);
        LinearLayout.LayoutParams lpf = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); lpf.leftMargin = dp(5);
        dual.addView(seenBtn, lpv); dual.addView(doneBtn, lpf);
        LinearLayout.LayoutParams dualLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); dualLp.topMargin = dp(10);
        root.addView(dual, dualLp);
        // Both record their answer through done(), which stops the sound globally and moves to the
        // next waiting alarm.
        seenBtn.setOnClickListener(v -> done("seen"));
        doneBtn.setOnClickListener(v -> done("done"));

        // spacer flexible
        root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
        // Product brand at the bottom: symbol + wordmark.
        try {
            ImageView mark = new ImageView(this);
            mark.setImageResource(R.drawable.pw_brand_sym);
            mark.setAlpha(0.45f);
            // The symbol, wordmark and label share one try, so a failed image resource skips the
            // rest of that block without affecting the slider below.
            root.addView(mark, new LinearLayout.LayoutParams(dp(44), dp(45)));   // ~44x45
            ImageView word = new ImageView(this);
            word.setImageResource(R.drawable.pw_brand_word);
            word.setAlpha(0.45f);
            word.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(dp(170), dp(26));
            wlp.topMargin = dp(8);
            root.addView(word, wlp);
            // Label telling WHAT this screen is: a notification.
            TextView carrier = new TextView(this);
            carrier.setText(PwAlarm.label(this, "notif", "Notification").toUpperCase());
            carrier.setTextColor(0x73D3B67C);                            // subtle
            carrier.setTextSize(11f); carrier.setTypeface(Typeface.DEFAULT_BOLD); carrier.setLetterSpacing(0.32f);
            carrier.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams carrierLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            carrierLp.topMargin = dp(6); carrierLp.bottomMargin = dp(22);           // breathing room from ‘Stop’
            root.addView(carrier, carrierLp);
        } catch (Exception ignore) {}
        // The hint's alpha is later dimmed by slider progress.
        TextView stop = new TextView(this); stop.setText(PwAlarm.label(this, "stop", "Swipe to stop"));
        stop.setTextColor(0xFFE9DEDE); stop.setTextSize(15f); stop.setGravity(Gravity.CENTER);
        root.addView(stop);

        // ── "stop" slider: rounded track, gold fill behind the branded thumb, a label on the fill
        //    and fading chevrons. Reaching 92% answers "seen" on its own.
        SeekBar slider = new SeekBar(this);
        // A max of 100 makes progress a percentage, which the 25, 30, 60 and 92 thresholds in the
        // listener rely on.
        slider.setMax(100);
        slider.setBackground(null);
        // The 34 dp side padding sets where the thumb centre can travel. The listener reads this
        // same padding to place the fill and label.
        slider.setPadding(dp(34), 0, dp(34), 0);                       // thumb-center mapping
        final FrameLayout track = new FrameLayout(this);
        track.setBackground(round(0x24FFFFFF, 32));
        // Clipping to the rounded outline keeps the square-ended fill and label inside the pill
        // shape.
        track.setClipToOutline(true);                                 // everything rounds
        // Gold fill: its width follows the progress.
        final GradientDrawable goldFill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xFF8A6A2E, 0xFFC5A047, 0xFFE8CF8F });
        goldFill.setCornerRadius(dp(32));
        View fillView = new View(this); fillView.setBackground(goldFill); fillView.setAlpha(0f);
        // Starts at width 0 and transparent. The listener sets its width in pixels from progress.
        track.addView(fillView, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START)); // ancho = progreso
        // Label on the filled part (left of the thumb).
        final TextView goldTxt = new TextView(this);
        goldTxt.setText(PwAlarm.label(this, "stopGo", "STOP"));
        goldTxt.setTextColor(0xFF1A1307); goldTxt.setTextSize(13f);
        goldTxt.setTypeface(Typeface.DEFAULT_BOLD); goldTxt.setLetterSpacing(0.04f);
        goldTxt.setGravity(Gravity.CENTER); goldTxt.setSingleLine(true);
        goldTxt.setAlpha(0f);
        // Also starts at zero width and invisible, and grows with the fill to the left of the
        // thumb.
        track.addView(goldTxt, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        // Slide HINT: three chevrons to the right of the thumb; they fade as the thumb moves.
        final TextView chevron = new TextView(this);
        chevron.setText("›  ›  ›");
        chevron.setTextColor(0x66FFFFFF); chevron.setTextSize(18f);
        chevron.setTypeface(Typeface.DEFAULT_BOLD);
        chevron.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams cvlp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
        // A 78 dp left margin places the chevrons past the thumb's resting position.
        cvlp.leftMargin = dp(78);                                     // start just after the thumb
        track.addView(chevron, cvlp);
        // A one-element array lets the listener, an inner class, set a flag captured from
        // onCreate, so the 92% answer fires only once.
        final boolean[] ended = { false };
        try {
            // Thumb: the brand symbol on a dark disc with a gold edge.
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(0xFF1B1513);                                  // dark disc
            disc.setStroke(dp(2.5f), 0xFFD3B67C);                       // gold edge
            // Any failure in building the custom thumb leaves the SeekBar's default look; the
            // listener and answer logic still work.
            Drawable sym = getResources().getDrawable(R.drawable.pw_brand_sym, getTheme());
            LayerDrawable thumb = new LayerDrawable(
                    new Drawable[] { disc, sym });
            thumb.setLayerSize(0, dp(54), dp(54));                      // el disco llena el pomo
            thumb.setLayerSize(1, dp(32), dp(32));                      // symbol smaller than the disc
            thumb.setLayerGravity(1, Gravity.CENTER);
            slider.setThumb(thumb);
            slider.setProgressDrawable(new ColorDrawable(0));           // transparent progress: the track is the pill
            slider.setSplitTrack(false);                                // thumb sobre el relleno
        } catch (Exception ignore) { /* if it fails, default thumb and track: nothing breaks */ }
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64));
        slp.topMargin = dp(8);
        // Added last so the SeekBar sits above the fill, label and chevrons and receives the
        // touches.
        track.addView(slider, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));   // seekbar on top: captures the touch
        root.addView(track, slp);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Thumb x in seekbar coordinates (centered on the pad).
                int w = sb.getWidth(), off = sb.getPaddingLeft();
                // For example, with padding 68 px on both sides, width 800 and progress 50: x = 68
                // + round(664 × 0.5) = 400. The fill becomes min(800, 400 + 27 dp) and the label
                // 400 − 27 dp wide.
                int x = off + Math.round((w - off - sb.getPaddingRight()) * progress / 100f);
                // Gold fill advances behind the thumb; at 92% it covers EVERYTHING.
                int fillW = (progress <= 0) ? 0 : (progress >= 92 ? w : Math.min(w, x + dp(27)));
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) fillView.getLayoutParams();
                flp.width = fillW; fillView.setLayoutParams(flp);
                fillView.setAlpha(progress <= 0 ? 0f : 1f);
                // Label: spans the filled part left of the thumb; the whole track at 92%.
                FrameLayout.LayoutParams glp = (FrameLayout.LayoutParams) goldTxt.getLayoutParams();
                // Label width is clamped at 0, so a thumb near the left edge never gives a
                // negative width.
                glp.width = progress >= 92 ? w : Math.max(0, x - dp(27));
                goldTxt.setLayoutParams(glp);
                // The label switches from "STOP" to "✓ STOPPED" at the same 92% threshold that
                // triggers the answer.
                goldTxt.setText(PwAlarm.label(PwAlarmActivity.this,
                        progress >= 92 ? "stopped" : "stopGo",
                        progress >= 92 ? "✓ STOPPED" : "STOP"));
                // Label fades in from 25% on.
                goldTxt.setAlpha(progress < 25 ? 0f : Math.min(1f, (progress - 25) / 20f));
                // Chevrons fade out by 30%; the "Swipe to stop" hint dims down to 25%.
                chevron.setAlpha(Math.max(0f, 1f - progress / 30f));
                stop.setAlpha(Math.max(0.25f, 1f - progress / 60f));
                // 92% → answered once: the slider locks and "seen" follows after a short beat.
                if (progress >= 92 && !ended[0]) {
                    ended[0] = true;
                    sb.setEnabled(false);
                    // Skipped when another answer or close() came first during the beat.
                    sb.postDelayed(() -> { if (!answered) done("seen"); }, 260);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {
                // Releasing below 92 snaps back to 0. That change runs onProgressChanged again,
                // which hides the fill and label and restores the hints.
                if (sb.getProgress() < 92) sb.setProgress(0);  // slider elastic reverts
            }
        });

        // The content column is stacked over the gradient frame, so the watermark added earlier
        // stays behind it.
        bgFrame.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(bgFrame);
        // Bars are hidden after setContentView, once the decor view exists. Playback starts last,
        // after the screen is built.
        hideBars();                                            // immersive
        startSound(spec);                                      // sound AND vibration
    }

    private void paint() {
        // Fills the {0} placeholder with the minutes. With 15 minutes and default labels, this
        // gives "15 min" and "⏰ Postpone 15 min".
        minsLbl.setText(PwAlarm.label(this, "minN", "{0} min").replace("{0}", String.valueOf(snoozeMinutes)));
        snoozeBtn.setText("⏰ " + PwAlarm.label(this, "snzN", "Postpone {0} min").replace("{0}", String.valueOf(snoozeMinutes)));
    }

    // ── Sound + vibration currently playing (one alarm at a time) ─────────────
    private static MediaPlayer mediaPlayer;
    /**
     * Static like mediaPlayer above so the static stop methods reach playback started by any
     * instance. They are shared by every screen, which keeps playback to one alarm at a time.
     */
    private static Vibrator vibrator;
    /**
     * The alarm id whose sound or vibration plays locally; 0 means none.
     */
    private static int playingId = 0;

    /**
     * Starts the sound + vibration for this alarm, unless PwAlarmService already plays it.
     * Once the sound plays, the alarm's notification is cancelled.
     * 10-MIN SAFETY: if it runs 600 s without anyone answering, it stops itself.
     */
    private void startSound(JSONObject spec) {
        // When the service owns the alarm, no local sound, vibration, safety timer or notification
        // cancel happens here.
        if (PwAlarmService.owns(alarmId)) return;   // the service already plays it: don't duplicate
        // Stops whatever this class was playing locally for an earlier alarm before the shared
        // fields are reused.
        stopSound(playingId);   // new alarm → we let go of the previous one (only one sound/vibration at a time)
        // SOUND
        try {
            JSONObject snd = spec.optJSONObject("snd");
            String file = snd != null ? snd.optString("file", "") : "";
            mediaPlayer = new MediaPlayer();
            // ALARM stream
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // An existing local file path wins. Otherwise PwAlarm.soundUri is used, and if that
            // returns null, the system default alarm tone.
            if (!file.isEmpty() && new File(file).exists()) {
                mediaPlayer.setDataSource(file);                 // local sound file
            } else {
                Uri su = PwAlarm.soundUri(this, snd, true);    // configured sound, else the default alarm
                mediaPlayer.setDataSource(this, su != null ? su : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            }
            // once=true: plays ONCE and stops by itself; otherwise it loops.
            final int aid = alarmId;
            // With the "once" extra, the tone plays once and its completion clears the shared
            // state through stopSoundKeep. Without it, the tone loops until stopped.
            final boolean once = getIntent() != null && getIntent().getBooleanExtra("once", false);
            mediaPlayer.setLooping(!once);
            if (once) mediaPlayer.setOnCompletionListener(mp -> stopSoundKeep(aid));
            mediaPlayer.prepare();
            mediaPlayer.start();
            // playingId is set only after start(), so a failed prepare or start leaves this alarm
            // unmarked and skips the timer and notification cancel below.
            playingId = alarmId;
            // SAFETY 10 min; replaces any timer from a previous alarm.
            try {
                if (pendingStop != null) stopHandler.removeCallbacks(pendingStop);
                pendingStop = () -> stopSoundKeep(aid);
                // 600 000 ms is 10 minutes. Replacing pendingStop keeps only one timer alive
                // across instances.
                stopHandler.postDelayed(pendingStop, 600_000L);
            } catch (Exception ignore) {}
            // The sound plays: cancel the alarm's notification.
            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Reached only once the sound has started. If any step above throws, the notification
            // stays posted.
            if (nm != null) nm.cancel(alarmId);
        } catch (Exception e) {
            // sound not available: vibration only. A player that never started is released here.
            if (playingId != alarmId) { try { mediaPlayer.release(); } catch (Exception ignore) {} mediaPlayer = null; }
        }
        // VIBRATION: 800 ms pulse, 600 ms pause; loops unless once.
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // No initial delay, then 800 ms on and 600 ms off. Repeat index 0 loops the whole
            // pattern, and -1 plays it once.
            long[] pattern = { 0, 800, 600 };
            boolean oneShot = getIntent() != null && getIntent().getBooleanExtra("once", false);
            int repeat = oneShot ? -1 : 0;   // once: -1 = no repetition; otherwise loop
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= 26)
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
                else vibrator.vibrate(pattern, repeat);        // before API 26
                // Marks this alarm as playing even when the sound failed, so the stop methods and
                // the fallback timer below still apply to it.
                playingId = alarmId;
            }
        } catch (Exception ignore) {}
        // SAFETY 10 min ALSO when only vibration plays (without sound)
        try {
            // Posts the timer only when none is pending and this alarm is marked playing, which
            // covers vibration started without sound.
            if (pendingStop == null && playingId == alarmId) {
                final int aid2 = alarmId;
                pendingStop = () -> stopSoundKeep(aid2);
                stopHandler.postDelayed(pendingStop, 600_000L);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Answers the alarm:
     *  • POSTPONEMENT ("snz", "plus", "minus", "m:…", "a:…") → stops the sound with stopSoundKeep.
     *  • any other answer (seen/done) → stopSound.
     * Then records the answer with PwAlarm.act and moves to the next waiting alarm.
     */
    private void done(String action) {
        // Set first, so the back, home and destroy paths see the alarm as answered and do not add
        // a postponement.
        answered = true;
        // "snz", "plus", "minus" and the "m:" and "a:" prefixes count as postponements and use the
        // keep variant. Every other action uses the global stop.
        if (PwAlarm.postpones(action))
            stopSoundKeep(alarmId);
        else
            stopSound(alarmId);
        // The answer is recorded before moving on, because next() may recreate this activity with
        // another id.
        PwAlarm.act(this, alarmId, action);
        next();
    }

    /** Brings up the NEXT waiting alarm, or closes when there is none. */
    private void next() {
        Integer nxt = null;
        synchronized (queued) {
            // Takes ids from the head of the queue, dropping the current id and any no longer
            // alive, until one remains. For example, with [4, 9] while showing 4, 4 is discarded
            // and 9 is checked.
            while (!queued.isEmpty() && nxt == null) {
                Integer id = queued.remove(0);
                if (id != alarmId && alive(id)) nxt = id;
            }
        }
        if (nxt != null) {
            // The data URI differs per id, and the "id" extra is what onCreate reads after
            // recreate().
            setIntent(new Intent(this, PwAlarmActivity.class)
                    .setData(Uri.parse("pw418://full/" + nxt))
                    .putExtra("id", nxt.intValue()));
            recreate();      // shows the next alarm (loads its spec, resets UI/timer)
        } else finish();
    }

    /** Alarm alive: its spec exists and its notification is still posted (true when that can't be checked). */
    private boolean alive(int id) {
        // An alarm without a spec is dead. If its notification can be checked and is not posted,
        // it is dead too. If the manager is null or the check throws, it counts as alive.
        if (PwAlarm.find(this, id) == null) return false;
        try {
            NotificationManager nm = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                for (StatusBarNotification s : nm.getActiveNotifications())
                    if (s.getId() == id) return true;
                return false;
            }
        } catch (Exception ignore) {}
        return true;
    }

    /** Leaving unanswered = postpone this alarm and every waiting one. */
    private void leave() { postponeWaiting(); done("snz"); }

    /** Postpones every alarm still waiting in the queue. */
    private void postponeWaiting() {
        ArrayList<Integer> ids;
        // The queue is copied and cleared under the lock, and the PwAlarm.act calls run outside
        // it.
        synchronized (queued) { ids = new ArrayList<>(queued); queued.clear(); }   // we free them: next() can no longer see them
        for (Integer qid : ids)
            if (qid.intValue() != alarmId && alive(qid)) try { PwAlarm.act(this, qid, "snz"); } catch (Exception ignore) {}
    }

    /** A new alarm while this screen is open: queued while the current one is unanswered, otherwise shown at once. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing intent or id 0 is ignored, as is the id already shown.
        int id = (intent != null) ? intent.getIntExtra("id", 0) : 0;
        if (id == 0) return;
        if (id == alarmId) {   // same alarm: nothing to do
            return;
        }
        // While the current alarm is unanswered and still known, the new id is queued once;
        // duplicates are not added.
        if (!answered && PwAlarm.find(this, alarmId) != null) {   // current one still waiting → queue
            synchronized (queued) { if (!queued.contains(id)) queued.add(id); }
        } else {                                                  // nothing waiting here → advances at once
            // Otherwise the new intent replaces the current one, answered is reset and the screen
            // rebuilds for the new alarm.
            setIntent(intent); answered = false;
            recreate();
        }
    }

    /** Home pressed = postpone. */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Home while unanswered postpones. The isFinishing check skips screens already closing
        // after an answer.
        if (!answered && !isFinishing()) leave();
    }

    /** Physical BACK = postpone. */
    @Override public void onBackPressed() {
        // Legacy back path for versions without the API 33 callback; same rule as that callback.
        if (!answered) leave(); else super.onBackPressed();
    }

    /** While unanswered, the alarm's carrier notification is quieted. */
    @Override protected void onResume() {
        super.onResume();
        // onResume also runs after recreate(), so each alarm shown here quiets its own carrier
        // notification while unanswered.
        if (!answered) PwAlarm.quietCarrier(this, alarmId);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Unregisters the exact callback stored in onCreate.
        if (backCb != null && Build.VERSION.SDK_INT >= 33) {
            try { getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) backCb); } catch (Exception ignore) {}
            backCb = null;
        }
        // Closing the screen WITHOUT answering = POSTPONE it and every waiting alarm.
        if (isFinishing() && !answered && alarmId != 0 && PwAlarm.find(this, alarmId) != null) {
            answered = true;                 // exactly one response
            postponeWaiting();
            stopSoundKeep(alarmId);
            try { PwAlarm.act(this, alarmId, "snz"); } catch (Exception ignore) {}
        } else if (isFinishing()) {
            stopSound(alarmId);
        }
        // Cleared only if it still points to this instance, so a reference set by another instance
        // is kept.
        if (shownActivity.get() == this) shownActivity = new WeakReference<>(null);
    }
}
