package com.mellario.browser.maopaobrw1942.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web cache: response bodies as files in the cache folder, indexed in SQLite. Writes happen
 * on TabWebViewWorker's thread, inside a transaction that its ticker commits while enabled.
 */
public class CustomCacheManager {

    /** The largest entry kept. */
    public static final long CACHE_MAX_SIZE = 2 * 1024 * 1024;
    /** The total that trimming keeps the cache under. */
    public static final long CACHE_TOTAL_SIZE = 8 * 1024 * 1024;

    private static final String TABLE = "cache";

    private static File mFolder = null;
    private static SQLiteDatabase mDb = null;
    private static boolean mTransactionEnabled = false;
    /** Entries saved in the open transaction, which readers on other threads cannot see yet. */
    private static final Map<String, CacheResult> mPending = new ConcurrentHashMap<String, CacheResult>();

    /** An entry being written, or one found by getCacheFile. */
    public static class CacheResult {
        public long contentLength;
        public OutputStream outStream;
        public File file;
        public String mimeType;
        public long expires;
    }

    public static synchronized void init(Context context) {
        if (mDb != null) {
            return;
        }
        mFolder = new File(context.getCacheDir(), "webcache");
        mFolder.mkdirs();
        mDb = new SQLiteOpenHelper(context, "webcache.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table " + TABLE + " (url text not null, postid integer not null, "
                        + "filepath text not null, mimetype text, contentlength integer, expires integer, "
                        + "saved integer, primary key (url, postid))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        mDb.enableWriteAheadLogging();
    }

    /** A new entry to write the body into, or null when the response is not to be cached. */
    public static CacheResult createCacheFile(String url, int statusCode, Headers headers, String mimeType,
            long postId, boolean forceCache) {
        if (mDb == null || (!forceCache && (statusCode != 200 || !headers.isStorable()))) {
            return null;
        }
        CacheResult result = new CacheResult();
        try {
            result.file = File.createTempFile("entry", ".cache", mFolder);
            result.outStream = new FileOutputStream(result.file);
        } catch (IOException e) {
            return null;
        }
        result.mimeType = mimeType;
        result.expires = headers.getExpires();
        return result;
    }

    public static void cleanupCacheFile(CacheResult result) {
        try {
            result.outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.file.delete();
    }

    /** Closes the entry's file and records it, unless it grew over CACHE_MAX_SIZE. */
    public static void saveCacheFile(String url, long postId, CacheResult result) {
        try {
            result.outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!result.file.exists() || result.file.length() > CACHE_MAX_SIZE) {
            result.file.delete();
            return;
        }
        CacheResult old = getCacheFile(url, postId, true);
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("postid", postId);
        values.put("filepath", result.file.getPath());
        values.put("mimetype", result.mimeType);
        values.put("contentlength", result.file.length());
        values.put("expires", result.expires);
        values.put("saved", System.currentTimeMillis());
        mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        result.contentLength = result.file.length();
        if (mDb.inTransaction()) {
            mPending.put(url + "|" + postId, result);
        }
        if (old != null && !old.file.equals(result.file)) {
            old.file.delete();
        }
    }

    /** The fresh entry for a request, or null. */
    public static CacheResult getCacheFile(String url, long postId) {
        return getCacheFile(url, postId, false);
    }

    private static CacheResult getCacheFile(String url, long postId, boolean evenStale) {
        if (mDb == null) {
            return null;
        }
        CacheResult pending = mPending.get(url + "|" + postId);
        if (pending != null) {
            return evenStale || (pending.expires > System.currentTimeMillis() && pending.file.exists()) ? pending : null;
        }
        Cursor c = mDb.query(TABLE, new String[] {"filepath", "mimetype", "contentlength", "expires"},
                "url = ? AND postid = ?", new String[] {url, String.valueOf(postId)}, null, null, null);
        try {
            if (!c.moveToFirst() || (!evenStale && c.getLong(3) <= System.currentTimeMillis())) {
                return null;
            }
            CacheResult result = new CacheResult();
            result.file = new File(c.getString(0));
            result.mimeType = c.getString(1);
            result.contentLength = c.getLong(2);
            result.expires = c.getLong(3);
            return evenStale || result.file.exists() ? result : null;
        } finally {
            c.close();
        }
    }

    /** Drops the oldest entries until the total is under CACHE_TOTAL_SIZE. */
    public static void trimCacheIfNeeded() {
        if (mDb == null) {
            return;
        }
        Cursor c = mDb.query(TABLE, new String[] {"url", "postid", "filepath", "contentlength"}, null, null,
                null, null, "saved ASC");
        try {
            long total = 0;
            while (c.moveToNext()) {
                total += c.getLong(3);
            }
            for (c.moveToFirst(); total >= CACHE_TOTAL_SIZE && !c.isAfterLast(); c.moveToNext()) {
                mDb.delete(TABLE, "url = ? AND postid = ?", new String[] {c.getString(0), c.getString(1)});
                new File(c.getString(2)).delete();
                total -= c.getLong(3);
            }
        } finally {
            c.close();
        }
    }

    public static void clearCache() {
        if (mDb == null) {
            return;
        }
        mDb.delete(TABLE, null, null);
        mPending.clear();
        File[] files = mFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void startTransaction() {
        if (mDb != null && !mDb.inTransaction()) {
            mDb.beginTransaction();
        }
    }

    public static void endTransaction() {
        if (mDb != null && mDb.inTransaction()) {
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
            mPending.clear();
        }
    }

    /** Opens a transaction; true when that changed anything. */
    public static boolean enableTransaction() {
        if (mDb == null || mTransactionEnabled) {
            return false;
        }
        mTransactionEnabled = true;
        startTransaction();
        return true;
    }

    /** Commits the open transaction; true when that changed anything. */
    public static boolean disableTransaction() {
        if (mDb == null || !mTransactionEnabled) {
            return false;
        }
        mTransactionEnabled = false;
        endTransaction();
        return true;
    }
}
