/*
 * Stores typed-address history in one SQLite table and exposes it as a content provider under a
 * single path. The open helper creates the table and seeds it with title and address pairs from a
 * string array. onCreate opens one writable database, kept for the provider's life, and registers
 * the input path with the URI matcher. Query, insert and delete all go through that database;
 * insert and delete send change notices when rows change, and update and getType do nothing.
 */
package com.mellario.browser.maopaobrw1942.input;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.mellario.browser.maopaobrw1942.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InputContentProvider extends ContentProvider 
{
    public InputContentProvider(){}
    private Context mContext = null;
    private DatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDb = null;
    private UriMatcher mUriMatcher = null;

    public static final String AUTHORITY = "com.mellario.browser.maopaobrw1942.input.InputContentProvider";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITTLE = "tittle";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_TIME = "time";
    /**
     * Seeded rows get 0 here; the trimming in the input screen deletes only rows whose value is 0
     * or 1.
     */
    public static final String COLUMN_ORIGINAL = "data";
    
    private static final String INPUT_TABLE = "input";

    private static final String DATABASE_NAME = "input.db";
    private static final int DATABASE_VERSION = 1;
    private static final String INPUT_TABLE_CREATE =
            "create table if not exists " + INPUT_TABLE + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_TITTLE + " text not null, " + COLUMN_URL + " text not null, " + COLUMN_TIME + " integer not null, " + COLUMN_ORIGINAL + " integer not null);";

    private static final int INPUT = 1;
    private static final int INPUT_BY_ID = 2;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        private Context mContext = null;

        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }
        
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(INPUT_TABLE_CREATE);
            //从资源取初始网址，标题与网址成对排列
            String [] initdata = mContext.getResources().getStringArray(R.array.Original_Url);
            // Entries are read two at a time, title then address; with an odd count the last
            // element is left out, so five entries give two rows.
            for(int i=0;i<initdata.length-1;i=i+2){
                ContentValues cv = new ContentValues();
                //设置记录时间格式化
                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                cv.put(COLUMN_TIME,simple.format(new Date()));
                cv.put(COLUMN_TITTLE,initdata[i]);
                cv.put(COLUMN_URL,initdata[i+1]);
                cv.put(COLUMN_ORIGINAL,0);
                db.insert(INPUT_TABLE,null,cv);
            }
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion)
        {
        }
    }
    
    @Override
    public boolean onCreate()
    {
        mContext = getContext();
        mDbHelper = new DatabaseHelper(mContext);
        // The database is opened once here and reused by every later call, so the first creation
        // of the provider also creates and seeds the table.
        mDb = mDbHelper.getWritableDatabase();
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only the input path is registered, so any other URI, including one ending in a row id,
        // makes query, insert and delete throw IllegalArgumentException.
        mUriMatcher.addURI(AUTHORITY, INPUT_TABLE, INPUT);
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
           String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (mUriMatcher.match(uri)) {
        case INPUT:
            qb.setTables(INPUT_TABLE);
            break;

        case INPUT_BY_ID:
            qb.setTables(INPUT_TABLE);
            qb.appendWhere(COLUMN_ID + " = " + uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null,
                null, sortOrder);
        // The cursor is tied to the request URI, so change notices for that URI reach whoever
        // observes the cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
           String[] selectionArgs)
    {
        // Updates are ignored and report zero changed rows.
        return 0;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        long rowId;

        switch (mUriMatcher.match(uri))
        {
        case INPUT:
            rowId = mDb.insert(INPUT_TABLE, null, values);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, which turns into an SQLException here; on
        // success the returned URI ends in the new row id, such as input/12.
        if (rowId > 0)
        {
            Uri inputUri = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + INPUT_TABLE), rowId);
            mContext.getContentResolver().notifyChange(inputUri, null);
            return inputUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        int count = 0;
        switch (mUriMatcher.match(uri))
        {
        case INPUT:
            count = mDb.delete(INPUT_TABLE, where, whereArgs);
            // Observers are notified only when at least one row was removed.
            if (count > 0)
            {
                mContext.getContentResolver().notifyChange(uri, null);
            }
            break;
        
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }
}
