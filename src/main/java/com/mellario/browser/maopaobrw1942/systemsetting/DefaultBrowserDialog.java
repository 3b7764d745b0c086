/*
 * Guides the user toward making this app the default browser by showing one of two panels, chosen
 * by which package the system prefers for http links. When no package, this app or
 * com.android.browser is preferred, the setting panel opens the system chooser for a link and then
 * closes. Otherwise the clear panel opens that package's app details screen so its default can be
 * cleared. On return, onResume checks again and either swaps to the setting panel or shows a
 * toast. The clearClick flag limits that check to resumes that follow a press of the clear button.
 */
package com.mellario.browser.maopaobrw1942.systemsetting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.main.SystemManager;

import java.util.ArrayList;
import java.util.List;

public class DefaultBrowserDialog extends Activity{
	
    /**
     * Extra keys and the component of the settings app's details screen, used only on releases
     * below API level 9.
     */
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String SCHEME = "package";
    
	private View clearLayout = null;
	private View settingLayout = null;
	private LayoutInflater mInflater = null;
	/**
	 * Package preferred for http links, refreshed in onCreate and in each onResume; null when
	 * there is none.
	 */
	private String curPackageName = "";
	private LinearLayout mRootView = null;
	private boolean clearClick = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();
        
        mInflater = LayoutInflater.from(this);
        mRootView = new LinearLayout(this);
		setContentView(mRootView);
		
		clearLayout = mInflater.inflate(R.layout.defaultbrowser_clear, null);
		settingLayout = mInflater.inflate(R.layout.defaultbrowser_setting, null);
		
		TextView text = (TextView)settingLayout.findViewById(R.id.step2);
		text.setText(getString(R.string.defaultbrowser_setting_step2) + getString(R.string.ApplicationName));
		
		// 清除默认设置按钮
		Button clearbutton = (Button)clearLayout.findViewById(R.id.defaultbrowser_clear_button);
		clearbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInstalledAppDetails(DefaultBrowserDialog.this, curPackageName);
				clearClick = true;
			}
		});
		
		// 设置默认浏览器按钮
		Button settingbutton = (Button)settingLayout.findViewById(R.id.defaultbrowser_setting_button);
		settingbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(DefaultBrowserDialog.this.getString(R.string.defaultbrowser_url)));
				// Starts the platform resolver activity directly for a link taken from resources,
				// passing the set_default_browser extra, and then closes this dialog.
				intent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
				intent.putExtra("set_default_browser", true);
				DefaultBrowserDialog.this.startActivity(intent);
				
				finish();	
			}
		});
		
		curPackageName = getCurrentBrowserPackageName(this);
		Log.e("curPackageName", "" + curPackageName);
		// A null package means there is no preferred browser, and this app or com.android.browser
		// counts as nothing to clear, so these cases show the setting panel.
		if(curPackageName == null || curPackageName.equals(getPackageName()) || curPackageName.equals("com.android.browser")){
			mRootView.addView(settingLayout);
		}else{
			mRootView.addView(clearLayout);
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	curPackageName = getCurrentBrowserPackageName(this);
    	if(clearClick){
    		if(curPackageName == null || curPackageName.equals(getPackageName()) || curPackageName.equals("com.android.browser")){
    			// settingLayout may already be the child, so the views are removed first; adding a
    			// view that still has a parent throws IllegalStateException.
    			if(mRootView.getChildCount() != 0){
    				mRootView.removeAllViews();
    			}
    			mRootView.addView(settingLayout);
        	}else{
        		Toast.makeText(this, "默认设置尚未完全清除，请再次尝试", Toast.LENGTH_SHORT).show();
        	}
    	}
    	// Reset so that resumes not caused by the clear button skip the check.
    	clearClick = false;
	}
    
    /**
     * 获取系统当前默认浏览器的包名
     */
    public static String getCurrentBrowserPackageName(Context context)
    {
        PackageManager manager = context.getPackageManager();
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(Uri.parse("http://"), null);
        List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        manager.getPreferredPackages(PackageManager.GET_ACTIVITIES);
        List<IntentFilter> intentList = new ArrayList<IntentFilter>();
        List<ComponentName> cnList = new ArrayList<ComponentName>();
        // A null package asks for the preferred activities of all packages; intentList receives
        // their filters, but only the package names in cnList are compared below.
        manager.getPreferredActivities(intentList, cnList, null);

        if (resolveInfoList == null)
        {
            return null;
        }
        String packageName = "";
        int len = resolveInfoList.size();
        for (int j = 0; j < len; j++ )
        {
            ResolveInfo info = resolveInfoList.get(j);
            packageName = info.activityInfo.packageName;
            int count = cnList.size();
            
            for (int i = 0; i < count; i++ )
            {
                ComponentName cpn = cnList.get(i);
                if (packageName != null && cpn.getPackageName() != null && packageName.equals(cpn.getPackageName()))
                {
                    return packageName;
                }
            }

        }
      // Reached when no handler owns a preferred activity, including when the resolve list is
      // empty.
      return null;
    }
    /**
     * 跳转到应用详细信息界面
     */
    public static void showInstalledAppDetails(Context ctx, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口    
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // For example, a package name p becomes the URI package:p for the public details
            // screen.
            Uri uri = Uri.fromParts(SCHEME, packageName, null);     
            intent.setData(uri);    
        } else { // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）    
            // 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。    
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);    
            intent.setAction(Intent.ACTION_VIEW);    
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);    
            intent.putExtra(appPkgName, packageName);    
        }
        ctx.startActivity(intent);  
    }     
		
}
