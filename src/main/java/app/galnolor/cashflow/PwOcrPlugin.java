/*
 * A Capacitor plugin that hands a picture from the page to PwAi.find. find takes the picture as a
 * data URL or base64 text ("image") or as a file path ("path") and resolves the page's four corners
 * as x,y pairs in the picture's coordinates, or null, with PwAi.lastInfo beside them.
 */
package app.galnolor.cashflow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "PwOcr")
public class PwOcrPlugin extends Plugin {

    @PluginMethod
    public void find(PluginCall call) {
        String image = call.getString("image", ""), path = call.getString("path", "");
        Bitmap bmp = null;
        try {
            if (!image.isEmpty()) {
                // A data URL's header ends at the first comma.
                byte[] b = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
                bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
            } else if (!path.isEmpty()) bmp = BitmapFactory.decodeFile(path);
        } catch (Exception ignored) {}
        if (bmp == null) { call.reject("No picture", "no_image"); return; }
        PwAi.assets = getContext().getAssets();
        double[] q = PwAi.find(bmp);
        JSObject out = new JSObject();
        if (q == null) out.put("corners", JSONObject.NULL);
        else { JSArray a = new JSArray(); for (double v : q) a.put(Double.valueOf(v)); out.put("corners", a); }
        out.put("info", PwAi.lastInfo);
        call.resolve(out);
    }
}
