package com.mellario.browser.maopaobrw1942.input;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.R;

/** The header of InputActivity's list: the hot words; a tapped word opens its address. */
public class InputListViewHead extends LinearLayout {

    private InputActivity mActivity;

    public InputListViewHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(InputActivity activity) {
        mActivity = activity;
    }

    /** Shows the hot words; returns whether there are any. */
    public boolean create() {
        removeAllViews();
        Cursor cursor = InputContentProviderProxy.getByType(getContext().getContentResolver(), 3);
        try {
            while (cursor.moveToNext()) {
                final String url = cursor.getString(cursor.getColumnIndex(InputContentProvider.COLUMN_URL));
                TextView word = new TextView(getContext());
                word.setText(cursor.getString(cursor.getColumnIndex(InputContentProvider.COLUMN_TITTLE)));
                word.setTextColor(getResources().getColor(R.color.input_text_color));
                word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                word.setPadding(12, 8, 12, 8);
                word.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mActivity.loadHeadUrl(url);
                    }
                });
                addView(word);
            }
        } finally {
            cursor.close();
        }
        return getChildCount() > 0;
    }
}
