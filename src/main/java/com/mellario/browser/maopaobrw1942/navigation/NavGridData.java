package com.mellario.browser.maopaobrw1942.navigation;

import java.util.List;

/** The items of a grid: cards or image links. */
public class NavGridData {

    private final List<Object> mItems;

    public NavGridData(List<Object> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }
}
