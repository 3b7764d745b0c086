/*
 * Shows an HTTP authentication prompt for a WebView and hands the user's answer back to the
 * HttpAuthHandler that asked for it. The constructor builds the form and the dialog builder,
 * filling in any known username and password, and show() then displays the dialog. The dialog
 * calls back into this object. Proceed stores the typed credentials on the WebView for the host
 * and realm and resumes the request with them. Cancel, or backing out of the dialog, cancels the
 * request.
 */
package com.mellario.browser.maopaobrw1942.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.mellario.browser.maopaobrw1942.R;

public class TabWebViewHttpAuthAlert implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private WebView mView;
    private HttpAuthHandler mHandler;
    private String mHost;
    private String mRealm;
    private String mUserName;
    private String mPassword;
    private View mAlertLayout;
    private AlertDialog.Builder mDialogBuilder;
    private AlertDialog mDialog;

    public TabWebViewHttpAuthAlert(WebView view, HttpAuthHandler handler, String host, String realm, String username, String password) {
        mView = view;
        mHandler = handler;
        mHost = host;
        mRealm = realm;
        mUserName = username;
        mPassword = password;
        // The layout is inflated with no parent because it becomes the dialog's content view; it
        // is also kept so the callbacks can read the two EditText fields later.
        mAlertLayout = LayoutInflater.from(mView.getContext()).inflate(R.layout.http_authentication_dialog, null);
        if (mUserName != null) {
            EditText text = (EditText) mAlertLayout.findViewById(R.id.username_edit);
            text.setText(mUserName);
        }
        if (mPassword != null) {
            EditText text = (EditText) mAlertLayout.findViewById(R.id.password_edit);
            text.setText(mPassword);
        }
        mDialogBuilder = new AlertDialog.Builder(mView.getContext());
        // The title resource is a format pattern filled with the host first and the realm second.
        mDialogBuilder.setTitle(String.format(mView.getContext().getString(R.string.HttpAuthenticationDialog_DialogTitle), host, realm));
        mDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        mDialogBuilder.setView(mAlertLayout);
        // Both buttons and the cancel listener point to this object, so every way of closing the
        // dialog ends in onClick or onCancel.
        mDialogBuilder.setPositiveButton(R.string.Commons_Proceed, this);
        mDialogBuilder.setNegativeButton(R.string.Commons_Cancel, this);
        mDialogBuilder.setOnCancelListener(this);
    }

    public void show() {
        // mDialog is only assigned here, so show() must run before anything uses it; the builder's
        // show() creates and displays the dialog in one step.
        mDialog = mDialogBuilder.show();
        // The soft keyboard opens at once and outside touches do not dismiss the dialog, so the
        // user answers through a button or backs out, which still reaches onCancel.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mDialog.setCanceledOnTouchOutside(false);
        mAlertLayout.findViewById(R.id.username_edit).requestFocus();
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String userName = ((EditText) mAlertLayout.findViewById(R.id.username_edit)).getText().toString();
            String password = ((EditText) mAlertLayout.findViewById(R.id.password_edit)).getText().toString();
            // The credentials are saved on the WebView before proceeding, keyed by host and realm,
            // so a later request to the same realm can reuse them; empty fields are passed on as
            // empty strings.
            mView.setHttpAuthUsernamePassword(mHost, mRealm, userName, password);
            mHandler.proceed(userName, password);
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            mHandler.cancel();
        }
    }

    public void onCancel(DialogInterface dialog) {
        mHandler.cancel();
    }
}
