/*
 * Process-wide holder of the day-mode brightness level and of a list of BrightnessSettingListener
 * callbacks, to which onBrightnessChange forwards a level in registration order. getInstance
 * creates the single instance lazily, and onDestory drops it, so the next call starts fresh with
 * no listeners and an unset level.
 */
package com.mellario.browser.maopaobrw1942.systemsetting;

import java.util.ArrayList;
import java.util.List;

public class BrightnessManager {

    private static BrightnessManager mInstance = null;
    private List<BrightnessSettingListener> mListeners = null;
    /**
     * -1 means unset; the brightness dialog falls back to the system brightness when this is
     * negative.
     */
    private int mBrightness = -1;

    public BrightnessManager() {
        mListeners = new ArrayList<BrightnessSettingListener>();
    }

    public static BrightnessManager getInstance() {
        if (mInstance == null) {
            mInstance = new BrightnessManager();
        }
        return mInstance;
    }

    public void registListener(BrightnessSettingListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<BrightnessSettingListener>();
        }
        // A listener that is already present (by equals) is not added a second time, so it is
        // called once per change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(BrightnessSettingListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    public void onBrightnessChange(int brightness) {

        for (BrightnessSettingListener listener : mListeners) {
            listener.onBrightnessChange(brightness);
        }

    }

    public int getmBrightness() {
        return mBrightness;
    }

    public void setmBrightness(int mBrightness) {
        this.mBrightness = mBrightness;
    }

    public void onDestory() {
        mInstance = null;
    }

}
