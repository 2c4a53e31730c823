/*
 * Drives the PwAlarm plugin the way the page does and checks what it leaves in Robolectric's
 * shadowed alarm, notification and activity managers. Each test sets alarms from JSON that spec
 * builds, then rings them with fireAt. fireAt takes the next scheduled alarm, checks its time,
 * fires it and runs the main looper so the work it posts finishes. The tests then look up
 * notifications by alarm id, read started activities and services, and drain the plugin's event
 * queue with take.
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PwAlarmTest {
    /**
     * Builds one alarm's JSON; task and oid come from id, so spec(9, t, "") gives task "t9" and
     * oid "o9". more is pasted in before the closing brace, so it must start with a comma, as in
     * ",\"urgent\":true".
     */
    static String spec(int id, long at, String more) {
        return "{\"id\":" + id + ",\"at\":" + at + ",\"title\":\"Rent\",\"body\":\"Pay rent\",\"task\":\"t" + id
            + "\",\"ws\":\"w1\",\"oid\":\"o" + id + "\",\"snd\":{\"id\":\"bell\"}" + more + "}";
    }

    /** The app reads the wall clock: the alarm set for when is fired as the system would, and its time checked. */
    static void fireAt(long when) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(a);
        // The 2,000 ms tolerance covers the gap between when the caller reads the clock and when
        // the plugin read it to schedule.
        assertEquals(when, a.getTriggerAtMs(), 2_000);
        shadowOf(am).fireAlarm(a);
        // Idling the main looper runs what the fired alarm posted, so the notification and any
        // started activity or service exist before the test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Sets alarm id to ring in a second and rings it. */
    static void ringNow(Page p, int id, String more) throws Exception {
        // The time is read here and again in fireAt; the few milliseconds between the two reads
        // fall well inside fireAt's tolerance.
        p.call("PwAlarm", "set", spec(id, System.currentTimeMillis() + 1_000, more));
        fireAt(System.currentTimeMillis() + 1_000);
    }

    static NotificationManager nm() { return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE); }

    @Test public void ringsAtItsTimeAndOpensTheScreen() throws Exception {
        Page p = new Page();
        // set also takes a wrapper {"alarms":[...]} and answers with how many alarms it stored in
        // count.
        p.call("PwAlarm", "set", "{\"alarms\":[" + spec(7, System.currentTimeMillis() + 60_000, "") + "]}");
        assertEquals(1, p.data.getInt("count"));
        // Before the alarm fires, nothing is shown for id 7.
        assertNull(shadowOf(nm()).getNotification(7));
        fireAt(System.currentTimeMillis() + 60_000);
        assertNotNull(shadowOf(nm()).getNotification(7));
        Intent screen = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PwAlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(7, screen.getIntExtra("id", 0));
    }

    @Test public void urgentStartsTheService() throws Exception {
        Page p = new Page();
        ringNow(p, 8, ",\"urgent\":true");
        Intent svc = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PwAlarmService.class.getName(), svc.getComponent().getClassName());
        assertTrue(PwAlarmService.owns(8));
    }

    @Test public void postponeRingsAgainAndDoneEnds() throws Exception {
        Page p = new Page();
        Context c = p.act;
        ringNow(p, 9, "");
        // Clearing the first ring's notification means the non-null check after the second fire
        // proves that the postponed alarm rang again.
        nm().cancelAll();
        // "m:15" postpones the alarm, so the next ring is expected 15 × 60,000 ms from now.
        PwAlarm.act(c, 9, "m:15");
        assertTrue(PwAlarm.isPostponed(c, 9));
        // Postponing leaves no notification up until the new time comes.
        assertNull(shadowOf(nm()).getNotification(9));
        fireAt(System.currentTimeMillis() + 15 * 60_000);
        assertNotNull(shadowOf(nm()).getNotification(9));
        assertFalse(PwAlarm.isPostponed(c, 9));
        // Drains whatever events are queued so far, so the later take holds only the done event.
        p.call("PwAlarm", "take", "{}");
        PwAlarm.act(c, 9, "done");
        assertNull(PwAlarm.find(c, 9));
        assertNull(shadowOf(nm()).getNotification(9));
        JSONArray ev = p.call("PwAlarm", "take", "{}").data.getJSONArray("events");
        assertEquals(1, ev.length());
        assertEquals("done", ev.getJSONObject(0).getString("type"));
        assertEquals("t9", ev.getJSONObject(0).getString("task"));
        // take empties the queue, so a second take right after returns no events.
        assertEquals(0, p.call("PwAlarm", "take", "{}").data.getJSONArray("events").length());
    }

    @Test public void cancelLeavesNothingToRing() throws Exception {
        Page p = new Page();
        p.call("PwAlarm", "set", spec(10, System.currentTimeMillis() + 1_000, ""));
        p.call("PwAlarm", "cancel", "{\"id\":10}");
        // getNextScheduledAlarm is null only when cancel removed the one alarm that set scheduled.
        assertNull(shadowOf((AlarmManager) p.act.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test public void pageLabelShowsOnTheScreen() throws Exception {
        Page p = new Page();
        // A label set for "seen" is expected to show on the alarm screen as "✓✓ " followed by that
        // text.
        p.call("PwAlarm", "labels", "{\"labels\":{\"seen\":\"Gesehen\"}}");
        p.call("PwAlarm", "set", spec(11, System.currentTimeMillis() + 600_000, ""));
        PwAlarmActivity a = Robolectric.buildActivity(PwAlarmActivity.class,
            new Intent(p.act, PwAlarmActivity.class).putExtra("id", 11)).setup().get();
        assertTrue(TextDump.has(a.getWindow().getDecorView(), "✓✓ Gesehen"));
    }
}
