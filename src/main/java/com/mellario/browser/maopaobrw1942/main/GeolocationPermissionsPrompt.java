/*
 * Asks the user, through a custom dialog, whether a web origin may use geolocation, and reports
 * the answer to the WebView's GeolocationPermissions.Callback. show stores the origin and callback
 * in fields that handleButtonClick reads later, so each new prompt overwrites the pair kept from
 * the previous one. OK grants the permission and asks for it to be kept. Cancel and back both deny
 * it without keeping the choice.
 */
package com.mellario.browser.maopaobrw1942.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.widget.Button;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.R;

public class GeolocationPermissionsPrompt {

    private Context mContext;
    private String mOrigin;
    private GeolocationPermissions.Callback mCallback;

    public GeolocationPermissionsPrompt(Context context) {
        mContext = context;
    }

    public void show(final String origin,
                     GeolocationPermissions.Callback callback) {
        mOrigin = origin;
        mCallback = callback;

        // If either argument is null, it returns before building a dialog, and the callback is not
        // answered.
        if (mOrigin == null || mCallback == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        // Back denies; the buttons answer themselves and dismiss.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handleButtonClick(false);
            }
        });
        alert.show();
        Window window = alert.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.0f;
        // TYPE_APPLICATION makes the dialog an ordinary window of the app.
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        window.setAttributes(lp);
        window.setContentView(R.layout.geo_alert_dialog);
        
        TextView title = (TextView)window.findViewById(R.id.common_dialog_title);
        String hostname = origin;
        //strip the "http://" prefix from the origin
        if("http".equals(Uri.parse(origin).getScheme())){
        	hostname = origin.substring("http://".length());
        }
        String message = String.format(mContext.getResources().getString(
                        R.string.geolocation_permissions_prompt_message), hostname);
        String hint = mContext.getResources().getString(R.string.ApplicationName);
        // The title is set only when the application name string is non-empty; otherwise the
        // layout's own title text stays.
        if(null != hint && !hint.equals("")){
            title.setText(hint);
        }
        TextView messageView = (TextView)window.findViewById(R.id.common_dialog_message);
        if(null != message){
        	messageView.setText(message);
        }
        
        Button ok = (Button)window.findViewById(R.id.common_dialog_ok); 
        ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonClick(true);
				alert.dismiss();
			}
		});
         
        Button cancel = (Button)window.findViewById(R.id.common_dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonClick(false);
				alert.dismiss();
			}
		});
    }

    private void handleButtonClick(boolean allow) {
        if (allow) {
            // Allowing passes retain true, so the grant is kept. Denying passes retain false, so
            // the origin is asked again the next time.
            mCallback.invoke(mOrigin, true, true);
        } else {
            mCallback.invoke(mOrigin, false, false);
        }
    }
}
