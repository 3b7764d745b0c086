package com.mellario.browser.maopaobrw1942.input;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Input history over InputContentProvider's table. The data column tells rows apart: 0 seeded
 * from Original_Url, 1 typed, 2 recommended, 3 hot word.
 */
public class InputContentProviderProxy {

    public static final Uri CONTENT_URI = Uri.parse("content://" + InputContentProvider.AUTHORITY + "/input");

    private static final String HISTORY = InputContentProvider.COLUMN_ORIGINAL + " IN (0, 1)";

    /** Seeded and typed rows, oldest first. */
    public static Cursor getStockInput(ContentResolver cr) {
        return cr.query(CONTENT_URI, null, HISTORY, null, InputContentProvider.COLUMN_ID + " ASC");
    }

    public static void addUrl(ContentResolver cr, String title, String url) {
        addHotWOrReUrl(cr, title, url, 1);
    }

    public static boolean judgeSameInputUrl(ContentResolver cr, String url) {
        Cursor c = cr.query(CONTENT_URI, new String[] {InputContentProvider.COLUMN_ID},
                HISTORY + " AND " + InputContentProvider.COLUMN_URL + " = ?", new String[] {url}, null);
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public static void delData(ContentResolver cr, String where, String... args) {
        cr.delete(CONTENT_URI, where, args);
    }

    public static Cursor getRecommendUrl(ContentResolver cr) {
        return getByType(cr, 2);
    }

    static Cursor getByType(ContentResolver cr, int type) {
        return cr.query(CONTENT_URI, null, InputContentProvider.COLUMN_ORIGINAL + " = ?",
                new String[] {String.valueOf(type)}, InputContentProvider.COLUMN_ID + " ASC");
    }

    public static void delAllHotDOrReUrl(ContentResolver cr, int type) {
        cr.delete(CONTENT_URI, InputContentProvider.COLUMN_ORIGINAL + " = ?", new String[] {String.valueOf(type)});
    }

    public static void addHotWOrReUrl(ContentResolver cr, String name, String url, int type) {
        ContentValues values = new ContentValues();
        values.put(InputContentProvider.COLUMN_TITTLE, name);
        values.put(InputContentProvider.COLUMN_URL, url);
        values.put(InputContentProvider.COLUMN_TIME, System.currentTimeMillis());
        values.put(InputContentProvider.COLUMN_ORIGINAL, type);
        cr.insert(CONTENT_URI, values);
    }
}
