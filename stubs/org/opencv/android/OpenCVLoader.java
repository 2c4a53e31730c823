/*
 * Stand-in for OpenCV's Android loader (Android-only): loads the native library that
 * org.openpnp:opencv carries for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {
    private static Boolean loaded;

    public static synchronized boolean initLocal() {
        if (loaded == null) {
            try { nu.pattern.OpenCV.loadLocally(); loaded = true; } catch (Throwable t) { loaded = false; }
        }
        return loaded;
    }
}
