package com.mellario.browser.maopaobrw1942.navigation;

import java.util.ArrayList;
import java.util.List;

/** A folder cell of the start page and the tables of links it opens. */
public class Card {

    private final String mTitle;
    private final String mImage;
    private final List<Table> mTables = new ArrayList<Table>();

    public Card(String title, String image) {
        mTitle = title;
        mImage = image;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImage() {
        return mImage;
    }

    public List<Table> getTables() {
        return mTables;
    }
}
