/*
 * Stores a list of URL strings in one SQLite table and offers insert, delete and query calls on
 * it. The constructor opens a writable database through the nested SQLiteOpenHelper, which creates
 * the table on first open. After that, every other method uses mDb directly until close is called.
 */
package com.mellario.browser.maopaobrw1942.videourl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoUrlDbAdaper {
	private static final String TAG = "VideoUrlDbAdaper";
	
	public final static String KEY_ID = "_id";
	public final static String KEY_URL = "videourl";

	private Context mContext = null;
	private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "videourl.db";
	private static final String DATABASE_TABLE = "videourl";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The id column autoincrements, so insertRow supplies only the url, and the url column rejects
	 * null.
	 */
	private static final String DATABASE_CREATE = "create table if not exists "+ DATABASE_TABLE +" (" + KEY_ID + " integer primary key autoincrement, " + KEY_URL + " text not null);";
	private static String[] sVideoUrlProjection = new String[] { KEY_ID, KEY_URL };
	
	public VideoUrlDbAdaper(Context c){
		mContext = c;
		mDbHelper = new DatabaseHelper(mContext);
        // Opening the database here runs onCreate on first use, so the table exists before any
        // insert or query.
        mDb = mDbHelper.getWritableDatabase();
	}
	
    public void close() {
    	mDbHelper.close();
    }
    
    public SQLiteDatabase getDatabase(){
    	return mDb;
    }

    public long insertRow(String url) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_URL, url);
        // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert reports.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public void deleteAll(){
    	// Removes every row except those whose url is exactly the text delete.
    	mDb.delete(DATABASE_TABLE, KEY_URL + "!='delete'", null);
    }
    
    public void deleteAll(int id) {
        // The id is concatenated into the where clause, so only the row whose _id equals it is
        // removed, the same as deleteById.
        mDb.delete(DATABASE_TABLE, KEY_ID + "=" + id, null);
    }
    
    public void deleteById(int id){
    	mDb.delete(DATABASE_TABLE, KEY_ID + "=" + id, null);
    }
    
    public Cursor queryAll() {
    	// No selection or ordering is given, so every row comes back; the caller must close the
    	// returned cursor.
    	return mDb.query(DATABASE_TABLE, sVideoUrlProjection, null, null, null, null, null);
    }
	
	 private static class DatabaseHelper extends SQLiteOpenHelper {
	        
	        public DatabaseHelper(Context context) {
	            super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        }

	        @Override
	        public void onCreate(SQLiteDatabase db) {
	            db.execSQL(DATABASE_CREATE);
	        }

	        @Override
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        }
	 }
}
