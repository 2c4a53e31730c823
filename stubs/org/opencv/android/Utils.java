/*
 * Stand-in for OpenCV's Android bitmap helper (Android-only): copies a Bitmap's pixels into an
 * RGBA Mat of org.openpnp:opencv.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < px.length; i++) {
            rgba[i * 4] = (byte) (px[i] >> 16);
            rgba[i * 4 + 1] = (byte) (px[i] >> 8);
            rgba[i * 4 + 2] = (byte) px[i];
            rgba[i * 4 + 3] = (byte) (px[i] >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
