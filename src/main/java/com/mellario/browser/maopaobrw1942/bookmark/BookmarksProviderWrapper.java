/*
 * Builds bookmark and history operations from BookmarksProvider queries, with where clauses made
 * from IS_BOOKMARK and IS_HISTORY. A visited address that is also bookmarked is a single row. Each
 * removal therefore looks at the other flag first, then either zeroes a column or deletes the row.
 * Visits arrive through updateHistory, which bumps the row holding the address or inserts one.
 * truncateHistory and clearHistoryWhenExit trim what it adds, and setAsBookmark and toggleBookmark
 * stamp created when a row becomes a bookmark.
 */
package com.mellario.browser.maopaobrw1942.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import static com.mellario.browser.maopaobrw1942.bookmark.BookmarksProvider.*;

/**
 * Bookmark and history operations on BookmarksProvider's table. A row is history while it has
 * visits and a bookmark while its flag is set; removing one side keeps the other.
 */
public class BookmarksProviderWrapper {

    private static final String IS_BOOKMARK = COLUMN_BOOKMARK + " = 1";
    private static final String IS_HISTORY = COLUMN_VISITS + " > 0";

    /**
     * Runs a one-column query only to count matches. A null cursor counts as no match, and the
     * cursor is closed on every path.
     */
    private static boolean exists(ContentResolver cr, String selection, String... args) {
        Cursor c = cr.query(CONTENT_URI, new String[] {COLUMN_ID}, selection, args, null);
        try {
            return c != null && c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static String[] id(long id) {
        return new String[] {String.valueOf(id)};
    }

    /** Sort mode 0 by title, 1 by last visit, else newest bookmark first. */
    public static Cursor getStockBookmarks(ContentResolver cr, int sortMode) {
        // For example, sortMode 2 gives "created DESC, _id DESC", so bookmarks created in the same
        // millisecond still list the later-added row first.
        String order = sortMode == 0 ? COLUMN_TITLE + " COLLATE NOCASE"
                : sortMode == 1 ? COLUMN_DATE + " DESC" : COLUMN_CREATED + " DESC, " + COLUMN_ID + " DESC";
        return cr.query(CONTENT_URI, new String[] {COLUMN_ID, COLUMN_TITLE, COLUMN_URL}, IS_BOOKMARK, null, order);
    }

    public static BookmarkItem getStockBookmarkById(ContentResolver cr, long id) {
        Cursor c = cr.query(CONTENT_URI, new String[] {COLUMN_TITLE, COLUMN_URL},
                COLUMN_ID + " = ? AND " + IS_BOOKMARK, id(id), null);
        try {
            // Returns null when the id is missing or the row is history only.
            return c.moveToFirst() ? new BookmarkItem(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    public static void deleteStockBookmark(ContentResolver cr, long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BOOKMARK, 0);
        // Order matters. The update unflags the row only if it has visits, and the delete removes
        // it only if it has none, so exactly one of the two touches an existing row.
        cr.update(CONTENT_URI, values, COLUMN_ID + " = ? AND " + IS_HISTORY, id(id));
        cr.delete(CONTENT_URI, COLUMN_ID + " = ? AND NOT " + IS_HISTORY, id(id));
    }

    /** Id -1 takes the row that holds url, or adds one; any other id updates that row. */
    public static void setAsBookmark(ContentResolver cr, long id, String title, String url, boolean isBookmark) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_URL, url);
        values.put(COLUMN_BOOKMARK, isBookmark ? 1 : 0);
        // The address lookup reuses a history row that already holds url, so a bookmark and its
        // history share one row. created is stamped now even when an existing row is found.
        if (id == -1) {
            values.put(COLUMN_CREATED, System.currentTimeMillis());
            Cursor c = cr.query(CONTENT_URI, new String[] {COLUMN_ID}, COLUMN_URL + " = ?", new String[] {url}, null);
            try {
                // Only the first match is taken; any other rows with the same url are left as they
                // are.
                id = c.moveToFirst() ? c.getLong(0) : -1;
            } finally {
                c.close();
            }
        }
        if (id == -1) {
            // The column default gives the new row visits 0, so it is a bookmark but not history.
            cr.insert(CONTENT_URI, values);
        } else {
            // An explicit id updates title, url and flag but leaves created unchanged.
            cr.update(CONTENT_URI, values, COLUMN_ID + " = ?", id(id));
        }
    }

    /**
     * All three checks look only at flagged rows, so a history-only row with the same title or url
     * does not count.
     */
    public static boolean judgeSameBookmarks(ContentResolver cr, String title, String url) {
        return exists(cr, IS_BOOKMARK + " AND " + COLUMN_TITLE + " = ? AND " + COLUMN_URL + " = ?", title, url);
    }

    public static boolean judgeSameBookmarksName(ContentResolver cr, String title) {
        return exists(cr, IS_BOOKMARK + " AND " + COLUMN_TITLE + " = ?", title);
    }

    public static boolean judgeSameBookmarksUrl(ContentResolver cr, String url) {
        return exists(cr, IS_BOOKMARK + " AND " + COLUMN_URL + " = ?", url);
    }

    /** Flags or unflags a history row; returns its address when it becomes a bookmark. */
    public static String toggleBookmark(ContentResolver cr, long id, boolean bookmark) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BOOKMARK, bookmark ? 1 : 0);
        // Restamping created moves a re-starred row to the top of the newest-first bookmark order.
        if (bookmark) {
            values.put(COLUMN_CREATED, System.currentTimeMillis());
        }
        cr.update(CONTENT_URI, values, COLUMN_ID + " = ?", id(id));
        if (!bookmark) {
            return null;
        }
        // Reads the address back after the update; returns null if no row had that id.
        Cursor c = cr.query(CONTENT_URI, new String[] {COLUMN_URL}, COLUMN_ID + " = ?", id(id), null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Visited rows, newest first. */
    public static Cursor getStockHistory(ContentResolver cr) {
        // The bookmark column lets the history list draw each row's star. _id DESC breaks ties
        // between equal dates.
        return cr.query(CONTENT_URI, new String[] {COLUMN_ID, COLUMN_TITLE, COLUMN_URL, COLUMN_DATE, COLUMN_BOOKMARK},
                IS_HISTORY, null, COLUMN_DATE + " DESC, " + COLUMN_ID + " DESC");
    }

    public static void deleteHistoryRecord(ContentResolver cr, long id) {
        // Goes through clearHistory, so a bookmarked row survives with its visits reset instead of
        // being deleted.
        clearHistory(cr, COLUMN_ID + " = ?", id(id));
    }

    /** Drops the visits of the matching rows: bookmarks stay, other rows go. */
    private static void clearHistory(ContentResolver cr, String selection, String[] args) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_VISITS, 0);
        values.put(COLUMN_DATE, 0);
        // The selection is wrapped in parentheses so an OR inside it cannot escape the added AND.
        // The delete takes unflagged rows, and the update sets visits and date to 0 on flagged
        // ones, which drops them out of IS_HISTORY. For example, deleteHistoryRecord on a
        // bookmarked row with 4 visits leaves it as a bookmark with visits 0 and date 0.
        cr.delete(CONTENT_URI, "(" + selection + ") AND NOT " + IS_BOOKMARK, args);
        cr.update(CONTENT_URI, values, "(" + selection + ") AND " + IS_BOOKMARK, args);
    }

