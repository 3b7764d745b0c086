package com.mellario.browser.maopaobrw1942.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/** Shows the title and address of each bookmark row. */
public class BookmarksListAdapter extends SimpleCursorAdapter {

    public BookmarksListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, FLAG_AUTO_REQUERY);
    }
}
