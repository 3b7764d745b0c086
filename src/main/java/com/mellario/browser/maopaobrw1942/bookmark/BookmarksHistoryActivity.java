/*
 * Hosts two tabs, bookmarks and history, each holding its own embedded activity. Both tab
 * indicators are inflated from one layout, and when a skin is active they take the skin
 * background. Label colours and underline images are applied after the tabs are built and again on
 * every tab change.
 */
package com.mellario.browser.maopaobrw1942.bookmark;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.history.HistoryListActivity;
import com.mellario.browser.maopaobrw1942.main.SystemManager;
import com.mellario.browser.maopaobrw1942.skin.SkinManager;
import com.mellario.browser.maopaobrw1942.tools.SystemTools;
import com.mellario.browser.maopaobrw1942.utils.LogUtils;

public class BookmarksHistoryActivity extends TabActivity implements TabHost.OnTabChangeListener {
	/** 
	 * タブ機能を実現するためのクラスオブジェクト。
	 */
	private  TabHost mTabHost;
	
	/**
	 * Indicator views: text1/tabImage1 belong to the bookmarks tab, text2/tabImage2 to the history
	 * tab.
	 */
	RelativeLayout tabStyle1;
    RelativeLayout tabStyle2;
    private TextView text2;
    private TextView text1;
    private ImageView tabImage1, tabImage2;
    
    /**
     * Non-zero means a skin is active; it is reset to 0 when the skin bitmap can't be loaded, so
     * the colours fall back to the defaults.
     */
    private int mSkinId = 0;
    
	/** 
	 * コンストラクタ。
	 */
	public BookmarksHistoryActivity() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SystemManager.createInstance(this);
		SystemManager.getInstance().initStep0();
		SystemManager.getInstance().initStep1();
		
		LogUtils.onError(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.bookmarks_history_activity);
		tabStyle1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabstyle,
                null);
        text1 = (TextView) tabStyle1.findViewById(R.id.tab_labelrrrrr);
        tabImage1 = (ImageView) tabStyle1.findViewById(R.id.his_tab_bottom_imageview);
        text1.setText(R.string.Main_MenuShowBookmarks);
        
        tabStyle2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabstyle,
                null);
        text2 = (TextView) tabStyle2.findViewById(R.id.tab_labelrrrrr);
        tabImage2 = (ImageView) tabStyle2.findViewById(R.id.his_tab_bottom_imageview);
        text2.setText(R.string.Main_MenuShowHistory);
        
		
		Intent intent;
		mTabHost = getTabHost();
		mSkinId = ConfigManager.getSkinCurrentId(0);
		
		if (mSkinId != 0) {
			Bitmap bitmap = SkinManager.getInstance().getSkin();
			// When the bitmap is null, the tabs keep their default look and a toast reports the
			// failure.
			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
				mTabHost.setBackgroundDrawable(drawable);
				tabStyle1.setBackgroundResource(R.drawable.skin_title_bg);
				tabImage1.setImageResource(R.drawable.his_tab_bottom_skin);
				tabStyle2.setBackgroundResource(R.drawable.skin_title_bg);
				tabImage2.setImageResource(R.drawable.his_tab_bottom_skin);
			} else {
				mSkinId = 0;
				Toast.makeText(this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
			}
			
		}
		
		// The ids "tab1" and "tab2" are the strings matched in onTabChanged.
		intent = new Intent().setClass(this, BookmarksListActivity.class);
		TabHost.TabSpec spec = mTabHost.newTabSpec("tab1");
		spec.setIndicator(tabStyle1);
		spec.setContent(intent);
		mTabHost.addTab(spec);
		
		intent = new Intent().setClass(this, HistoryListActivity.class);
		spec = mTabHost.newTabSpec("tab2");
		spec.setIndicator(tabStyle2);
		spec.setContent(intent);
		mTabHost.addTab(spec);
		
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(0);
		
		// Styles the first tab as selected at creation.
		updateTabBackground();
		
		SystemTools.setActivityBrightness(this);
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals("tab1")){
			// the bookmarks tab keeps the current title
		}
		else if (tabId.equals("tab2")) {
			setTitle(R.string.HistoryListActivity_Title);
		} else if (tabId.equals("weave")) {
			setTitle(R.string.WeaveBookmarksListActivity_Title);
		}else {
			setTitle(R.string.ApplicationName);
		}

		updateTabBackground();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * The selected tab gets the skin or normal text colour and a visible underline, and the other
	 * gets gray text and a hidden underline; for example, with tab 1 current and a skin active,
	 * text2 takes input_text_color_skin, text1 default_gray, and only tabImage2 shows.
	 */
	private void updateTabBackground() {
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			if (mTabHost.getCurrentTab() == 0) {
				if (mSkinId != 0) {
					text1.setTextColor(getResources().getColor(R.color.input_text_color_skin));
				} else {
					text1.setTextColor(getResources().getColor(R.color.input_text_color));
					
				}
				
				text2.setTextColor(getResources().getColor(R.color.default_gray));
				tabImage1.setVisibility(android.view.View.VISIBLE);
				tabImage2.setVisibility(android.view.View.INVISIBLE);
			} else {
				if (mSkinId != 0) {
					text2.setTextColor(getResources().getColor(R.color.input_text_color_skin));
				} else {
					text2.setTextColor(getResources().getColor(R.color.input_text_color));
				}
				text1.setTextColor(getResources().getColor(R.color.default_gray));
				tabImage2.setVisibility(android.view.View.VISIBLE);
				tabImage1.setVisibility(android.view.View.INVISIBLE);
			}
		}
	}

}
