/*
 * Shows a dialog-styled form that lets the user name a web page and then asks the home screen
 * launcher to add a shortcut for it. onCreate sets up the shared SystemManager, binds the title
 * and URL fields and both buttons, and fills them from the launching Intent's extras. When extras
 * are present, the URL field is locked so that only the title can be edited. The OK listener
 * copies both fields into mTitle and mUrl before calling addWebPageToShortcut, which reads those
 * fields, so that method relies on being called from there.
 */
package com.mellario.browser.maopaobrw1942.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.statistics.StatisticsManager;

/**
 * 活动，增加网页到快捷方式
 */
public class AddWebPageToShortcut extends Activity {

	//书签名
	private String mTitle;
	//书签Url
	private String mUrl;

	//标题输入栏
	private EditText mTitleEditText;
	
	//url输入栏
	private EditText mUrlEditText;
	
	private Context context;
	
	//对话框的标题
	private TextView mDalogTittle;

	//编辑书签的OK按钮
	private Button mOkButton;
	//编辑书签的Cancel按钮
	private Button mCancelButton;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initStep0 and initStep1 run in this order right after the instance is created, before
		// any layout is set.
		SystemManager.createInstance(this);
		SystemManager.getInstance().initStep0();
		SystemManager.getInstance().initStep1();
		Window window = getWindow();
		// requestFeature has to come before setContentView below, or the window throws.
		window.requestFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.edit_bookmark_activity);
		
		context = this;
		//绑定控件
		mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
		mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);
		mDalogTittle = (TextView) findViewById(R.id.diglog_title);
		mOkButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnOk);
		mCancelButton = (Button) findViewById(R.id.EditBookmarkActivity_BtnCancel);

		WindowManager.LayoutParams lp = window.getAttributes();
		// An alpha of 1.0 makes the whole window fully opaque.
		lp.alpha = 1.0f;
		window.setAttributes(lp);
		
		//OK按钮监听器
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mTitle = mTitleEditText.getText().toString();
				mUrl = mUrlEditText.getText().toString();
				// A blank title such as "   " fails this check, so a toast is shown and the
				// activity stays open without sending the broadcast.
				if((mTitle != null) && !(mTitle.trim()).equals("")){
					addWebPageToShortcut();
					finish();
				}else{
					Toast.makeText(context, context.getString(R.string.custom_nav_add_text_title_toast), Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		//Cancel按钮监听器
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();			
			}
			
		});
		
		//从Intent中取值，用于UI界面的显示
		Bundle extras = getIntent().getExtras();
		// Without extras, both fields stay empty and editable, and no hint is set on the URL
		// field.
		if (extras != null) {
			String title = extras.getString("EXTRA_ID_BOOKMARK_TITLE");
			if (title != null && title.length() > 0) {
				mTitleEditText.setText(title);
			}
			String url = extras.getString("EXTRA_ID_BOOKMARK_URL");
			if (url != null && url.length() > 0) {
				mUrlEditText.setText(url);
			}else{
				// The hint only shows while the field is empty; it is never read into mUrl.
				mUrlEditText.setHint("http://");
			}
			mUrlEditText.setTextColor(getResources().getColor(R.color.addto_shortcut_url_text));
			mUrlEditText.setBackgroundColor(getResources().getColor(R.color.system_setting_item_line_press));
			// Disabling the field keeps the passed-in address as the shortcut target; the colours
			// set just above make it look read-only.
			mUrlEditText.setEnabled(false);
		}
		//对话框的标题
		mDalogTittle.setText(R.string.addto_shortcut_text);
		
	}
	
	/**
	 * Builds the launcher's install-shortcut broadcast. The outer Intent carries the name, icon
	 * and no-duplicate flag, and the nested Intent is what the launcher fires when the shortcut is
	 * tapped.
	 */
	private void addWebPageToShortcut(){
		String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
		String EXTRA_SHORTCUT_DUPLICATE = "duplicate";

		Intent shortcutIntent = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mTitle);
		// false asks the launcher not to add a second shortcut with the same name.
		shortcutIntent.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.addto_screen_icon));

		Intent intent = new Intent("mellario.intent.action.OPENSHORTCUT");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// The shortcut reopens the page through the app's own open-shortcut action, with the URL
		// as its data; Uri.parse does not check the text.
		intent.setData(Uri.parse(mUrl));	
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		
	    sendBroadcast(shortcutIntent);
	}

	/**
	 * 记录用户操作事件
	 */
	public void startStaticsUpdaterRunnable(int eventType, int sourceType, String sourceData, int sourceCount) {		
		// Passes the event straight to the StatisticsManager singleton; nothing in this class
		// calls it.
		StatisticsManager.getInstance().addStatistic(eventType, sourceType, sourceData, sourceCount);
		
	}
}
