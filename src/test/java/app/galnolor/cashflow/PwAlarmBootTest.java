/*
 * Tests that PwAlarmBoot sets stored alarms again on boot, package replacement and time zone
 * change but not on other actions, that only package replacement makes a new token, and that a
 * time zone change records a "tz" event for the page.
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PwAlarmBootTest {
    /** Sets an alarm, forgets the system's copy as a reboot does, and sends action to the receiver; whether it is set again. */
    static boolean rearmedBy(Page p, String action) throws Exception {
        // A minute ahead keeps the time in the future, so rearm schedules the alarm instead of
        // ringing it.
        p.call("PwAlarm", "set", PwAlarmTest.spec(41, System.currentTimeMillis() + 60_000, ""));
        AlarmManager am = (AlarmManager) p.act.getSystemService(Context.ALARM_SERVICE);
        // Emptying the shadow AlarmManager means any alarm scheduled afterwards can only come from
        // the receiver.
        am.cancelAll();
        new PwAlarmBoot().onReceive(p.act, new Intent(action));
        return shadowOf(am).getNextScheduledAlarm() != null;
    }

    @Test public void bootAndUpdateRearmUpdateRetokens() throws Exception {
        Page p = new Page();
        String tok = MainActivity.tok(p.act);
        assertTrue(rearmedBy(p, Intent.ACTION_BOOT_COMPLETED));
        // A boot keeps the token; the package replacement below must change it.
        assertEquals(tok, MainActivity.tok(p.act));
        assertTrue(rearmedBy(p, Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotEquals(tok, MainActivity.tok(p.act));
    }

    @Test public void timeZoneTellsThePageOtherActionsNothing() throws Exception {
        Page p = new Page();
        assertFalse(rearmedBy(p, Intent.ACTION_SCREEN_ON));
        assertTrue(rearmedBy(p, Intent.ACTION_TIMEZONE_CHANGED));
        // Setting the alarms records no event, so the time zone change gives the first one.
        assertEquals("tz", p.call("PwAlarm", "take", "{}").data.getJSONArray("events").getJSONObject(0).getString("type"));
    }
}
