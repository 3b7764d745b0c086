/*
 * Bitmap decoding and scaling helpers that pass null through.
 */
package com.mellario.browser.maopaobrw1942.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class ImageUtils {

    public static Bitmap decodeStream(InputStream is) {
        return is == null ? null : BitmapFactory.decodeStream(is);
    }

    public static Bitmap resizedBitmap(Bitmap bitmap, int w, int h) {
        // A null bitmap or a width or height of zero or less returns the input unscaled.
        if (bitmap == null || w <= 0 || h <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
