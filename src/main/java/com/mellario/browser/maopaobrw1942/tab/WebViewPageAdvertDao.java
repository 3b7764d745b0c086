/*
 * Supplies the navigation page data and its images, and keeps the page data current from a remote
 * server. getNavPageData parses the page bundled in the app assets and prefers a cached copy when
 * that copy has another ID or a higher version; it may then start a NavGridLoader thread. The
 * loader sends the held page's ID and version to the server and checks the reply. It writes an
 * accepted page to the cache file for the asset URL, then passes it to the registered listener and
 * replaces the held page. Images are created once per URL and kept in a map until destroy stops
 * them and drops the singleton.
 */
package com.mellario.browser.maopaobrw1942.tab;

import android.content.Context;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.navigation.NavCacheMgr;
import com.mellario.browser.maopaobrw1942.navigation.NavGridDao;
import com.mellario.browser.maopaobrw1942.navigation.NavImgData;
import com.mellario.browser.maopaobrw1942.navigation.NavPageData;
import com.mellario.browser.maopaobrw1942.navigation.NavPageParser;
import com.mellario.browser.maopaobrw1942.utils.RemoteService;
import com.mellario.browser.maopaobrw1942.utils.RemoteServiceException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebViewPageAdvertDao {

    // 供更新的url地址
    public static final String DEFAULT_PAGE_FILE_PATH = "file:///android_asset/page/page3.xml";
    // 数据更新间隔的时间
    private static final int UPDATE_INTERVAL = ConfigManager.getMetaDataInt("update_interval");
    // server地址
    private static final String UPDATE_SERVER = ConfigManager.getMetaDataString("grid_update_server");
    /**
     * Shared cache manager, set when the instance is built.
     */
    private static NavCacheMgr mNavCacheMgr;
    /**
     * The single instance returned by getInstance; destroy clears it, so the next call builds a
     * new instance with the context passed at that time.
     */
    private static WebViewPageAdvertDao mInstance;
    private Context mContext;
    private NavPageData mNavPageData;
    private NavGridLoader mNavGridLoader;
    private NavGridDao.NavPageDataLoaderListener mNavPageDataLoaderListener;
    private Map<String, NavImgData> mImgDataMap;

    /**
     * Only the context passed by the first call is kept; later calls ignore their argument until
     * destroy clears the instance.
     */
    public static WebViewPageAdvertDao getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WebViewPageAdvertDao(context);
        }
        return mInstance;
    }


    private WebViewPageAdvertDao(Context context) {
        mContext = context;
        mNavPageData = null;
        mNavGridLoader = null;
        mNavPageDataLoaderListener = null;
        mNavCacheMgr = NavCacheMgr.getInstance(mContext);
        mImgDataMap = new HashMap<String, NavImgData>();
    }


    /**
     * Returns a instance of {@link com.mellario.browser.maopaobrw1942.navigation.NavPageData "NavPageData"}<br>
     * This method will then start a asyn task to check if there is a newer configuration of frame data.
     */
    public NavPageData getNavPageData(NavGridDao.NavPageDataLoaderListener navPageDataLoaderListener) {
        // The page is parsed only while none is held; later calls reuse it but still run the
        // update check below.
        if (mNavPageData == null) {
            // Load the original resource in the apk packet.
            try {
                // A parse failure is only logged and leaves the field null, so the cached copy
                // alone can supply the page.
                mNavPageData = NavPageParser.parsePage(mContext, DEFAULT_PAGE_FILE_PATH);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Load the cache resource.
            String cacheFileName = NavCacheMgr.getInstance(mContext).getCacheFileName(DEFAULT_PAGE_FILE_PATH);
            if (cacheFileName != null) {
                NavPageData cacheFileData = null;
                try {
                    cacheFileData = NavPageParser.parsePage(mContext, cacheFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the apk packet has no navigation page data, use the cache data directly.
                // Otherwise, use the cache data if its ID differs from the apk data
                // or its version is higher than the apk one.
                if (mNavPageData == null) {
                    mNavPageData = cacheFileData;
                } else if (cacheFileData != null && (!cacheFileData.getId().equals(mNavPageData.getId()) || (cacheFileData.getVersion() > mNavPageData.getVersion()))) {
                    mNavPageData = cacheFileData;
                }
            }
        }
        // Run an asyn task to load newer page data.
        updateNavPageData(mNavPageData, DEFAULT_PAGE_FILE_PATH, navPageDataLoaderListener);
        return mNavPageData;
    }

    /**
     * Make a thread to update navigation page.
     */
    private void updateNavPageData(NavPageData navPageData, String url, NavGridDao.NavPageDataLoaderListener navPageDataLoaderListener) {
        // No update starts when no page could be loaded, because the request is built from the
        // held page's ID and version.
        if (navPageData != null && url != null) {
            mNavPageDataLoaderListener = navPageDataLoaderListener;
            Date date = new Date();
            long lastUpdateTime = ConfigManager.getLong(DEFAULT_PAGE_FILE_PATH, -1L);
            // An update is due when no time is stored under the asset URL key (-1), or when at
            // least UPDATE_INTERVAL milliseconds have passed since the stored time. For example,
            // with a stored time of 1000 and an interval of 500, any time from 1500 on triggers a
            // load.
            if (lastUpdateTime == -1L || date.getTime() - lastUpdateTime >= UPDATE_INTERVAL) {
                // The new loader replaces the reference kept for stop(), so
                // stopUpdatingNavPageData and destroy reach only the latest loader.
                mNavGridLoader = new NavGridLoader(navPageData, url);
                new Thread(mNavGridLoader).start();
            }
        }
    }

    /**
     * Called on the loader thread. The listener receives the old page first and the new page
     * second, and only afterwards does the held page change. A null page, as passed for a non-zero
     * reply code, changes nothing.
     */
    private void onNavPageDataUpdated(NavPageData navPageData) {
        if (navPageData != null) {
            if (mNavPageDataLoaderListener != null) {
                mNavPageDataLoaderListener.onNavPageDataUpdated(mNavPageData, navPageData);
            }
            mNavPageData = navPageData;
        }
    }

    private void onNavPageDataUpdateError() {

    }

    public void stopUpdatingNavPageData() {
        if (mNavGridLoader != null) {
            mNavGridLoader.stop();
        }
    }

    /**
     * Return the instance of {@link com.mellario.browser.maopaobrw1942.navigation.NavImgData "NavImgData"}
     */
    public NavImgData getImage(String urlStr) {
        // Null and empty URLs both map to the bundled grid image, so they share one map entry.
        if (urlStr == null || "".equals(urlStr)) {
            // Fall back to the default grid image.
            urlStr = "file:///android_asset/images/navgrid.png";
        }
        // The map is locked so that lookup and insert happen as one step, giving one NavImgData
        // per URL even when several threads ask at once.
        synchronized (mImgDataMap) {
            NavImgData imgData = mImgDataMap.get(urlStr);
            if (imgData == null) {
                imgData = NavImgData.createInstance(mContext, urlStr);
                mImgDataMap.put(urlStr, imgData);
            }
            return imgData;
        }
    }

    /**
     * Stop the update loader and image loading, and release the singleton instance.
     */
    public void destroy() {
        if (mNavGridLoader != null) {
            mNavGridLoader.stop();
        }
        // Each image is told to stop loading; the map itself is kept, but this instance can no
        // longer be reached through getInstance.
        if (mImgDataMap != null && !mImgDataMap.isEmpty()) {
            synchronized (mImgDataMap) {
                Collection<NavImgData> imgDataSet = mImgDataMap.values();
                for (NavImgData imgData : imgDataSet) {
                    if (imgData != null) {
                        imgData.stopLoading();
                    }
                }
            }
        }
        mInstance = null;
    }

    /**
     * Request sent to the update server; it carries the held page's ID and version and a tag that
     * the reply is expected to echo back.
     */
    private class UpdateRequest {
        private String optype = "custbrwupdate";
        private String id;
        private int version;
        private String tag;

        public UpdateRequest(String id, int version, String tag) {
            super();
            this.id = id;
            this.version = version;
            this.tag = tag;
        }

    }

    private class NavGridLoader implements Runnable {

        /**
         * Sent as the request tag; a reply whose tag differs is treated as an update error and
         * dropped.
         */
        private static final String RANDOM_TAG = "SDFQ34R";
        private static final int CODE_OK = 0;
        private final static int BUFFER_SIZE = 1024 * 8;
        private String mUrl;
        private NavPageData mUpdateObj;
        /**
         * Volatile because stop() runs on a different thread from run(). It is only checked after
         * the cache file is written, so a stopped loader still updates the cache but does not
         * notify the listener.
         */
        private volatile boolean mToStop = false;

        public NavGridLoader(NavPageData updateObject, String url) {
            mUpdateObj = updateObject;
            mUrl = url;
        }

        public void stop() {
            mToStop = true;
        }

        @Override
        public void run() {
            InputStream is = null;
            FileOutputStream fos = null;
            UpdateRequest request = new UpdateRequest(mUpdateObj.getId(), mUpdateObj.getVersion(), RANDOM_TAG);
            RemoteService remoteService = RemoteService.getInstant(UPDATE_SERVER);
            String str;
            try {
                // A RemoteServiceException from this call goes to the outer catch. Anything thrown
                // while reading the reply goes to the inner catch, and the inner finally closes
                // the streams.
                str = remoteService.invoke(request, String.class, mContext);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    String tag = jsonObject.getString("tag");
                    if (!RANDOM_TAG.equals(tag)) {
                        onNavPageDataUpdateError();
                        return;
                    }

                    // The code arrives as a string field and is parsed as an integer; a
                    // non-numeric value throws and is handled as an update error.
                    int code = Integer.parseInt(jsonObject.getString("code"));
                    if (code != CODE_OK) {// 0 indicates success while others indicate failure
                        ConfigManager.putLong(DEFAULT_PAGE_FILE_PATH, new Date().getTime());
                        onNavPageDataUpdated(null);
                        return;
                    }

                    String data = jsonObject.getString("data");
                    if (mUpdateObj != null) {
                        byte[] buffer;
                        // The payload is accepted only if it contains the text <page; its UTF-8
                        // bytes feed both the parser and the cache file.
                        if (data.contains("<page")) {
                            buffer = data.getBytes("UTF-8");
                            is = new ByteArrayInputStream(buffer);
                        } else {
                            // Response data without '<page' is treated as an update error.
                            onNavPageDataUpdateError();
                            return;
                        }
                        if (is != null) {
                            NavPageData pageObj = NavPageParser.parsePage(mContext, is);
                            if (pageObj == null) {
                                onNavPageDataUpdateError();
                                return;
                            }
                            // Create a cache file for the url.
                            String xmlFileName = NavCacheMgr.getInstance(mContext).createCacheFile(mUrl, ".xml");
                            if (xmlFileName == null) {
                                throw new Exception("Failed to create cache file");
                            }
                            fos = new FileOutputStream(new File(xmlFileName));
                            int totalCount = 0;
                            // Writes the buffer in chunks of at most BUFFER_SIZE bytes; for
                            // example, 20000 bytes go out as 8192, 8192 and 3616.
                            while (totalCount < buffer.length) {
                                int writeCount;
                                if (buffer.length - totalCount > BUFFER_SIZE) {
                                    writeCount = BUFFER_SIZE;
                                } else {
                                    writeCount = buffer.length - totalCount;
                                }
                                fos.write(buffer, totalCount, writeCount);
                                totalCount += writeCount;
                            }
                            fos.flush();
                            // Registering the file under the asset URL lets a fresh instance find
                            // this copy as the cache file for DEFAULT_PAGE_FILE_PATH in
                            // getNavPageData.
                            NavCacheMgr.getInstance(mContext).addCacheItem(mUrl, xmlFileName);
                            ConfigManager.putLong(DEFAULT_PAGE_FILE_PATH, new Date().getTime());
                            if (mToStop) {
                                return;
                            }
                            onNavPageDataUpdated(pageObj);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onNavPageDataUpdateError();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (RemoteServiceException e) {
                onNavPageDataUpdateError();
            }

        }

    }

}
