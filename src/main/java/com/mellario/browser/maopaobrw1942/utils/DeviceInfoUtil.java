/*
 * Reads the screen size once, from the first context given, and reports it alone or with the
 * device maker, model and OS release.
 */
package com.mellario.browser.maopaobrw1942.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceInfoUtil {

    private static DeviceInfoUtil mInstance = null;

    private final int mW;
    private final int mH;

    public static DeviceInfoUtil createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DeviceInfoUtil(context);
        }
        return mInstance;
    }

    public static DeviceInfoUtil getInstance() {
        // Goes through createInstance with the application context, so ApplicationUtils.Context
        // must be set before the first call.
        return createInstance(ApplicationUtils.Context);
    }

    private DeviceInfoUtil(Context context) {
        // Width and height are read once, so a later rotation leaves them unchanged.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mW = metrics.widthPixels;
        mH = metrics.heightPixels;
    }

    /** Screen width in pixels. */
    public int getW() {
        return mW;
    }

    /** Screen height in pixels. */
    public int getH() {
        return mH;
    }

    @Override
    public String toString() {
        // Example: Maker|Model|10|1080x1920.
        return Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + mW + "x" + mH;
    }
}
