/*
 * Stand-in for Capacitor's PluginCall (not served by any registry): one call from the page, its
 * JSON data, and its one answer (resolve or reject), handed to the bridge's listener.
 */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    /** Receives the answer: data on resolve, or a message and code on reject. */
    public interface Answer { void answer(PluginCall call, JSObject data, String error, String code); }

    private final JSObject data;
    private final Answer answer;

    public PluginCall(JSONObject data, Answer answer) {
        JSObject d;
        try { d = new JSObject(data == null ? "{}" : data.toString()); } catch (Exception e) { d = new JSObject(); }
        this.data = d;
        this.answer = answer;
    }

    public JSObject getData() { return data; }

    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) { if (answer != null) answer.answer(this, result, null, null); }

    public void reject(String message) { reject(message, null); }

    public void reject(String message, String code) { if (answer != null) answer.answer(this, null, message, code); }
}
