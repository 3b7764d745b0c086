/*
 * Holds the rows of one card table in document order; NavPageParser fills it through getRows.
 */
package com.mellario.browser.maopaobrw1942.navigation;

import java.util.ArrayList;
import java.util.List;

public class Table {

    private final List<TableRow> mRows = new ArrayList<TableRow>();

    public List<TableRow> getRows() {
        return mRows;
    }
}
