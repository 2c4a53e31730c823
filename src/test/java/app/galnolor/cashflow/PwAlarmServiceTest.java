/*
 * Tests of PwAlarmService, which plays urgent alarms: they check its foreground notification, the
 * media player and the alarm stream volume, what halt and haltKeep leave behind, and that a second
 * alarm takes over from the first.
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PwAlarmServiceTest {
    /** Rings urgent alarm id and hands back the intent that starts the service. */
    static Intent ring(Page p, int id) throws Exception {
        // An urgent alarm goes to PwAlarmService.start instead of being posted, so the next
        // started service carries it.
        PwAlarmTest.ringNow(p, id, ",\"urgent\":true");
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static Notification shown(int id) { return shadowOf(PwAlarmTest.nm()).getNotification(id); }

    @Test public void playsInTheForegroundHaltKeepKeepsTheNotification() throws Exception {
        Page p = new Page();
        List<MediaPlayer> players = new ArrayList<>();
        // The listener collects every player the service creates, and the media info lets the
        // shadow player prepare the bundled pw_bell source with a 500 ms length.
        ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(mp));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.act, PwSoundPlugin.rawUri(p.act, "pw_bell")), new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioManager am = (AudioManager) p.act.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream starts muted so that the test can see the service raise it and haltKeep
        // restore 0.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        ServiceController<PwAlarmService> s = Robolectric.buildService(PwAlarmService.class, ring(p, 31)).create().startCommand(0, 1);
        assertEquals(31, shadowOf(s.get()).getLastForegroundNotificationId());
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertTrue("a silent alarm stream is raised", am.getStreamVolume(AudioManager.STREAM_ALARM) > 0);
        // haltKeep stops the player and restores the volume but keeps the notification, and leaves
        // no alarm ringing.
        PwAlarmService.haltKeep(31);
        assertFalse(players.get(players.size() - 1).isPlaying());
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertNotNull(shown(31));
        assertEquals(0, PwAlarmService.ringing());
    }

    @Test public void haltRemovesTheNotification() throws Exception {
        Page p = new Page();
        Robolectric.buildService(PwAlarmService.class, ring(p, 33)).create().startCommand(0, 1);
        // Unlike haltKeep, halt also removes the notification.
        PwAlarmService.halt(33);
        assertNull(shown(33));
    }

    @Test public void aSecondAlarmReplacesTheFirstWhichGoesQuiet() throws Exception {
        Page p = new Page();
        ServiceController<PwAlarmService> s = Robolectric.buildService(PwAlarmService.class, ring(p, 34)).create().startCommand(0, 1);
        // The second start makes 35 the ringing alarm and the foreground notification, while 34
        // stays shown but on the quiet channel.
        s.withIntent(ring(p, 35)).startCommand(0, 2);
        assertEquals(35, PwAlarmService.ringing());
        assertEquals(35, shadowOf(s.get()).getLastForegroundNotificationId());
        assertEquals("cs_urgent_quiet", shown(34).getChannelId());
    }
}
