package com.mellario.browser.maopaobrw1942.history;

public class HistoryItem {

    private final long mId;
    private final String mTitle;
    private final String mUrl;
    private final boolean mIsBookmark;

    public HistoryItem(long id, String title, String url, boolean isBookmark) {
        mId = id;
        mTitle = title;
        mUrl = url;
        mIsBookmark = isBookmark;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isBookmark() {
        return mIsBookmark;
    }
}
