/*
 * A process-wide singleton that starts the browser's managers in two ordered steps, tears them
 * down in two ordered steps, and shows toasts for bookmark-add results. initStep0 must run before
 * initStep1, because initStep1 reads ApplicationUtils.Context and ConfigManager, which step 0 sets
 * up. mInitFinished gates both sides: start steps run only while it is false and stop steps only
 * while it is true. initStep1 sets it and destroyStep1 clears it, so destroyStep0 has to run
 * before destroyStep1.
 */
package com.mellario.browser.maopaobrw1942.main;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.advertisement.AdvertisementManager;
import com.mellario.browser.maopaobrw1942.apnurl.ApnUrlManager;
import com.mellario.browser.maopaobrw1942.bookmark.BookmarkManager;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.download.DownloadMgr;
import com.mellario.browser.maopaobrw1942.history.HistoryManager;
import com.mellario.browser.maopaobrw1942.network.NetworkManager;
import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;
import com.mellario.browser.maopaobrw1942.skin.SkinManager;
import com.mellario.browser.maopaobrw1942.statistics.StatisticsManager;
import com.mellario.browser.maopaobrw1942.systemsetting.BrightnessManager;
import com.mellario.browser.maopaobrw1942.update.UpdateManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;
import com.mellario.browser.maopaobrw1942.utils.DeviceInfoUtil;
import com.mellario.browser.maopaobrw1942.utils.MopoWapUtils;
import com.mellario.browser.maopaobrw1942.videourl.VideoUrlManager;

public class SystemManager implements BookmarkManager.BookmarkManagerListener{
    
    /**
     * Created lazily by createInstance and stays null until then.
     */
    private static SystemManager mInstance = null;
    
    private Context mContext = null;
    
    /**
     * True from the end of initStep1 until destroyStep1, so a second start or stop does not run
     * the same work twice.
     */
    private Boolean mInitFinished = false;
    
    /**
     * Only the first call builds the instance. Later calls return it unchanged and ignore their
     * context argument.
     */
    public static SystemManager createInstance(Context context){
        if (mInstance == null){
            mInstance = new SystemManager(context);
        }
        return mInstance;
    }
    
    /**
     * Returns null if createInstance has not been called yet.
     */
    public static SystemManager getInstance(){
        return mInstance;
    }
    
    private SystemManager(Context context) {
        mContext = context;
        
        mInitFinished = false;
    }

    //app启动后希望首先进行的init
    public void initStep0(){
        // Skipped once initStep1 has finished, so a repeated start does not replace the
        // application context or the config manager.
        if (!mInitFinished){
            //Application的Context初始化
            ApplicationUtils.Context = mContext.getApplicationContext();
            //ConfigManager初始化
            ConfigManager.createInstance(ApplicationUtils.Context);
        }
    }

    /**
     * Relies on ApplicationUtils.Context and ConfigManager from initStep0. The advertisement
     * manager setup parses ConfigManager.getBrowserId() with Integer.parseInt, which throws
     * NumberFormatException for a non-numeric id. It also needs the DeviceInfoUtil and
     * SessionIdManager instances created earlier in this step.
     */
    public void initStep1(){
        if (!mInitFinished){
            //渠道相关信息初始化
            DeviceInfoUtil.createInstance(ApplicationUtils.Context);
            MopoWapUtils.checkMopoAppStoreExist(ApplicationUtils.Context);
            //CookieSyncManager初始化
            CookieSyncManager.createInstance(ApplicationUtils.Context);
            //CacheManager初始化
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The custom cache setup runs only on API level 11 (Honeycomb) and later.
                CustomCacheManager.init(ApplicationUtils.Context);
            }
            //网络状态管理器初始化
            NetworkManager.createInstance(ApplicationUtils.Context);        
            //统计功能初始化
            StatisticsManager.createInstance(ApplicationUtils.Context);
            //更新功能初始化
            UpdateManager.createInstance(ApplicationUtils.Context);
            //SessionID获取
            SessionIdManager.createInstance(ApplicationUtils.Context);
            //SkinResource初始化
            SkinManager.getInstance();
            //下载管理器初始化
            DownloadMgr.createInstance(ApplicationUtils.Context, true, false);
            //历史记录管理器初始化
            HistoryManager.createInstance(ApplicationUtils.Context);
            //书签管理器初始化
            BookmarkManager bookmarkManager = BookmarkManager.createInstance(ApplicationUtils.Context);
            // Bookmark-add outcomes come back to the callbacks at the end of this class, which
            // turn them into toasts.
            bookmarkManager.setListener(this);
            //广告管理器初始化
            AdvertisementManager.createInstance(ApplicationUtils.Context, Integer.parseInt(ConfigManager.getBrowserId()), DeviceInfoUtil.getInstance().toString(), SessionIdManager.getInstance());
            //检查一下更新
            UpdateManager.updateSessionId();
            // The update requests are issued only after every manager above exists.
            UpdateManager.updateHotWord();
            UpdateManager.updateRecommendedUrl();
            UpdateManager.updateOtherUrl();
            // Requests an automatic application update check, passing null as its second argument.
            UpdateManager.updateApplication(UpdateManager.UPDATE_APP_TYPE_AUTO, null);
            UpdateManager.updateStatisticsSwitch();
            
            VideoUrlManager.createInstance(ApplicationUtils.Context);
            //APN地址管理器初始化
            ApnUrlManager.createInstance(mContext);
        }
        // Set even when the guarded block was skipped; in that case the flag was already true.
        mInitFinished = true;
    }
    
    /**
     * First half of teardown, and a no-op unless initStep1 has completed. The getInstance() calls
     * here reach managers that initStep1 created.
     */
    public void destroyStep0(){
        if (mInitFinished){
            //更新检查管理器销毁
            UpdateManager.destroy();
            //统计管理器销毁
            StatisticsManager.destroy();
            SessionIdManager.destroy();
            //网络状态管理器销毁
            NetworkManager.destroy();
            //下载管理器销毁
            DownloadMgr.getInstance().DownloadDestroy();
            //SkinResource销毁
            SkinManager.getInstance().destroy();
            //清除session cookie
            CookieManager.getInstance().removeSessionCookie();
            
            VideoUrlManager.getInstance().destroy();
            
            ApnUrlManager.getInstance().destroy();
        }
    }
    
    /**
     * Must follow destroyStep0, because clearing mInitFinished here makes destroyStep0 do nothing
     * afterwards.
     */
    public void destroyStep1(){
    	if (mInitFinished){
    		//ConfigManager销毁
    		ConfigManager.destroy();
    		//AdvertisementManager销毁
    		AdvertisementManager.getInstance().destroy();
    		//BrightnessManager销毁
            BrightnessManager.getInstance().onDestory();
    	}
    	// Cleared unconditionally, so a later initStep0/initStep1 pair runs the full start again.
    	mInitFinished = false;
    }

    @Override
    public void bookmarkManagerAddBookmarkAlreadyExists() {
        // Uses the context given to createInstance, not the application context.
        Toast.makeText(mContext, R.string.bookmark_add_exist, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void bookmarkManagerAddBookmarkSuccess() {
        Toast.makeText(mContext, R.string.bookmark_add_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void bookmarkManagerClearBookmarkAndOrHistorySuccess() {
        //nothing to do
    }

}
