/*
 * Tests of the alarm screen PwAlarmActivity, which ring alarms through the PwAlarmTest helpers,
 * find buttons by their text with TextDump, and read the page's answer from the events that take
 * hands out.
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PwAlarmActivityTest {
    /** Sets alarm id to ring in a second, rings it, and hands back the screen intent that the ring starts. */
    static Intent ring(Page p, int id) throws Exception {
        // The third argument adds fields to the spec, as the urgent tests pass ",\"urgent\":true";
        // empty gives a plain alarm, whose ring starts the screen directly because
        // MainActivity.visible is true after Page's setup.
        PwAlarmTest.ringNow(p, id, "");
        Intent screen = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(id, screen.getIntExtra("id", 0));
        return screen;
    }

    static ActivityController<PwAlarmActivity> screen(Intent i) { return Robolectric.buildActivity(PwAlarmActivity.class, i).setup(); }

    static void tap(PwAlarmActivity a, String text) { TextDump.find(a.getWindow().getDecorView(), text).performClick(); }

    static String answer(Page p) throws Exception {
        // take also empties the stored list, so the last event here is the answer given since the
        // previous take.
        JSONArray ev = p.call("PwAlarm", "take", "{}").data.getJSONArray("events");
        return ev.getJSONObject(ev.length() - 1).getString("type");
    }

    @Test public void viewedAndDoneAnswer() throws Exception {
        Page p = new Page();
        PwAlarmActivity a = screen(ring(p, 21)).get();
        // "Viewed" answers "seen" and "Done" answers "done"; both end the alarm, which the null
        // find for 22 confirms.
        tap(a, "✓✓ Viewed");
        assertTrue(a.isFinishing());
        assertEquals("seen", answer(p));
        a = screen(ring(p, 22)).get();
        tap(a, "✓ Done");
        assertEquals("done", answer(p));
        assertNull(PwAlarm.find(p.act, 22));
    }

    @Test public void stepperPostponesBetween5And240() throws Exception {
        Page p = new Page();
        PwAlarmActivity a = screen(ring(p, 23)).get();
        // At the default of 5 minutes, "−" keeps the label at 5, the lower bound.
        tap(a, "−");
        assertTrue(TextDump.has(a.getWindow().getDecorView(), "⏰ Postpone 5 min"));
        View plus = TextDump.find(a.getWindow().getDecorView(), "+");
        // Fifty steps up would pass the upper bound, so the value stops at 240 and one "−" gives
        // 235.
        for (int i = 0; i < 50; i++) plus.performClick();
        tap(a, "−");
        tap(a, "⏰ Postpone 235 min");
        assertTrue(PwAlarm.isPostponed(p.act, 23));
        assertEquals("snz", answer(p));
        PwAlarmTest.fireAt(System.currentTimeMillis() + 235 * 60_000L);
    }

    @Test public void backAndHomePostpone() throws Exception {
        Page p = new Page();
        // Pressing back and leaving the screen (userLeaving, as the home key does) both postpone
        // instead of ending the alarm.
        screen(ring(p, 24)).get().onBackPressed();
        assertTrue(PwAlarm.isPostponed(p.act, 24));
        screen(ring(p, 25)).userLeaving();
        assertTrue(PwAlarm.isPostponed(p.act, 25));
        assertEquals("snz", answer(p));
    }

    @Test public void aSecondAlarmWaitsForTheFirstAnswer() throws Exception {
        Page p = new Page();
        // Two alarms a second apart: the second one's screen intent reaches the open screen
        // through newIntent, yet it keeps showing 26 until 26 is answered.
        p.call("PwAlarm", "set", "{\"alarms\":[" + PwAlarmTest.spec(26, System.currentTimeMillis() + 1_000, "") + ","
            + PwAlarmTest.spec(27, System.currentTimeMillis() + 2_000, "") + "]}");
        PwAlarmTest.fireAt(System.currentTimeMillis() + 1_000);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<PwAlarmActivity> c = screen(shadowOf(app).getNextStartedActivity());
        PwAlarmTest.fireAt(System.currentTimeMillis() + 2_000);
        c.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(26, c.get().getIntent().getIntExtra("id", 0));
        tap(c.get(), "✓ Done");
        // Only after "Done" ends 26 does the screen switch to 27, which is still set while 26 is
        // gone.
        assertEquals(27, c.get().getIntent().getIntExtra("id", 0));
        assertNotNull(PwAlarm.find(p.act, 27));
        assertNull(PwAlarm.find(p.act, 26));
    }
}
