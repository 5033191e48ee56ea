// Stand-in for OpenCV's org.opencv.android.Utils, whose native half exists only in Android builds
// of OpenCV: matToBitmap copies 8UC1 (gray) and 8UC4 (RGBA) pixels through Mat.get and
// Bitmap.setPixels. Compiled ahead of the AAR's class (see build/android.sh).
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * channels;
            int r = data[o] & 0xFF;
            // A 3-channel Mat is drawn as gray from its first byte, whereas OpenCV's version
            // converts 8UC3 as RGB.
            int g = channels == 4 ? data[o + 1] & 0xFF : r;
            int b = channels == 4 ? data[o + 2] & 0xFF : r;
            int a = channels == 4 ? data[o + 3] & 0xFF : 0xFF;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
