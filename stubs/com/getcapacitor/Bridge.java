/*
 * Stand-in for Capacitor's Bridge (not served by any registry): holds the WebView and the loaded
 * plugins, hands a page call to the plugin named by its @CapacitorPlugin and to the @PluginMethod
 * of that name, and dispatches window events to the page.
 */
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Bridge {
    /** Told of each window event that the native side fires. */
    public interface EventListener { void onEvent(String name); }

    private final ComponentActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<EventListener> listeners = new ArrayList<>();

    Bridge(ComponentActivity activity, WebView webView, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> c : classes) {
            CapacitorPlugin a = c.getAnnotation(CapacitorPlugin.class);
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.setBridge(this);
                plugins.put(a != null ? a.name() : c.getSimpleName(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + c.getName(), e);
            }
        }
        for (Plugin p : plugins.values()) p.load();
    }

    public ComponentActivity getActivity() { return activity; }

    public Context getContext() { return activity; }

    public WebView getWebView() { return webView; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void addEventListener(EventListener l) { listeners.add(l); }

    /** Fires a window event on the page. */
    public void triggerWindowJSEvent(String eventName) {
        webView.evaluateJavascript("window.dispatchEvent(new Event(" + JSONObject.quote(eventName) + "))", null);
        for (EventListener l : new ArrayList<>(listeners)) l.onEvent(eventName);
    }

    /** A page call: the plugin's method runs with the data; the answer goes to answer. */
    public PluginCall call(String pluginName, String methodName, JSONObject data, PluginCall.Answer answer) {
        PluginCall call = new PluginCall(data, answer);
        Plugin p = plugins.get(pluginName);
        if (p == null) { call.reject("Plugin " + pluginName + " is not registered", "UNIMPLEMENTED"); return call; }
        Method m;
        try { m = p.getClass().getMethod(methodName, PluginCall.class); } catch (NoSuchMethodException e) { m = null; }
        if (m == null || !m.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Method " + methodName + " is not implemented by " + pluginName, "UNIMPLEMENTED");
            return call;
        }
        try {
            m.invoke(p, call);
        } catch (ReflectiveOperationException e) {
            Throwable t = e.getCause() != null ? e.getCause() : e;
            call.reject(String.valueOf(t.getMessage()), "EXCEPTION");
        }
        return call;
    }
}
