/*
 * Stand-in for Capacitor's Plugin base class (not served by any registry): knows its bridge and
 * activity, and is loaded once when the bridge starts.
 */
package com.getcapacitor;

import android.content.Context;

import androidx.activity.ComponentActivity;

public class Plugin {
    protected Bridge bridge;

    public void setBridge(Bridge bridge) { this.bridge = bridge; }

    public ComponentActivity getActivity() { return bridge.getActivity(); }

    public Context getContext() { return bridge.getContext(); }

    public void load() {}
}
