package com.mellario.browser.maopaobrw1942.navigation;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/** Files kept for addresses in the app's cache folder; the index survives a new instance. */
public class NavCacheMgr {

    private static NavCacheMgr mInstance = null;

    private final File mFolder;
    private final SharedPreferences mIndex;

    public static synchronized NavCacheMgr getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NavCacheMgr(context.getApplicationContext());
        }
        return mInstance;
    }

    private NavCacheMgr(Context context) {
        mFolder = new File(context.getCacheDir(), "nav");
        mIndex = context.getSharedPreferences("navcache", Context.MODE_PRIVATE);
    }

    /** The file kept for url, or null. */
    public String getCacheFileName(String url) {
        String name = mIndex.getString(url, null);
        return name != null && new File(name).exists() ? name : null;
    }

    /** A new file path for url in the cache folder. */
    public String createCacheFile(String url, String ext) {
        if (!mFolder.exists() && !mFolder.mkdirs()) {
            return null;
        }
        return new File(mFolder, Integer.toHexString(url.hashCode()) + "_" + System.nanoTime() + ext).getPath();
    }

    public void addCacheItem(String url, String fileName) {
        String old = mIndex.getString(url, null);
        mIndex.edit().putString(url, fileName).commit();
        if (old != null && !old.equals(fileName)) {
            new File(old).delete();
        }
    }
}
