/*
 * Holds the links of one table row in document order; NavPageParser adds each link through
 * getImgLinks.
 */
package com.mellario.browser.maopaobrw1942.navigation;

import java.util.ArrayList;
import java.util.List;

public class TableRow {

    private final List<ImageLink> mImgLinks = new ArrayList<ImageLink>();

    public List<ImageLink> getImgLinks() {
        return mImgLinks;
    }
}
