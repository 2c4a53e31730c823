/*
 * Checks the PwWidget home-screen widget together with its workspace picker and config activities.
 * The page's widget call stores a JSON snapshot in PwWidget.PREFS under "data" (snapshot writes it
 * directly) and PwWidget.refresh redraws; the tests then search the widget's shadow view with
 * TextDump. A tap on the widget starts MainActivity, the test passes that intent to onNewIntent,
 * and widgetTake hands it to the page once.
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PwWidgetTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }
    static ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(app())); }
    /**
     * Returns the text's parent so the click lands on the whole row, where the handler is
     * expected, not on the label.
     */
    static View row(Activity a, String text) { return (View) TextDump.find(a.getWindow().getDecorView(), text).getParent(); }
    /** Stores a snapshot as the page's widget call does, and redraws. */
    static void snapshot(String data) {
        // commit writes synchronously, so refresh reads the new snapshot instead of the old one.
        app().getSharedPreferences(PwWidget.PREFS, 0).edit().putString("data", data).commit();
        PwWidget.refresh(app());
    }

    static Intent started() { return shadowOf(app()).getNextStartedActivity(); }

    @Test public void pageSnapshotIsDrawnAndATapTakenOnce() throws Exception {
        Page p = new Page();
        int id = widgets().createWidget(PwWidget.class, R.layout.pw_widget);
        // Before any snapshot the widget shows the empty-state string.
        assertTrue(TextDump.has(widgets().getViewFor(id), app().getString(R.string.pw_widget_empty)));
        p.call("PwAlarm", "widget", "{}");
        // A widget call without data is rejected with code "invalid".
        assertEquals("invalid", p.code);
        p.call("PwAlarm", "widget", "{\"data\":{\"title\":\"Home\",\"wsId\":\"w1\",\"sec\":[{\"h\":\"Spending\",\"rows\":[\"Food 10\"]}],\"btn\":[{\"k\":\"add\",\"t\":\"Add\"}]}}");
        View v = widgets().getViewFor(id);
        // The title is drawn with " ▾" after it, and section headings in upper case, so "Spending"
        // shows as "SPENDING".
        for (String t : new String[]{"Home ▾", "SPENDING", "Food 10", "Add"}) assertTrue(t, TextDump.has(v, t));
        // pw_w_b1 holds the first button, here key "add".
        v.findViewById(R.id.pw_w_b1).performClick();
        Intent tap = started();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        p.act.onNewIntent(tap);
        p.call("PwAlarm", "widgetTake", "{}");
        // The taken value joins the button key add with workspace w1 in the form shown; a second
        // take gets null.
        assertEquals("add|ws479:w1", p.data.getString("take"));
        p.call("PwAlarm", "widgetTake", "{}");
        assertTrue(p.data.isNull("take"));
    }

    @Test public void onlySectionsThatFitAreDrawnTheFirstAlways() throws Exception {
        int id = widgets().createWidget(PwWidget.class, R.layout.pw_widget);
        String rows = "[\"1\",\"2\",\"3\",\"4\"]";
        // Sections A and B each have four rows, and the test expects only A to fit. The first
        // section is drawn even when later ones are dropped.
        snapshot("{\"sec\":[{\"h\":\"A\",\"rows\":" + rows
            + "},{\"h\":\"B\",\"rows\":" + rows + "},{\"big\":{\"l\":\"Net\",\"v\":\"5\"},\"rows\":[\"hidden\"]}]}");
        View v = widgets().getViewFor(id);
        assertTrue(TextDump.has(v, "A"));
        assertFalse("no room left after the first", TextDump.has(v, "B"));
        // A section with a big value shows its label and value and leaves out its rows.
        snapshot("{\"sec\":[{\"big\":{\"l\":\"Net\",\"v\":\"5\"},\"rows\":[\"hidden\"]}]}");
        v = widgets().getViewFor(id);
        assertTrue(TextDump.has(v, "Net"));
        assertFalse("a metric card wins over rows", TextDump.has(v, "hidden"));
    }

    @Test public void pickerStoresTheWorkspaceOrOpensTheApp() throws Exception {
        int id = widgets().createWidget(PwWidget.class, R.layout.pw_widget);
        // wsl lists the workspaces for the picker, and wsd holds each workspace's own snapshot,
        // drawn once that workspace is selected.
        snapshot("{\"title\":\"Home\",\"wsl\":[{\"id\":\"w1\",\"name\":\"Home\"},{\"id\":\"w2\",\"name\":\"Trip\"}],"
            + "\"wsd\":{\"w2\":{\"title\":\"Trip\",\"sec\":[{\"rows\":[\"Fuel 5\"]}]}}}");
        Activity ws = Robolectric.buildActivity(PwWidgetWs.class).setup().get();
        // Choosing Trip stores "w2" under "sel", closes the picker and redraws from wsd's w2
        // snapshot, so "Fuel 5" appears.
        row(ws, "Trip").performClick();
        assertEquals("w2", app().getSharedPreferences(PwWidget.PREFS, 0).getString("sel", ""));
        assertTrue(ws.isFinishing());
        assertTrue(TextDump.has(widgets().getViewFor(id), "Fuel 5"));
        ws = Robolectric.buildActivity(PwWidgetWs.class).setup().get();
        // Choosing Home is expected to open the app with the extra asserted below.
        row(ws, "Home").performClick();
        assertEquals("ws415:w1", started().getStringExtra(PwWidget.EXTRA));
    }

    @Test public void configAcceptsThenOpensTheSettings() {
        int id = widgets().createWidget(PwWidget.class, R.layout.pw_widget);
        Intent cfg = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity a = Robolectric.buildActivity(PwWidgetConfig.class, cfg).setup().get();
        // The first launch for a new widget only accepts it with RESULT_OK and starts nothing; a
        // second launch for the same id is expected to open the settings.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(started());
        Robolectric.buildActivity(PwWidgetConfig.class, cfg).setup();
        assertEquals("wset406", started().getStringExtra(PwWidget.EXTRA));
    }
}
