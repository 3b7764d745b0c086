/*
 * Callbacks through which update checks and downloads report to the UI; UpdateAppRequest invokes
 * the prompt, checking and failure callbacks on the main thread.
 */
package com.mellario.browser.maopaobrw1942.update;

import android.content.DialogInterface;

public interface UpdateAppStateListener {

    public void updateAlertDialog(String updateMsg, DialogInterface.OnClickListener event);// 定时升级提示
    public void updateAppStart();
    public void updateAppProgressChanged(int progress);
    public void updateAppEnd();
    public void updateAppStartChecking();
    public void updateAppEndChecking();
    public void updateAppFailed();

}
