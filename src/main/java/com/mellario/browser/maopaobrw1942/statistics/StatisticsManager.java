/*
 * Keeps each user event as a row in a local SQLite table and reports the kept rows to the
 * statistics server. addStatistic inserts a row and calls report. report queues sendKeptEvents on
 * a single background thread, but only while the ConfigManager switch reads 1. sendKeptEvents
 * reads all rows in _id order and sends them in one request; on an accepted reply it deletes the
 * rows up to the last id it read. All database access is synchronized on mDbHelper, so inserts
 * from callers can interleave with a report.
 */
package com.mellario.browser.maopaobrw1942.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;
import com.mellario.browser.maopaobrw1942.utils.RemoteService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps user events on the device and, while the server's statistics switch is on, reports them to
 * the statistics server; reported events are dropped.
 */
public class StatisticsManager {

    /** Config key of the switch the statistics-switch server answers (1 on, 0 off). */
    public static final String KEY_SWITCH = "statisticsswitch";

    private static final String TABLE = "statistics";

    private static StatisticsManager mInstance = null;

    private final Context mContext;
    private final SQLiteOpenHelper mDbHelper;
    /**
     * One thread runs reports one after another, so two sends of the same rows never overlap.
     */
    private final ExecutorService mReporter = Executors.newSingleThreadExecutor();

    public static StatisticsManager createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new StatisticsManager(context);
        }
        return mInstance;
    }

    public static StatisticsManager getInstance() {
        return createInstance(ApplicationUtils.Context);
    }

    /**
     * Shutting down lets queued reports finish, but later report calls on the old instance return
     * early.
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance.mReporter.shutdown();
            mInstance = null;
        }
    }

    private StatisticsManager(Context context) {
        mContext = context;
        // This is the version 1 schema. Column order matters, because sendKeptEvents reads columns
        // by index, from 0 for _id to 5 for time.
        mDbHelper = new SQLiteOpenHelper(context, "statistics.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, "
                        + "eventtype integer, sourcetype integer, sourcedata text, count integer, time integer)");
            }

            // Empty, so raising the version number would leave the existing table as it is.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Each event is stamped with the current time in milliseconds and stored before any report, so
     * it survives a failed or switched-off send.
     */
    public void addStatistic(int eventType, int sourceType, String sourceData, int count) {
        ContentValues values = new ContentValues();
        values.put("eventtype", eventType);
        values.put("sourcetype", sourceType);
        values.put("sourcedata", sourceData);
        values.put("count", count);
        values.put("time", System.currentTimeMillis());
        synchronized (mDbHelper) {
            mDbHelper.getWritableDatabase().insert(TABLE, null, values);
        }
        report();
    }

    /** Sends the kept events in the background while the switch is on. */
    public void report() {
        // Any value other than 1 turns reporting off, including the default 0 when nothing is
        // stored.
        if (ConfigManager.getLong(KEY_SWITCH, 0L) != 1L || mReporter.isShutdown()) {
            return;
        }
        mReporter.execute(new Runnable() {
            public void run() {
                sendKeptEvents();
            }
        });
    }

    private void sendKeptEvents() {
        List<Event> events = new ArrayList<Event>();
        // Rows are read in _id order, so lastId ends as the highest id read. It stays -1 only when
        // the table is empty, and that case returns just below.
        long lastId = -1;
        synchronized (mDbHelper) {
            Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                events.add(new Event(cursor.getInt(1), cursor.getInt(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getLong(5)));
            }
            cursor.close();
        }
        if (events.isEmpty()) {
            return;
        }
        try {
            String reply = RemoteService.getInstant(ConfigManager.getMetaDataString("statistics_server"))
                    .invoke(new RequestData(events), String.class, mContext);
            JSONObject object = new JSONObject(reply);
            // Only a reply with the expected tag and code 200 deletes rows. Otherwise the rows
            // stay and go out again with the next report.
            if ("SDFQ34RKL".equals(object.getString("tag")) && object.getInt("code") == 200) {
                synchronized (mDbHelper) {
                    // Deleting _id <= lastId removes exactly the rows sent, while rows inserted
                    // during the request have higher ids and remain. For example, if rows 4 to 9
                    // are sent and event 10 is added meanwhile, only row 10 is left.
                    mDbHelper.getWritableDatabase().delete(TABLE, "_id <= ?",
                            new String[] {String.valueOf(lastId)});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One kept row as sent to the server, with the table's column names as field names.
     */
    @SuppressWarnings("unused")
    private static class Event {
        private int eventtype;
        private int sourcetype;
        private String sourcedata;
        private int count;
        private long time;

        Event(int eventtype, int sourcetype, String sourcedata, int count, long time) {
            this.eventtype = eventtype;
            this.sourcetype = sourcetype;
            this.sourcedata = sourcedata;
            this.count = count;
            this.time = time;
        }
    }

    @SuppressWarnings("unused")
    private static class RequestData {
        private String tag = "SDFQ34RKL";
        private String optype = "statistics";
        private String browserid = ConfigManager.getBrowserId();
        private String version = ConfigManager.getVersion();
        /**
         * Building this object may itself request a session id over the network, on the reporter
         * thread.
         */
        private String sessionid = SessionIdManager.getInstance().getSessionId();
        private List<Event> events;

        RequestData(List<Event> events) {
            this.events = events;
        }
    }
}