    /**
     * When both flags are set, history is cleared first. Every bookmark then has 0 visits, so the
     * bookmark step deletes each of them outright.
     */
    public static void clearHistoryAndOrBookmarks(ContentResolver cr, boolean history, boolean bookmarks) {
        if (history) {
            clearHistory(cr, IS_HISTORY, null);
        }
        if (bookmarks) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_BOOKMARK, 0);
            // Same delete-then-update pattern: bookmarks without visits are removed, and visited
            // ones stay as history with the flag cleared.
            cr.delete(CONTENT_URI, IS_BOOKMARK + " AND NOT " + IS_HISTORY, null);
            cr.update(CONTENT_URI, values, IS_BOOKMARK, null);
        }
    }

    /** Clears the history visited since createTime. */
    public static void clearHistoryWhenExit(ContentResolver cr, long createTime) {
        // date is in milliseconds like createTime, so rows last visited at or after it are
        // cleared. A row visited both before and after that time has had its date overwritten by
        // updateHistory, so its whole visit count goes.
        clearHistory(cr, IS_HISTORY + " AND " + COLUMN_DATE + " >= ?", new String[] {String.valueOf(createTime)});
    }

    /** Counts one visit more of the address, or adds it. */
    public static void updateHistory(ContentResolver cr, String title, String url, String originalUrl) {
        long now = System.currentTimeMillis();
        // Matches either the final address or the one first requested, newest first. When
        // originalUrl is null, url is repeated so the second placeholder still has an argument.
        Cursor c = cr.query(CONTENT_URI, new String[] {COLUMN_ID, COLUMN_VISITS},
                COLUMN_URL + " = ? OR " + COLUMN_URL + " = ?", new String[] {url, originalUrl == null ? url : originalUrl},
                COLUMN_DATE + " DESC");
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_TITLE, title);
            // url always stores the final address. For example, a row for a redirecting address
            // with visits 3 is rewritten to the target address with visits 4.
            values.put(COLUMN_URL, url);
            values.put(COLUMN_DATE, now);
            if (c.moveToFirst()) {
                values.put(COLUMN_VISITS, c.getInt(1) + 1);
                cr.update(CONTENT_URI, values, COLUMN_ID + " = ?", id(c.getLong(0)));
            } else {
                // A new row starts at one visit and, by the column default, is not a bookmark.
                values.put(COLUMN_VISITS, 1);
                values.put(COLUMN_CREATED, now);
                cr.insert(CONTENT_URI, values);
            }
        } finally {
            c.close();
        }
    }

    /** Keeps the newest size history rows. */
    public static void truncateHistory(ContentResolver cr, String size) {
        int keep;
        try {
            // A size that is not a number leaves history untouched.
            keep = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            return;
        }
        Cursor c = cr.query(CONTENT_URI, new String[] {COLUMN_ID}, IS_HISTORY, null, COLUMN_DATE + " DESC, " + COLUMN_ID + " DESC");
        try {
            // Positions are zero-based, so moving to position keep skips the newest keep rows.
            // With keep 100 and 120 history rows, positions 100 to 119 are cleared. With keep or
            // fewer rows the move fails and nothing is cleared.
            if (c.moveToPosition(keep)) {
                do {
                    deleteHistoryRecord(cr, c.getLong(0));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
    }
}
