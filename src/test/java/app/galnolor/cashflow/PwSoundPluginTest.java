/*
 * Checks the PwSound plugin's sound playback, notification channels, ringtone picker and
 * alarm-setup screens. Each test calls it through Page and reads the answer's data or error, or
 * the activity it started. Picker results are delivered with receiveResult, and the main looper is
 * then idled so the plugin's result handler can resolve the pending call.
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PwSoundPluginTest {
    static NotificationManager nm(Page p) { return (NotificationManager) p.act.getSystemService(Context.NOTIFICATION_SERVICE); }

    @Test public void playsABundledSoundNotAnUnknownOne() throws Exception {
        Page p = new Page();
        Uri bell = PwSoundPlugin.rawUri(p.act, "pw_bell");
        // The bundled raw sound must open and yield at least one byte.
        assertTrue(p.act.getContentResolver().openInputStream(bell).read() >= 0);
        // ShadowMediaPlayer can only prepare a data source after media info is registered for it;
        // here a 500 ms clip with no preparing delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.act, bell), new ShadowMediaPlayer.MediaInfo(500, 0));
        assertTrue(p.call("PwSound", "play", "{\"id\":\"bell\"}").data.getBoolean("ok"));
        // An unknown sound id resolves with ok false rather than rejecting.
        assertFalse(p.call("PwSound", "play", "{\"id\":\"gong\"}").data.getBoolean("ok"));
    }

    @Test public void channelsForBundledAndKeptSounds() throws Exception {
        Page p = new Page();
        // Deleting ca_bell first means loud must recreate it for the check below to pass.
        nm(p).deleteNotificationChannel("ca_bell");
        assertTrue(p.call("PwSound", "loud", "{}").data.getBoolean("ok"));
        for (String id : new String[]{"cs_bell", "ca_bell", "cs_silent", "ca_default"}) assertNotNull(id, nm(p).getNotificationChannel(id));
        String pick = p.call("PwSound", "channel", "{\"uri\":\"content://media/7\"}").data.getString("id");
        // The id is "pick" plus a suffix; substring(4) strips "pick", so an id "pickX" is expected
        // to give channel "ca_pick_X".
        assertTrue(pick.startsWith("pick"));
        assertNotNull(nm(p).getNotificationChannel("ca_pick_" + pick.substring(4)));
        p.call("PwSound", "channel", "{}");
        // channel with no uri rejects with the message "No sound".
        assertEquals("No sound", p.error);
    }

    @Test public void pickResolvesThePickedSoundOrCancelled() throws Exception {
        Page p = new Page();
        p.call("PwSound", "pick", "{}");
        Intent picker = shadowOf(p.act).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(p.act).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/9")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("content://media/9", p.data.getString("uri"));
        // A picked sound gets a "cs_pick_" channel here, while the channel call above makes a
        // "ca_pick_" one.
        assertNotNull(nm(p).getNotificationChannel("cs_pick_" + p.data.getString("id").substring(4)));
        p.call("PwSound", "pick", "{}");
        // A cancelled picker returns no data intent and is expected to resolve with cancelled
        // true.
        shadowOf(p.act).receiveResult(shadowOf(p.act).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(p.data.getBoolean("cancelled"));
    }

    @Test public void alarmCheckReportsAndFixOpensTheScreen() throws Exception {
        Page p = new Page();
        // With exact alarms refused, alarmCheck must report exact false.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        p.call("PwSound", "alarmCheck", "{}");
        assertFalse(p.data.getBoolean("exact"));
        assertEquals(35, p.data.getInt("sdk"));
        p.call("PwSound", "alarmFix", "{\"what\":\"exact\"}");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(p.act).getNextStartedActivity().getAction());
        // The autostart screen depends on the maker; for this maker the started intent targets
        // package com.miui.securitycenter.
        ShadowBuild.setManufacturer("Xiaomi");
        p.call("PwSound", "alarmFix", "{\"what\":\"autostart\"}");
        assertEquals("com.miui.securitycenter", shadowOf(p.act).getNextStartedActivity().getComponent().getPackageName());
        p.call("PwSound", "alarmFix", "{\"what\":\"other\"}");
        // Any other what opens the app's details screen in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(p.act).getNextStartedActivity().getAction());
    }
}
