/*
 * Holds one parsed navigation page: its id, its version (0 when the document gives none) and its
 * cards in document order, which NavPageParser adds through getCards.
 */
package com.mellario.browser.maopaobrw1942.navigation;

import java.util.ArrayList;
import java.util.List;

/** A navigation page: its id, version and cards. */
public class NavPageData {

    private final String mId;
    private final int mVersion;
    private final List<Card> mCards = new ArrayList<Card>();

    public NavPageData(String id, int version) {
        mId = id;
        mVersion = version;
    }

    public String getId() {
        return mId;
    }

    public int getVersion() {
        return mVersion;
    }

    public List<Card> getCards() {
        return mCards;
    }
}
