/*
 * Stores URL strings in one SQLite table of auto-numbered id and url text, opened writable once
 * when the object is built and kept in a single shared SQLiteDatabase handle. Callers add rows one
 * at a time, delete them in bulk or by id, and read both columns back through a cursor, and close
 * releases the helper and its connection.
 */
package com.mellario.browser.maopaobrw1942.apnurl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApnUrlDatabase {
	
    private static final String TAG = "ApnUrlDatabase";

    public static final String KEY_ID = "_id";
    /**
     * Column name that ApnUrlManager also uses to find the url column in the cursor from queryAll.
     */
    public static final String KEY_URL = "apnurl";

    private static final String DATABASE_NAME = "apnurl.db";
    private static final String DATABASE_TABLE = "apnurl";
    private static final int DATABASE_VERSION = 1;

    /**
     * Database creation sql statement.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + DATABASE_TABLE + " (" + KEY_ID + " integer primary key autoincrement, "
            + KEY_URL + " text not null);";
    
    
    private DatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDb = null;
    
    private Context mContext = null;
    
    public ApnUrlDatabase(Context ctx) {
    	mContext = ctx;
    	mDbHelper = new DatabaseHelper(mContext); 
    	// The database opens in the constructor, so onCreate runs here when the file is new, and
    	// any open failure is thrown to whoever builds this object.
    	mDb = mDbHelper.getWritableDatabase();
    }
    
    /**
     * Close the database.
     */
    public void close() {
        mDbHelper.close();
    }
    
    public SQLiteDatabase getDatabase() {
    	return mDb;
    }
    
    /**
     * Insert an apnurl to the database.
     * 
     * @param url the url to store
     * 
     */
    public long insertRow(String url) {
    	
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_URL, url);
    	
    	// Returns the new row's id, or -1 when SQLiteDatabase.insert fails.
    	return mDb.insert(DATABASE_TABLE, null, initialValues);
    	
    }
    
    /**
     * Delete all rows whose url is not 'delete'.
     * 
     */
    public void deleteAll() {
    	// Rows whose url is exactly 'delete' are left in place.
    	String whereClause = KEY_URL + "!='delete'";
    	mDb.delete(DATABASE_TABLE, whereClause, null);

    }
    
    public void deleteAll(int key) {
    	
        // The int key goes straight into the SQL text, and because _id is the primary key at most
        // one row is removed.
        String whereClause = KEY_ID + "=" + key;
        mDb.delete(DATABASE_TABLE, whereClause, null);

    }
    /**
     * Delete the row with the given id
     * 
     * @param key id of the row to delete
     */
    public void deleteById(int key) {

        String whereClause = KEY_ID + "=" + key;
        mDb.delete(DATABASE_TABLE, whereClause, null);

    }
    
    /**
     * Return a Cursor over the stored apn urls
     * 
     * @return Cursor over apn urls
     */
    public Cursor queryAll() {
    	
    	// Null selection and ordering return every row in the order SQLite yields them.
    	return mDb.query(DATABASE_TABLE,
    			sApnUrlProjection, null, null, null, null, null);
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	public DatabaseHelper(Context ctx) {
    		super(ctx, DATABASE_NAME, null, DATABASE_VERSION); 
    	}
    	
    	@Override
    	public void onCreate(SQLiteDatabase db) {
    		// Runs only when the database file is first created.
    		db.execSQL(DATABASE_CREATE);
    	}
    	   
    	@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	}
    	
    }

    /**
     * Sets the cursor's column order, _id first and apnurl second.
     */
    private static String sApnUrlProjection[] = new String[] {
        KEY_ID, 
        KEY_URL, 
    };

}
