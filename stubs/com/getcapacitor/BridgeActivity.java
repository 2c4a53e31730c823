/*
 * Stand-in for Capacitor's BridgeActivity (not served by any registry): the activity that shows
 * the page in a WebView and starts the bridge with the plugins registered before onCreate.
 */
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }

    public Bridge getBridge() { return bridge; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(this, webView, initialPlugins);
    }
}
