/*
 * The result is set to RESULT_OK with the widget id before anything else, so the host keeps the
 * widget even if the later steps fail. A per-widget flag in a separate prefs store tells a first
 * run from a repeat.
 */
package app.galnolor.cashflow;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

// Widget configuration entry: accepts the widget right away and redraws it; when the
// configuration is opened again for an already placed widget, the app's widget settings open.
public class PwWidgetConfig extends Activity {
    private static final String PREFS = "pw_widget_cfg408";
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        int id = AppWidgetManager.INVALID_APPWIDGET_ID;
        try { Bundle b = getIntent() != null ? getIntent().getExtras() : null; id = b != null ? b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) : id; } catch (Exception ignored) {}
        Intent ok = new Intent(); ok.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id); setResult(RESULT_OK, ok);
        // Per-widget flag: set on the first configuration.
        boolean repeat = false;
        // An invalid id is never recorded, so it never counts as a repeat.
        try { SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE); String k = "w" + id; repeat = p.getBoolean(k, false); if (!repeat && id != AppWidgetManager.INVALID_APPWIDGET_ID) p.edit().putBoolean(k, true).apply(); } catch (Exception ignored) {}
        try { PwWidget.refresh(this); } catch (Throwable ignored) {}
        finish();
        // finish() only schedules the close, so starting MainActivity afterwards still works; it
        // arrives with the "wset406" action, as the widget's settings tap does.
        if (repeat) try {
            Intent d = new Intent(this, MainActivity.class); d.setAction("app.galnolor.cashflow.WIDGET.cfg");
            d.putExtra(PwWidget.EXTRA, "wset406"); d.putExtra(MainActivity.TOK_EXTRA, MainActivity.tok(this));
            d.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(d);
        } catch (Exception ignored) {}
    }
}
