/*
 * Callback that receives a brightness level, or -1 meaning follow the system.
 */
package com.mellario.browser.maopaobrw1942.systemsetting;

public interface BrightnessSettingListener {

    public void onBrightnessChange(int brightness);

}
