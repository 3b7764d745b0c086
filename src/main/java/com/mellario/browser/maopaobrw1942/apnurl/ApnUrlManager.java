/*
 * Keeps an in-memory list of URL fragments, mirrored in ApnUrlDatabase, and answers whether a URL
 * contains any of them. Building the single instance opens the database and starts a background
 * thread that first loads the stored fragments and then asks a remote server for a fresh list. A
 * reply with the matching tag and code 200 replaces both the list and the table. The list methods,
 * destroy and that replacement step all lock on the manager. onLoadSpecificURL passes a URL to
 * CMCCUrlAlert with callbacks that later load it in the tab.
 */
package com.mellario.browser.maopaobrw1942.apnurl;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.main.MainController;
import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;
import com.mellario.browser.maopaobrw1942.statistics.StatisticsManager;
import com.mellario.browser.maopaobrw1942.tab.Tab;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;
import com.mellario.browser.maopaobrw1942.utils.RemoteService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApnUrlManager {

    private Context mContext = null;

    /* 单实例 */
    private static ApnUrlManager mInstance = null;

    private ApnUrlDatabase mDatabase = null;

    /**
     * Null until initApnUrl runs on the background thread, and checkUrl treats null as no match.
     */
    private List<String> mListApnUrls = null;

    private ApnUrlRunnable mApnUrlRunnable = null;
    private Thread mNetThread = null;


    /**
     * Once an instance exists, the context passed here is ignored.
     */
    public static ApnUrlManager createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApnUrlManager(context);
        }
        
        return mInstance;
    }

    public static ApnUrlManager getInstance() {
        
        // Falls back to the application-wide context, and returns null when neither an instance
        // nor that context exists.
        if (mInstance == null && null != ApplicationUtils.Context) {
            mInstance = new ApnUrlManager(ApplicationUtils.Context);
        }
        
        return mInstance;
    }

    public ApnUrlManager(Context context) {
        mContext = context;
        mDatabase = new ApnUrlDatabase(mContext);
        
        mApnUrlRunnable = new ApnUrlRunnable();
        mNetThread = new Thread(mApnUrlRunnable);
        // Each new instance starts its own thread, so a destroy followed by getInstance triggers
        // another load and server fetch.
        mNetThread.start();
    }

    public synchronized void destroy() {
        // After this, a server reply that arrives later finds mInstance null and writes nothing,
        // unless a new instance was created in the meantime.
        mInstance = null;
        
        mDatabase.close();
        mDatabase = null;
    }

    public synchronized void initApnUrl() {
        
        Cursor cursor = null;
        try {
            if (null == mListApnUrls) {
                mListApnUrls = new ArrayList<String>();
            }
            
            // Stored rows are appended to whatever the list already holds, because the list is not
            // cleared here.
            cursor = mDatabase.queryAll();
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    do {
                        String apnUrl = cursor.getString(cursor
                                .getColumnIndex(ApnUrlDatabase.KEY_URL));
                        
                        // every non-null url is loaded
                        if (null != apnUrl) {
                            mListApnUrls.add(apnUrl);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                // The finally block closes the cursor even when reading a row throws.
                cursor.close();
            }
        }

    }

    public synchronized boolean checkUrl(String url) {
        
        boolean ret = false;
        
        if (null != url && null != mListApnUrls) {
            Iterator<String> iterator = mListApnUrls.iterator();
            while (iterator.hasNext()) {
                String apnUrl = iterator.next();
                // Substring match, for example an entry "abc" matches the URL "xabcy", and the
                // loop stops at the first hit.
                if (url.contains(apnUrl)) {
                    ret = true;
                    break;
                }
            }
        }
        
        return ret;
    }

    /**
     * 显示指定URL地址是否允许使用的警告框
     */
    public boolean onLoadSpecificURL(String specificUrl, Tab tab) {
        boolean bRet = false;

        // Returns false without showing anything when there is no main context, no tab, or an
        // empty URL.
        if ((null != MainController.mMainContext) && tab != null) {
            if (!TextUtils.isEmpty(specificUrl)) {
                final String url = specificUrl;
                final Tab tabFinal = tab;

                final DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Despite its name, this listener also clears the tab's APN dialog flag
                        // and loads the URL, and it records the statistic with 2 as its second
                        // argument.
                        if ((tabFinal != null) && tabFinal.getWebView() != null) {

                            tabFinal.setAPNDialogShow(false);

                            tabFinal.getWebView().loadUrl(url);
                        }

                        StatisticsManager.getInstance().addStatistic(
                                17,
                                2, url, 1);
                    }
                };

                // Called when CMCCUrlAlert reports a correct check, it loads the URL the same way
                // but records 3 as the second argument.
                CMCCUrlAlert.APNCheckListener checkListener = new CMCCUrlAlert.APNCheckListener() {

                    @Override
                    public void onAPNCheckCorrect() {
                        if ((tabFinal != null)
                                && tabFinal.getWebView() != null) {
                            tabFinal.setAPNDialogShow(false);
                            tabFinal.getWebView().loadUrl(url);
                        }

                        StatisticsManager.getInstance().addStatistic(
                                17,
                                3, url,
                                1);
                    }
                };

                CMCCUrlAlert alert = CMCCUrlAlert
                        .getInstance(MainController.mMainContext);
                alert.onReceiveSepcificURL(specificUrl,
                        MainController.mMainContext, onCancelClickListener,
                        checkListener, tabFinal);

                // True only means the URL was handed to the alert, and loading happens later in
                // one of the listeners.
                bRet = true;
            }

        }

        return bRet;
    }

    private class RequestData {
        
        /**
         * Sent with the request and compared against the reply's "tag" below, so both values have
         * to stay equal.
         */
        private String tag = "APNURL_TAG_PLACEHOLDER";
        private String optype = "apnurl";
        private String browserid = ConfigManager.getBrowserId();
        private String version = ConfigManager.getVersion();
        private String sessionid = SessionIdManager.getInstance()
                .getSessionId();

    }

    public class ApnUrlRunnable implements Runnable {

        @Override
        public void run() {
            
            // Loading the stored list first lets checkUrl use it while the network request is
            // still running.
            initApnUrl();
            
            sendToServer();
        }
        
        private void sendToServer() {
            RequestData requestData = new RequestData();
            
            String serverUrl = ConfigManager
                    .getMetaDataString("apnurl_update_server");
            
            RemoteService remoteService = RemoteService.getInstant(serverUrl);
            String resultString = null;
            try {
                resultString = remoteService.invoke(requestData, String.class,
                        mContext);

                // A null or malformed reply throws here and is caught below, leaving the list and
                // table untouched.
                JSONObject resultObject = new JSONObject(resultString);
                // Under the manager's lock, so checkUrl and destroy wait while the list and the
                // table are replaced.
                synchronized (ApnUrlManager.this) {
                    // Skips replacement when destroy ran while the request was pending, since the
                    // database has been closed by then.
                    if (null != mInstance) {
                        if (null != resultObject && null != mDatabase) {
                            // getString and getInt throw when a key is missing, and tag, code and
                            // links are all read before anything is cleared, so a reply lacking
                            // any of them changes nothing.
                            if ((null != resultObject.getString("tag"))
                                    && resultObject.getString("tag").equals("APNURL_TAG_PLACEHOLDER")) {
                                if (200 == resultObject.getInt("code")) {
                                    
                                    // "links" holds a JSON array as text, and each element is an
                                    // object with a "url" string.
                                    JSONArray jsonArray = new JSONArray(
                                            resultObject.getString("links"));

                                    if (null != mListApnUrls) {
                                        mListApnUrls.clear();
                                    }
                                    
                                    // Rows whose url is 'delete' survive this call, so they stay
                                    // in the table but are no longer in the list.
                                    mDatabase.deleteAll();
                                    
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray
                                                .getJSONObject(i);

                                        String url = jsonObject.getString("url");

                                        // The list is non-null here because run called initApnUrl,
                                        // which creates it, before sendToServer.
                                        mListApnUrls.add(url);

                                        mDatabase.insertRow(url);
                                        
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
