package app.galnolor.cashflow;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, Android's host here: launches MainActivity with the
 * launcher intent and plays the page's part, handing each call of the file named by -Dcalls to its
 * plugin through the bridge and printing each answer and each window event. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        act.getBridge().addEventListener(name -> System.out.println("event " + name));
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "examples/calls.json"))), "UTF-8"));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject c = calls.getJSONObject(i);
            String name = c.getString("plugin") + "." + c.getString("method");
            act.getBridge().call(c.getString("plugin"), c.getString("method"), c.optJSONObject("data"),
                (PluginCall call, JSObject data, String error, String code) -> System.out.println(error == null
                    ? name + " resolves " + data : name + " rejects " + error + (code == null ? "" : " (" + code + ")")));
            shadowOf(getMainLooper()).idle();
        }
    }
}
