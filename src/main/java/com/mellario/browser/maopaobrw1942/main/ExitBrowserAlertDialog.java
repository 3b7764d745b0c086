/*
 * Wraps an AlertDialog that asks the user to confirm leaving the browser; its custom layout is set
 * only after the dialog is shown. show builds the views whenever the dialog is not already
 * showing. It picks a warning text when downloads are active and binds two checkboxes to
 * ConfigManager settings: the exit-clear setting and the inverted enable-exit setting. The class
 * itself listens to the OK and Cancel buttons, tells them apart by tag, and reports OK to the
 * registered ExitBrowserAlertDialogListener, which is left to act on it.
 */
package com.mellario.browser.maopaobrw1942.main;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.download.DownloadMgr;

public class ExitBrowserAlertDialog implements CompoundButton.OnCheckedChangeListener,
            View.OnClickListener{

    public interface ExitBrowserAlertDialogListener {
        void onExitBrowserAlertDialogOKButtonClicked();
    }

    private Context mContext;
    private AlertDialog mDialog;
    private ExitBrowserAlertDialogListener mListener;

    public ExitBrowserAlertDialog(Context context) {
        mContext = context;
        // The dialog is created once per instance. Because of the next line, a tap outside does
        // not close it, but the back key still cancels it.
        mDialog = new AlertDialog.Builder(context).create();
        mDialog.setCanceledOnTouchOutside(false);
    }

    public void setListener(ExitBrowserAlertDialogListener listener) {
        mListener = listener;
    }

    public void show() {
        // This guard stops a second call, while the dialog is visible, from rebuilding the views
        // and attaching the listeners again.
        if (!mDialog.isShowing()) {
            mDialog.show();
            Window dialogWindow = mDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Zero dim leaves the page behind the dialog fully visible.
            lp.dimAmount = 0.0f;
            dialogWindow.setAttributes(lp);
            // The layout is set after show so that it replaces the content AlertDialog installs
            // when shown.
            dialogWindow.setContentView(R.layout.exit_dialog);

            //绑定控件
            TextView titleView = (TextView)dialogWindow.findViewById(R.id.exit_diglog_title);
            // Any active download, for example a size of 1, switches the title to the downloading
            // warning.
            if (DownloadMgr.getInstance().getDownloadingSize() > 0) {
            	titleView.setText(mContext.getResources().getString(R.string.exitBrowserWhenDownloadingTip));
            } else {
            	titleView.setText(mContext.getResources().getString(R.string.exitBrowserTip));
            }
            
            //判断按钮状态是否勾选
            CheckBox exitClearCheckBox = (CheckBox) dialogWindow.findViewById(R.id.exit_clear_check);
            // The stored state is applied before the listener is attached, so this setChecked does
            // not write the setting back.
            if (ConfigManager.getBrowserExitClear(false)) {
            	exitClearCheckBox.setChecked(true);
            } else {
            	exitClearCheckBox.setChecked(false);
            }
            exitClearCheckBox.setOnCheckedChangeListener(this);
            
            //OK按钮
            Button okButton = (Button) dialogWindow.findViewById(R.id.exit_diglog_ok);
            okButton.setTag("OKButton");
            okButton.setOnClickListener(this);
            
            //Cancel按钮
            Button cancelButton = (Button) dialogWindow.findViewById(R.id.exit_diglog_cancel);
            cancelButton.setTag("cancelButton");
            cancelButton.setOnClickListener(this);
          
            //是否每次弹出菜单
        	CheckBox exitCheckBox = (CheckBox) dialogWindow.findViewById(R.id.exit_check);
        	// This checkbox shows the inverse of the enable-exit setting: checked means the
        	// setting is false, and each toggle writes the opposite of the new checked state.
        	if (ConfigManager.getBrowserEnableExit(true)) {
        		exitCheckBox.setChecked(false);
        	} else {
        		exitCheckBox.setChecked(true);
        	}
        	exitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						ConfigManager.setBrowserEnableExit(false);
					} else {
						ConfigManager.setBrowserEnableExit(true);
					}
				}
			});
        }
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag();
        if (tag.equals("OKButton")) {
        	// The dialog is dismissed before the listener is told, so the listener runs with the
        	// dialog already closed.
        	mDialog.dismiss();
            mListener.onExitBrowserAlertDialogOKButtonClicked();
        }
        if (tag.equals("cancelButton")) {  
            // cancel also fires any cancel listener set on the dialog;
            // ExitBrowserAlertDialogListener is not told about Cancel.
            mDialog.cancel();  
            mDialog.dismiss();  
        }  
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// Each toggle writes the checked state straight to the exit-clear setting.
    	if (isChecked) {
    		ConfigManager.setBrowserExitClear(true);
    	} else {
    		ConfigManager.setBrowserExitClear(false);
    	}
    }

}
