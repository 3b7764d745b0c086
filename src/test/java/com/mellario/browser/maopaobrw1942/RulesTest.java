/*
 * Checks the browser's rules through its static helpers and bookmarks provider under Robolectric.
 * It covers which strings count as addresses and how a scheme is added, how one row's visit count
 * and bookmark flag survive deleting either side, and which responses the cache keeps and how
 * expiry comes from headers. The two private helpers read rows back by url, so assertions see
 * stored state. The history test's steps depend on order, since later checks read rows that
 * earlier steps changed.
 */
package com.mellario.browser.maopaobrw1942;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.mellario.browser.maopaobrw1942.bookmark.BookmarksProvider;
import com.mellario.browser.maopaobrw1942.bookmark.BookmarksProviderWrapper;
import com.mellario.browser.maopaobrw1942.main.CustomCacheManager;
import com.mellario.browser.maopaobrw1942.main.Headers;
import com.mellario.browser.maopaobrw1942.utils.UrlUtils;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The browser's rules: what an address is, what history and bookmarks keep, what is cached. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends BrowserTestSupport {

    @Test
    public void addressesAreToldFromSearchWordsAndGetAScheme() {
        // Host with path, host:port, about: and non-http schemes all count as addresses; a phrase
        // with a space and a single bare word do not.
        assertTrue(UrlUtils.isUrl("www.example.com/path?q=1"));
        assertTrue(UrlUtils.isUrl("localhost:8080"));
        assertTrue(UrlUtils.isUrl("about:blank"));
        assertTrue(UrlUtils.isUrl("ftp://files.example"));
        assertFalse(UrlUtils.isUrl("free software"));
        assertFalse(UrlUtils.isUrl("weather"));
        assertEquals("http://example.com", UrlUtils.checkUrl(" example.com "));
        assertEquals("http://localhost:8080", UrlUtils.checkUrl("localhost:8080"));
        assertEquals("https://example.com", UrlUtils.checkUrl("https://example.com"));
        assertEquals("about:blank", UrlUtils.checkUrl("about:blank"));
    }

    /**
     * Returns "visits/bookmark" for the first row with this url, e.g. "2/0" after two visits and
     * no bookmark, or "gone" when no row matches.
     */
    private static String row(ContentResolver cr, String url) {
        Cursor c = cr.query(BookmarksProvider.CONTENT_URI, new String[] {"visits", "bookmark"}, "url = ?",
                new String[] {url}, null);
        String state = c.moveToFirst() ? c.getInt(0) + "/" + c.getInt(1) : "gone";
        c.close();
        return state;
    }

    /**
     * getLong is called without checking moveToFirst, so callers pass only urls already stored.
     */
    private static long id(ContentResolver cr, String url) {
        Cursor c = cr.query(BookmarksProvider.CONTENT_URI, new String[] {"_id"}, "url = ?", new String[] {url}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    @Test
    public void historyAndBookmarksOfOneAddressOutliveEachOther() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        String a = "http://a.example/", b = "http://b.example/", c = "http://c.example/";
        BookmarksProviderWrapper.updateHistory(cr, "A", a, null);
        BookmarksProviderWrapper.updateHistory(cr, "A", a, null);
        BookmarksProviderWrapper.updateHistory(cr, "B", b, null);
        assertEquals("2/0", row(cr, a));
        // toggleBookmark returns the url of the row it flags, and that is the same row that holds
        // a's history.
        assertEquals(a, BookmarksProviderWrapper.toggleBookmark(cr, id(cr, a), true));
        BookmarksProviderWrapper.toggleBookmark(cr, id(cr, b), true);

        // Deleting a bookmarked row's history only zeroes its visits (0/1), and deleting a visited
        // row's bookmark only clears its flag (1/0); the row goes only once both are gone.
        BookmarksProviderWrapper.deleteHistoryRecord(cr, id(cr, a));
        assertEquals("0/1", row(cr, a));
        BookmarksProviderWrapper.deleteStockBookmark(cr, id(cr, b));
        assertEquals("1/0", row(cr, b));
        BookmarksProviderWrapper.deleteStockBookmark(cr, id(cr, a));
        assertEquals("gone", row(cr, a));

        BookmarksProviderWrapper.updateHistory(cr, "C", c, null);
        BookmarksProviderWrapper.toggleBookmark(cr, id(cr, c), true);
        // Backdating b to 1000 sets up the clear with cutoff 2000: b, dated 1000, keeps 1/0, while
        // c, dated now, loses its visit but keeps its bookmark (0/1).
        ContentValues old = new ContentValues();
        old.put("date", 1000L);
        cr.update(BookmarksProvider.CONTENT_URI, old, "url = ?", new String[] {b});
        BookmarksProviderWrapper.clearHistoryWhenExit(cr, 2000L);
        assertEquals("1/0", row(cr, b));
        assertEquals("0/1", row(cr, c));
        // truncateHistory with "0" removes b's unbookmarked row entirely; c still matches by title
        // and url, and no bookmark has the title B.
        BookmarksProviderWrapper.truncateHistory(cr, "0");
        assertEquals("gone", row(cr, b));
        assertTrue(BookmarksProviderWrapper.judgeSameBookmarks(cr, "C", c));
        assertFalse(BookmarksProviderWrapper.judgeSameBookmarksName(cr, "B"));
    }

    @Test
    public void onlyStorableResponsesGetACacheEntryAndFreshnessComesFromTheHeaders() {
        CustomCacheManager.init(RuntimeEnvironment.getApplication());
        // With now fixed at 1,000,000 ms, max-age=60 gives 1,000,000 + 60,000 = 1,060,000 ms,
        // while the Expires header gives the absolute 1,200,000 ms whatever now is.
        long now = 1_000_000L;
        Headers maxAge = new Headers(Map.of("Cache-Control", List.of("public, max-age=60")), now);
        assertEquals(now + 60_000, maxAge.getExpires());
        Headers expires = new Headers(Map.of("Expires", List.of("Thu, 01 Jan 1970 00:20:00 GMT")), now);
        assertEquals(1_200_000L, expires.getExpires());
        Headers noStore = new Headers(Map.of("Cache-Control", List.of("no-store")), now);
        // A no-store response and a 404 both give no cache entry; only the 200 with max-age gets
        // one.
        assertNull(CustomCacheManager.createCacheFile("http://a.example/", 200, noStore, "text/html", 0, false));
        assertNull(CustomCacheManager.createCacheFile("http://a.example/", 404, maxAge, "text/html", 0, false));
        CustomCacheManager.CacheResult entry = CustomCacheManager.createCacheFile("http://a.example/", 200, maxAge,
                "text/html", 0, false);
        CustomCacheManager.saveCacheFile("http://a.example/", 0, entry);
        assertNull("expired at once, as its date lies in the past", CustomCacheManager.getCacheFile("http://a.example/", 0));
    }
}
