/*
 * Stand-in for Capacitor's JSObject (not served by any registry): a JSONObject whose put does not
 * throw.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() { super(); }

    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String key, boolean value) { return set(key, value); }

    @Override public JSObject put(String key, int value) { return set(key, value); }

    @Override public JSObject put(String key, long value) { return set(key, value); }

    @Override public JSObject put(String key, double value) { return set(key, value); }

    @Override public JSObject put(String key, Object value) { return set(key, value); }

    private JSObject set(String key, Object value) {
        try { super.put(key, value); } catch (JSONException ignored) {}
        return this;
    }
}
