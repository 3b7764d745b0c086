/*
 * Acts as the launch entry point: it decides where to go next and then finishes. When started with
 * a particular source extra, it creates the home screen shortcut at most once, recording that in
 * ConfigManager, and exits. Otherwise it may start DollsService. It then opens MainController
 * directly, or, on the first entry with a Chinese default locale, shows a confirmation dialog
 * first.
 */
package com.mellario.browser.maopaobrw1942.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;
import com.mellario.dollslib.DollsReceiver;
import com.mellario.dollslib.DollsService;

import java.util.Locale;

public class EntryActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemManager.createInstance(this);
		SystemManager.getInstance().initStep0();

		// The extra is read twice; the null check keeps equals from being called on null.
		if (getIntent().getStringExtra("source") != null
				&& getIntent().getStringExtra("source").equals("2_zhushou_")) {
			if ((ConfigManager.getCreateShortcutAlready(false) == false)) {
				ApplicationUtils.createShortCut(this);
				ConfigManager.setCreateShortcutAlready(true);
			}
			// This path never opens the browser UI, even when the shortcut already existed.
			finish();
		} else {
			if (DollsReceiver.getEnabled()) {
				Intent bootIntent = new Intent(this, DollsService.class);
				startService(bootIntent);
			}

			// The first-entry flag is cleared only when the dialog is confirmed. A non-Chinese
			// locale or a cancel leaves it set, so this check repeats on the next launch.
			if (ConfigManager.getFristEntryBrowser(true)) {
				if (Locale.getDefault().getLanguage().equals("zh")) {
					this.setTheme(android.R.style.Theme_NoTitleBar);
					// An empty full-size layout gives the dialog a blank backdrop.
					LinearLayout contentView = new LinearLayout(this);
					contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
							ViewGroup.LayoutParams.FILL_PARENT));
					setContentView(contentView);
					fristEntryDialog();
				} else {
					Intent intent = new Intent(this, MainController.class);
					this.startActivity(intent);
					this.finish();
				}
			} else {
				Intent intent = new Intent(this, MainController.class);
				this.startActivity(intent);
				this.finish();
			}
		}
	}

	public void fristEntryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.frist_entry_browser_content);
		builder.setTitle(R.string.replace_hint);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(EntryActivity.this, MainController.class);
				EntryActivity.this.startActivity(intent);
				EntryActivity.this.finish();
				// The flag is written after finish is requested; finish does not stop the rest of
				// this listener.
				ConfigManager.setFristEntryBrowser(false);
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				EntryActivity.this.finish();
			}
		});

		// Not cancelable, so the back key cannot close it and the user must pick a button.
		builder.setCancelable(false);
		builder.create().show();
	}

}
