/*
 * Builds a dialog that shows an address under a warning message and offers two choices.
 * getInstance keeps one instance and replaces it whenever a different Context object is passed.
 * onReceiveSepcificURL shows its dialog on its own context argument, not on the stored one. The
 * negative button runs the caller's listener. The positive button asks APNManager for the access
 * point type, then either reports success through APNCheckListener or sends the user to the system
 * APN settings.
 */
package com.mellario.browser.maopaobrw1942.apnurl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.tab.Tab;
import com.mellario.browser.maopaobrw1942.utils.APNManager;

/**
 * Says that an address is meant for the CMWAP access point. One button opens it anyway; the other
 * checks the access point and opens it when it is right, else opens the APN settings.
 */
public class CMCCUrlAlert {

    public interface APNCheckListener {
        void onAPNCheckCorrect();
    }

    private static CMCCUrlAlert mInstance = null;

    private final Context mContext;

    public static CMCCUrlAlert getInstance(Context context) {
        // This is an identity comparison, so any other Context object, even of the same activity
        // class, builds a new instance.
        if (mInstance == null || mInstance.mContext != context) {
            mInstance = new CMCCUrlAlert(context);
        }
        return mInstance;
    }

    private CMCCUrlAlert(Context context) {
        mContext = context;
    }

    public void onReceiveSepcificURL(String url, final Context context,
            DialogInterface.OnClickListener onCancelClickListener, final APNCheckListener checkListener,
            final Tab tab) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.replace_hint)
                .setMessage(context.getString(R.string.cmcc_alert_message) + "\n" + url)
                .setNegativeButton(R.string.cmcc_alert_open, onCancelClickListener)
                .setPositiveButton(R.string.cmcc_alert_apn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only type 1 counts as correct. Any other value clears the tab's
                        // APN-dialog flag, as cancelling does, and then leaves for the settings
                        // screen.
                        if (APNManager.checkApnType(context) == 1) {
                            checkListener.onAPNCheckCorrect();
                        } else {
                            tab.setAPNDialogShow(false);
                            context.startActivity(new Intent(Settings.ACTION_APN_SETTINGS));
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling clears the flag just as the settings path does. The negative
                        // button leaves the flag to the caller's listener.
                        tab.setAPNDialogShow(false);
                    }
                })
                .show();
    }
}
