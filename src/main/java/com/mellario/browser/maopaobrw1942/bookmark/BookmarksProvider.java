/*
 * Content provider over one SQLite table, opened writable in onCreate and kept for the provider's
 * lifetime. Each query, insert, update and delete first passes check, which rejects any URI but
 * the table URI. The operation then runs on mDb under the provider's lock and notifies observers
 * of the given URI. Projection, selection and sort order go to SQLite unchanged, so callers such
 * as BookmarksProviderWrapper build every where clause.
 */
package com.mellario.browser.maopaobrw1942.bookmark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds bookmarks and history in table bookmarks of bookmarks.db: one row per address, with its
 * visits, last visit date, creation date and bookmark flag. Only the table URI is served.
 */
public class BookmarksProvider extends ContentProvider {

    public static final String AUTHORITY = "com.mellario.browser.maopaobrw1942.bookmark.BookmarksProvider";
    public static final String TABLE = "bookmarks";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_VISITS = "visits";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_BOOKMARK = "bookmark";

    private static final int BOOKMARKS = 1;

    private SQLiteDatabase mDb = null;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        // onUpgrade does nothing, so raising the version would keep the existing table exactly as
        // it is.
        mDb = new SQLiteOpenHelper(getContext(), "bookmarks.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // url is the only required column and every counter defaults to 0. A row inserted
                // with just a title and url is therefore neither history nor bookmark until visits
                // or bookmark is set.
                db.execSQL("create table if not exists " + TABLE + " (" + COLUMN_ID
                        + " integer primary key autoincrement, " + COLUMN_TITLE + " text, " + COLUMN_URL
                        + " text not null, " + COLUMN_VISITS + " integer not null default 0, " + COLUMN_DATE
                        + " integer not null default 0, " + COLUMN_CREATED + " integer not null default 0, "
                        + COLUMN_BOOKMARK + " integer not null default 0);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        // Only the bare table path matches. A URI with an appended id, like the one insert
        // returns, fails check.
        mUriMatcher.addURI(AUTHORITY, TABLE, BOOKMARKS);
        return true;
    }

    private void check(Uri uri) {
        if (mUriMatcher.match(uri) != BOOKMARKS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        check(uri);
        Cursor c = mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the URI that insert, update and delete notify, so an adapter watching
        // it is told of every change.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long rowId = mDb.insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and autoincrement rowids start at 1, so any
        // positive id means the row was written.
        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(CONTENT_URI, rowId);
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        int count = mDb.update(TABLE, values, selection, selectionArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int count = mDb.delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
