/*
 * Produces the bitmap for one image address. Asset addresses, and addresses that have a kept cache
 * file, are decoded straight away inside createInstance; any other address is fetched on a new
 * thread. A finished fetch writes the bytes to a new cache file, records that file with
 * NavCacheMgr and sets the bitmap. It then runs the added listeners once on the main thread and
 * clears them. A failed or stopped fetch leaves getBitmap null and runs no listener.
 */
package com.mellario.browser.maopaobrw1942.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A cell's image: read from the assets, or from the file NavCacheMgr keeps for its address, else
 * loaded over HTTP in the background and kept.
 */
public class NavImgData {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Context mContext;
    private final String mUrl;
    /**
     * Marked volatile because the download thread writes it and the main thread reads it.
     */
    private volatile Bitmap mBitmap;
    private volatile boolean mStopped = false;
    private final Set<Runnable> mOnLoaded = new LinkedHashSet<Runnable>();

    public static NavImgData createInstance(Context context, String url) {
        NavImgData data = new NavImgData(context, url);
        data.load();
        return data;
    }

    private NavImgData(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Adds a listener, run on the main thread once a background load has finished. */
    public void addOnLoadedListener(Runnable onLoaded) {
        mOnLoaded.add(onLoaded);
    }

    public void stopLoading() {
        mStopped = true;
    }

    private void load() {
        try {
            if (mUrl.startsWith(ASSET_PREFIX)) {
                InputStream is = mContext.getAssets().open(mUrl.substring(ASSET_PREFIX.length()));
                mBitmap = BitmapFactory.decodeStream(is);
                is.close();
                return;
            }
            String cached = NavCacheMgr.getInstance(mContext).getCacheFileName(mUrl);
            if (cached != null) {
                mBitmap = BitmapFactory.decodeFile(cached);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Only reached when the address is neither an asset nor kept in the cache.
        new Thread(new Runnable() {
            public void run() {
                download();
            }
        }, "NavImgData").start();
    }

    private void download() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Any status other than 200 ends the fetch before a cache file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            NavCacheMgr cache = NavCacheMgr.getInstance(mContext);
            String fileName = cache.createCacheFile(mUrl, ".png");
            InputStream is = connection.getInputStream();
            FileOutputStream fos = new FileOutputStream(fileName);
            byte[] buffer = new byte[4096];
            int read;
            while (!mStopped && (read = is.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
            fos.close();
            is.close();
            connection.disconnect();
            // A stopped copy, or bytes that don't decode as an image, leave no cache entry: the
            // file is deleted and the listeners never run.
            Bitmap bitmap = mStopped ? null : BitmapFactory.decodeFile(fileName);
            if (bitmap == null) {
                new java.io.File(fileName).delete();
                return;
            }
            // The index is updated before mBitmap is set, so a later instance for the same address
            // finds the file. addCacheItem also deletes any older file kept for that address.
            cache.addCacheItem(mUrl, fileName);
            mBitmap = bitmap;
            // Listeners run on the main thread so they can touch views, and clearing the set
            // afterwards makes each one run at most once.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    for (Runnable onLoaded : mOnLoaded) {
                        onLoaded.run();
                    }
                    mOnLoaded.clear();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
