/*
 * Groups the rows of a history cursor by date for an expandable list. setData walks the cursor
 * once and records, for each group, a bin number and the cursor positions in it. Every later call
 * reads a row by moving the cursor to a recorded position, so the cursor must stay open and
 * unchanged until the next setData or destroy. A caller-supplied group state array follows expand
 * and collapse events. Each child row binds a star CheckBox tagged with its row id and wired to
 * the caller's listener.
 */
package com.mellario.browser.maopaobrw1942.history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The history cursor in date bins: today, yesterday, the last 7 days, the last 30 days and older.
 * Only bins with entries are groups. Each entry has a star that flags it as a bookmark.
 */
public class HistoryExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Indexed by bin number, in the same order as binStarts in setData.
     */
    private static final int[] BIN_TITLES = {R.string.HistoryListActivity_Today,
            R.string.HistoryListActivity_Yesterday, R.string.HistoryListActivity_LastSevenDays,
            R.string.HistoryListActivity_LastMonth, R.string.HistoryListActivity_Older};

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Set by setData; the recorded positions are valid only for this cursor.
     */
    private Cursor mCursor;
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;
    /** For each shown group, its bin and the cursor positions of its entries. */
    private final List<Integer> mBins = new ArrayList<Integer>();
    private final List<List<Integer>> mPositions = new ArrayList<List<Integer>>();
    /**
     * One entry per group, 0 for expanded and 1 for collapsed. The caller supplies the array with
     * a matching size.
     */
    private int[] mGroupState;

    public HistoryExpandableListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckedChangeListener = listener;
    }

    /**
     * The cursor must be sorted newest first, as getStockHistory sorts it. A group opens only when
     * a row's bin differs from the previous row's, so out-of-order dates would split one bin into
     * several groups.
     */
    public void setData(Cursor cursor) {
        mCursor = cursor;
        mBins.clear();
        mPositions.clear();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Bins use fixed 24-hour steps back from local midnight.
        long day = 24L * 3600 * 1000;
        long start = today.getTimeInMillis();
        // Example: a row dated 3 days before today's midnight falls below start and start - day
        // but not below start - 7 days, so the loop stops at bin 2 (last 7 days). Long.MIN_VALUE
        // ends the loop at bin 4 for any date, and dates after today's midnight stay in bin 0.
        long[] binStarts = {start, start - day, start - 7 * day, start - 30 * day, Long.MIN_VALUE};
        // The cursor must include a "date" column; getColumnIndex returns -1 when it is missing.
        int dateColumn = cursor.getColumnIndex("date");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            long date = cursor.getLong(dateColumn);
            int bin = 0;
            while (date < binStarts[bin]) {
                bin++;
            }
            if (mBins.isEmpty() || mBins.get(mBins.size() - 1) != bin) {
                mBins.add(bin);
                mPositions.add(new ArrayList<Integer>());
            }
            mPositions.get(mPositions.size() - 1).add(cursor.getPosition());
        }
        notifyDataSetChanged();
    }

    public int getNumberOfBins() {
        return mBins.size();
    }

    public int[] getGroupState() {
        return mGroupState;
    }

    public void setGroupState(int[] groupState) {
        mGroupState = groupState;
    }

    /** Records a group expanded (0) or collapsed (1) in the state, which a rebuild sets after its own expanding. */
    @Override
    public void onGroupExpanded(int groupPosition) {
        if (mGroupState != null) {
            mGroupState[groupPosition] = 0;
        }
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        if (mGroupState != null) {
            mGroupState[groupPosition] = 1;
        }
    }

    public boolean moveCursorToChildPosition(int groupPosition, int childPosition) {
        // Returns false when the recorded position is beyond the cursor's current rows.
        return mCursor.moveToPosition(mPositions.get(groupPosition).get(childPosition));
    }

    public void destroy() {
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    @Override
    public int getGroupCount() {
        return mBins.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mPositions.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The title comes from the bin, not the group index: with no entries today, group 0 is
        // titled Yesterday.
        return mContext.getString(BIN_TITLES[mBins.get(groupPosition)]);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        moveCursorToChildPosition(groupPosition, childPosition);
        return new HistoryItem(mCursor.getLong(mCursor.getColumnIndex("_id")),
                mCursor.getString(mCursor.getColumnIndex("title")),
                mCursor.getString(mCursor.getColumnIndex("url")),
                mCursor.getInt(mCursor.getColumnIndex("bookmark")) == 1);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The bin number stays the same for a group even when other groups appear or vanish, and
        // children use row ids, which is what hasStableIds promises.
        return mBins.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Reads the whole row only to get its id.
        return ((HistoryItem) getChild(groupPosition, childPosition)).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        view.setText((String) getGroup(groupPosition));
        // The group text is always black, whatever the theme.
        view.setTextColor(Color.BLACK);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.history_row, parent, false);
        HistoryItem item = (HistoryItem) getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.HistoryRow_Title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.HistoryRow_Url)).setText(item.getUrl());
        CheckBox star = (CheckBox) view.findViewById(R.id.HistoryRow_Bookmark);
        // The listener is removed before setChecked, so binding a recycled row does not report a
        // change for the row it last showed. The tag then tells the caller's listener which row id
        // was toggled.
        star.setOnCheckedChangeListener(null);
        star.setTag(Long.valueOf(item.getId()));
        star.setChecked(item.isBookmark());
        star.setOnCheckedChangeListener(mCheckedChangeListener);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
