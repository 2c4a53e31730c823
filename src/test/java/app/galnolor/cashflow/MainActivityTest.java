/*
 * Robolectric tests that start MainActivity through the Page helper and check three things: the
 * four named plugins are on the bridge and MainActivity.visible is set, back asks the page's
 * script and only a "root" answer sends the task to the back, and widget, alarm and push extras
 * are kept only on intents that carry the activity's own token.
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launchRegistersThePlugins() {
        Page p = new Page();
        // Passing the name as assertNotNull's message makes a failure say which plugin is missing.
        for (String n : new String[]{ "PwOcr", "PwBilling", "PwSound", "PwAlarm" }) assertNotNull(n, p.act.getBridge().getPlugin(n));
        assertTrue(MainActivity.visible);
    }

    @Test public void backAsksThePage() {
        Page p = new Page();
        WebView wv = p.act.getBridge().getWebView();
        ShadowWebView sw = shadowOf(wv);
        p.act.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(sw.getLastEvaluatedJavascript().contains("pwNativeBack"));
        // The script's answer reaches the callback as a JSON-encoded string, hence the quotes;
        // "done" means the page handled back itself, so the task stays in front.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"done\"");
        assertFalse(shadowOf(p.act).isTaskMovedToBack());
        // "root" means the page has nothing left to go back to, and only then is the task moved to
        // the back.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue("\"root\"");
        assertTrue(shadowOf(p.act).isTaskMovedToBack());
    }

    @Test public void ownWidgetIntentIsKeptForeignStripped() {
        Page p = new Page();
        // The token from MainActivity.tok under "pw533t" marks this intent as the app's own, so
        // its widget action is stored with a takeAt time for widgetTake to hand out.
        Intent own = new Intent().putExtra("pw533t", MainActivity.tok(p.act)).putExtra("pw_widget", "add");
        p.act.onNewIntent(own);
        assertEquals("add", p.act.getSharedPreferences("pw_widget_v390", 0).getString("take", ""));
        assertTrue(p.act.getSharedPreferences("pw_widget_v390", 0).getLong("takeAt", 0) > 0);
        // Without the token, all three extras are stripped from the intent itself, and the stored
        // "add" from the own intent stays untouched.
        Intent foreign = new Intent().putExtra("pw_widget", "x").putExtra("pw_alarm418", "t").putExtra("pw_push431", "k");
        p.act.onNewIntent(foreign);
        assertFalse(foreign.hasExtra("pw_widget") || foreign.hasExtra("pw_alarm418") || foreign.hasExtra("pw_push431"));
        assertEquals("add", p.act.getSharedPreferences("pw_widget_v390", 0).getString("take", ""));
    }
}
