/*
 * Each Page builds and sets up a real MainActivity, and call routes one plugin method through its
 * bridge so that a test can read the resolved data or the error and its code.
 */
package app.galnolor.cashflow;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Test helper playing the page: calls a plugin through the bridge and keeps its answer. */
final class Page {
    final ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity act = ctl.get();
    JSObject data;
    String error, code;

    Page call(String plugin, String method, String json) throws Exception {
        // Clearing the previous answer first means a call that never answers leaves all three null
        // instead of stale values.
        data = null; error = null; code = null;
        act.getBridge().call(plugin, method, new JSONObject(json), (PluginCall c, JSObject d, String e, String k) -> { data = d; error = e; code = k; });
        // Idling the main looper runs the queued bridge work before returning, so chained reads
        // such as call(...).data see the answer.
        shadowOf(getMainLooper()).idle();
        return this;
    }
}
