/*
 * Loads OpenCV once for the page finder, PwAi.
 */
package app.galnolor.cashflow;

import org.opencv.android.OpenCVLoader;

final class PwPage {
    private static Boolean ok;

    /** true when OpenCV is loaded; the load is tried once. */
    static synchronized boolean init() {
        if (ok == null) {
            try { ok = OpenCVLoader.initLocal(); } catch (Throwable t) { ok = false; }
        }
        return ok;
    }

    private PwPage() {}
}
