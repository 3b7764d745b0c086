/*
 * Asks the user whether a form submission should be sent again, and answers by sending one of two
 * prepared Messages to its target. Confirming sends the resend message, while declining or backing
 * out sends the don't-resend message. A null message is simply not sent.
 */
package com.mellario.browser.maopaobrw1942.tab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.mellario.browser.maopaobrw1942.R;

public class TabWebViewResubmissionAlert implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private Message mResend;
    private Message mDontResend;
    private AlertDialog.Builder mDialog;

    public TabWebViewResubmissionAlert(Context context, Message dontResend, Message resend) {
        mDontResend = dontResend;
        mResend = resend;
        // The builder is kept rather than a dialog, so each call to show() creates and displays a
        // new dialog with the same buttons and listeners.
        mDialog = new AlertDialog.Builder(context);
        mDialog.setTitle(R.string.browserFrameFormResubmitLabel);
        mDialog.setMessage(R.string.browserFrameFormResubmitMessage);
        mDialog.setPositiveButton(R.string.Commons_Ok, this);
        mDialog.setNegativeButton(R.string.Commons_Cancel, this);
        mDialog.setOnCancelListener(this);
    }

    public void show() {
        mDialog.show();
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE && mResend != null) {
            mResend.sendToTarget();
        }
        if (which == DialogInterface.BUTTON_NEGATIVE && mDontResend != null) {
            mDontResend.sendToTarget();
        }
    }

    public void onCancel(DialogInterface dialog) {
        if (mDontResend != null) {
            mDontResend.sendToTarget();
        }
    }
}
