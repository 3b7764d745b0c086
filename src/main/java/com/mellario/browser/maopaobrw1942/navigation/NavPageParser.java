/*
 * Builds a NavPageData tree from a page document in one pull-parser pass. It keeps the most recent
 * page, card, table and row, and attaches each start tag to the most recent object of the level
 * above. End tags are ignored, so nesting is judged by order rather than by structure. A tag whose
 * parent level has not appeared yet is skipped.
 */
package com.mellario.browser.maopaobrw1942.navigation;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads a page document: &lt;page id version&gt; holding &lt;card title image&gt;, each with
 * &lt;table&gt;s of &lt;tr&gt; rows of &lt;link title url image/&gt;.
 */
public class NavPageParser {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** Parses a file:///android_asset/ address or a file path. */
    public static NavPageData parsePage(Context context, String path) throws Exception {
        InputStream is = path.startsWith(ASSET_PREFIX)
                ? context.getAssets().open(path.substring(ASSET_PREFIX.length()))
                : new FileInputStream(path);
        // The stream is closed here whether parsing succeeds or throws.
        try {
            return parsePage(context, is);
        } finally {
            is.close();
        }
    }

    /** Returns null when the document holds no page. */
    public static NavPageData parsePage(Context context, InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        NavPageData page = null;
        Card card = null;
        Table table = null;
        TableRow row = null;
        // Only start tags matter; text and end tags are passed over.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // A second page tag starts a new page and drops the first one. Until new ones appear,
            // card, table and row still point at the old objects.
            if ("page".equals(name)) {
                String version = parser.getAttributeValue(null, "version");
                // A missing version becomes 0, and a version such as " 3 " is trimmed to 3. A
                // non-numeric version throws NumberFormatException out of parsePage.
                page = new NavPageData(parser.getAttributeValue(null, "id"),
                        version == null ? 0 : Integer.parseInt(version.trim()));
            } else if ("card".equals(name) && page != null) {
                card = new Card(parser.getAttributeValue(null, "title"), parser.getAttributeValue(null, "image"));
                page.getCards().add(card);
            } else if ("table".equals(name) && card != null) {
                table = new Table();
                card.getTables().add(table);
            } else if ("tr".equals(name) && table != null) {
                row = new TableRow();
                table.getRows().add(row);
            } else if ("link".equals(name) && row != null) {
                row.getImgLinks().add(new ImageLink(parser.getAttributeValue(null, "title"),
                        parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "image")));
            }
        }
        return page;
    }
}
