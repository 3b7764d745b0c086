/*
 * Holds one link's title, address and image address as read from a page document; NavPageParser
 * creates it and NavGridView shows its title and image.
 */
package com.mellario.browser.maopaobrw1942.navigation;

/** A link cell: its title, address and image. */
public class ImageLink {

    private final String mTitle;
    private final String mUrl;
    private final String mImage;

    public ImageLink(String title, String url, String image) {
        mTitle = title;
        mUrl = url;
        mImage = image;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getImage() {
        return mImage;
    }
}
