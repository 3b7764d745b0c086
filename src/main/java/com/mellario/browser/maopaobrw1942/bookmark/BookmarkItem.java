/*
 * Holds a bookmark's title and address, as getStockBookmarkById reads them from one provider row.
 */
package com.mellario.browser.maopaobrw1942.bookmark;

public class BookmarkItem {

    private final String mTitle;
    private final String mUrl;

    public BookmarkItem(String title, String url) {
        mTitle = title;
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
