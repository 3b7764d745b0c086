package com.mellario.browser.maopaobrw1942;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.bookmark.BookmarkManager;
import com.mellario.browser.maopaobrw1942.bookmark.BookmarkShortcutActivity;
import com.mellario.browser.maopaobrw1942.bookmark.BookmarksHistoryActivity;
import com.mellario.browser.maopaobrw1942.bookmark.BookmarksListActivity;
import com.mellario.browser.maopaobrw1942.bookmark.BookmarksProvider;
import com.mellario.browser.maopaobrw1942.bookmark.BookmarksProviderWrapper;
import com.mellario.browser.maopaobrw1942.bookmark.EditBookmarkActivity;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.history.HistoryListActivity;
import com.mellario.browser.maopaobrw1942.history.HistoryManager;
import com.mellario.browser.maopaobrw1942.input.InputActivity;
import com.mellario.browser.maopaobrw1942.input.InputContentProviderProxy;
import com.mellario.browser.maopaobrw1942.main.SystemManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class, RealTabHost.RealTabActivity.class,
        RealTabHost.EmbeddedActivities.class})
public class StorageScreensTest extends BrowserTestSupport {

    private Application app;
    private ContentResolver cr;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        SystemManager.createInstance(app).initStep0();
        BookmarkManager.createInstance(app);
    }

    private static RoboMenuItem item(int id, final ContextMenu.ContextMenuInfo info) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private List<String> bookmarkTitles() {
        List<String> titles = new ArrayList<String>();
        Cursor c = BookmarksProviderWrapper.getStockBookmarks(cr, 2);
        while (c.moveToNext()) {
            titles.add(c.getString(1));
        }
        c.close();
        return titles;
    }

    private long bookmarkId(String title) {
        Cursor c = cr.query(BookmarksProvider.CONTENT_URI, new String[] {"_id"}, "title = ?", new String[] {title}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void bookmarksListOpensEditsAndDeletesBookmarks() {
        BookmarksProviderWrapper.setAsBookmark(cr, -1, "Debian", "http://www.debian.org/", true);
        BookmarksProviderWrapper.setAsBookmark(cr, -1, "GNU", "http://www.gnu.org/", true);
        BookmarksListActivity list = Robolectric.buildActivity(BookmarksListActivity.class).setup().get();
        ListView view = list.findViewById(R.id.BookmarksListActivity_List);
        assertEquals(2, view.getAdapter().getCount());

        shadowOf(view).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("http://www.debian.org/", shadowOf(list).getResultIntent().getStringExtra("EXTRA_ID_URL"));
        assertTrue(list.isFinishing());

        list = Robolectric.buildActivity(BookmarksListActivity.class).setup().get();
        long gnu = bookmarkId("GNU");
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, gnu);
        list.onContextItemSelected(item(11, info));
        assertEquals(5, shadowOf(list).getResultCode());
        assertEquals("http://www.gnu.org/", shadowOf(list).getResultIntent().getStringExtra("EXTRA_ID_URL"));

        list = Robolectric.buildActivity(BookmarksListActivity.class).setup().get();
        list.onContextItemSelected(item(14, info));
        Intent edit = shadowOf(list).getNextStartedActivity();
        EditBookmarkActivity editor = Robolectric.buildActivity(EditBookmarkActivity.class, edit).setup().get();
        assertEquals("http://www.gnu.org/", text(editor, R.id.EditBookmarkActivity_UrlValue));
        ((EditText) editor.findViewById(R.id.EditBookmarkActivity_TitleValue)).setText("GNU Project");
        editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
        shadowOf(list).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        view = list.findViewById(R.id.BookmarksListActivity_List);
        assertEquals("GNU Project", ((Cursor) view.getAdapter().getItem(0)).getString(1));

        list.onContextItemSelected(item(15, info));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Debian"), bookmarkTitles());
        assertEquals(1, ((ListView) list.findViewById(R.id.BookmarksListActivity_List)).getAdapter().getCount());

        list.findViewById(R.id.book_home).performClick();
        assertEquals("about:start", shadowOf(list).getResultIntent().getStringExtra("EXTRA_ID_URL"));
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("EXTRA_ID_NEW_TAB", false));
    }

    static class PickHandler extends Handler implements Serializable {
        final List<Message> messages = new ArrayList<Message>();

        PickHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    }

    @Test
    public void bookmarksListWithAHandlerSendsMessagesAndStaysOpen() {
        BookmarksProviderWrapper.setAsBookmark(cr, -1, "Debian", "http://www.debian.org/", true);
        PickHandler handler = new PickHandler();
        Intent intent = new Intent().putExtra("com.mellario.browser.maopaobrw1942.SiteItemHandler", handler);
        BookmarksListActivity list = Robolectric.buildActivity(BookmarksListActivity.class, intent).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.book_home).getVisibility());
        shadowOf((ListView) list.findViewById(R.id.BookmarksListActivity_List)).performItemClick(0);
        list.onContextItemSelected(item(11, new AdapterView.AdapterContextMenuInfo(null, 0, bookmarkId("Debian"))));
        idle();
        assertEquals(2, handler.messages.size());
        assertEquals(1, handler.messages.get(0).what);
        assertEquals(2, handler.messages.get(1).what);
        assertEquals("http://www.debian.org/", handler.messages.get(1).getData().getString("EXTRA_ID_URL"));
        assertFalse(list.isFinishing());
    }

    private void visit(String title, String url, long daysAgo) {
        BookmarksProviderWrapper.updateHistory(cr, title, url, url);
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000);
        cr.update(BookmarksProvider.CONTENT_URI, values, "url = ?", new String[] {url});
    }

    @Test
    public void historyShowsDateGroupsStarsAndItsMenu() {
        visit("Old page", "http://old.example/", 3);
        visit("Debian", "http://www.debian.org/", 0);
        visit("GNU", "http://www.gnu.org/", 0);
        HistoryListActivity history = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        ExpandableListView list = history.findViewById(android.R.id.list);
        assertEquals(2, history.getExpandableListAdapter().getGroupCount());
        assertEquals("Today", history.getExpandableListAdapter().getGroup(0));
        assertEquals("Last 7 days", history.getExpandableListAdapter().getGroup(1));
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        list.performItemClick(null, 3, 0);

        star(list).setChecked(true);
        assertEquals(history.getString(R.string.HistoryListActivity_BookmarkAdded), ShadowToast.getTextOfLatestToast());
        assertEquals(1, bookmarkTitles().size());
        assertTrue(list.isGroupExpanded(1));
        star(list).setChecked(false);
        assertEquals(history.getString(R.string.HistoryListActivity_BookmarkRemoved), ShadowToast.getTextOfLatestToast());
        assertTrue(bookmarkTitles().isEmpty());
        list.performItemClick(null, 0, 0);
        history.refresh();
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));

        long packed = ExpandableListView.getPackedPositionForChild(0, 1);
        ExpandableListView.ExpandableListContextMenuInfo info =
                new ExpandableListView.ExpandableListContextMenuInfo(null, packed, 0);
        history.onContextItemSelected(item(Activity.RESULT_FIRST_USER + 11, info));
        assertEquals("http://www.debian.org/",
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                        .getItemAt(0).getText().toString());
        history.onContextItemSelected(item(Activity.RESULT_FIRST_USER + 13, info));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, history.getExpandableListAdapter().getChildrenCount(0)
                + history.getExpandableListAdapter().getChildrenCount(1));
        history.onContextItemSelected(item(Activity.RESULT_FIRST_USER + 10,
                new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(1, 0), 0)));
        assertEquals(5, shadowOf(history).getResultCode());
        assertEquals("http://old.example/", shadowOf(history).getResultIntent().getStringExtra("EXTRA_ID_URL"));
    }

    /** The star of the first entry of the first group. */
    private static CheckBox star(ExpandableListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(1).findViewById(R.id.HistoryRow_Bookmark);
    }

    @Test
    public void clearingHistoryEmptiesTheListAndDisablesDelete() throws Exception {
        visit("Debian", "http://www.debian.org/", 0);
        HistoryListActivity history = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        history.onChildClick(null, null, 0, 0, 0);
        assertEquals("http://www.debian.org/", shadowOf(history).getResultIntent().getStringExtra("EXTRA_ID_URL"));

        history = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        View delete = history.findViewById(R.id.his_delete);
        assertTrue(delete.isClickable());
        delete.performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        final HistoryListActivity screen = history;
        waitFor(() -> screen.getExpandableListAdapter().getGroupCount() == 0);
        assertFalse(progress.isShowing());
        assertFalse(delete.isClickable());
    }

    @Test
    public void bookmarksAndHistoryTabsColourTheCurrentLabelAndShowEachOthersChanges() {
        visit("Debian", "http://www.debian.org/", 0);
        BookmarksHistoryActivity screen = Robolectric.buildActivity(BookmarksHistoryActivity.class).setup().get();
        ViewGroup tabs = screen.getTabHost().getTabWidget();
        assertEquals(2, tabs.getChildCount());
        TextView bookmarks = tabs.getChildAt(0).findViewById(R.id.tab_labelrrrrr);
        TextView history = tabs.getChildAt(1).findViewById(R.id.tab_labelrrrrr);
        assertEquals(screen.getString(R.string.Main_MenuShowBookmarks), bookmarks.getText().toString());
        int active = screen.getResources().getColor(R.color.input_text_color);
        int gray = screen.getResources().getColor(R.color.default_gray);
        assertEquals(active, bookmarks.getCurrentTextColor());
        assertEquals(gray, history.getCurrentTextColor());
        screen.getTabHost().setCurrentTab(1);
        assertEquals(gray, bookmarks.getCurrentTextColor());
        assertEquals(active, history.getCurrentTextColor());
        assertEquals(screen.getString(R.string.HistoryListActivity_Title), screen.getTitle().toString());

        star((ExpandableListView) screen.getTabHost().getCurrentView().findViewById(android.R.id.list)).setChecked(true);
        screen.getTabHost().setCurrentTab(0);
        idle();
        ListView list = screen.getTabHost().getCurrentView().findViewById(R.id.BookmarksListActivity_List);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void shortcutPickerReturnsAShortcutForTheTappedBookmark() {
        BookmarksProviderWrapper.setAsBookmark(cr, -1, "Debian", "http://www.debian.org/", true);
        BookmarkShortcutActivity picker = Robolectric.buildActivity(BookmarkShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        shadowOf((ListView) picker.findViewById(R.id.BookmarksListActivity_List)).performItemClick(0);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Debian", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent opens = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("http://www.debian.org/", opens.getDataString());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void insertingABookmarkOpensTheEditorAndShowsTheNewBookmark() {
        Intent insert = new Intent(Intent.ACTION_INSERT).putExtra("title", "GNU").putExtra("url", "http://www.gnu.org/");
        BookmarkShortcutActivity picker = Robolectric.buildActivity(BookmarkShortcutActivity.class, insert).setup().get();
        Intent edit = shadowOf(picker).getNextStartedActivity();
        EditBookmarkActivity editor = Robolectric.buildActivity(EditBookmarkActivity.class, edit).setup().get();
        assertEquals("GNU", text(editor, R.id.EditBookmarkActivity_TitleValue));
        editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
        shadowOf(picker).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        ListView list = picker.findViewById(R.id.BookmarksListActivity_List);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("http://www.gnu.org/", ((Cursor) list.getAdapter().getItem(0)).getString(2));
    }

    @Test
    public void editorWithABlankTitleShowsTheToastAndSavesNothing() {
        Intent add = new Intent().putExtra("EXTRA_ID_BOOKMARK_ID", -1L).putExtra("EXTRA_ID_BOOKMARK_URL", "http://a.example/");
        EditBookmarkActivity editor = Robolectric.buildActivity(EditBookmarkActivity.class, add).setup().get();
        editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
        assertEquals(editor.getString(R.string.custom_nav_add_text_title_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(bookmarkTitles().isEmpty());
    }

    @Test
    public void addingABookmarkTwiceReportsThatItExistsAndAVisitedPageKeepsOneRow() throws Exception {
        SystemManager.getInstance().initStep1();
        visit("Debian home", "http://www.debian.org/", 0);
        BookmarkManager.addBookmarkAsync("Debian", "http://www.debian.org/");
        waitFor(() -> app.getString(R.string.bookmark_add_success).equals(ShadowToast.getTextOfLatestToast()));
        BookmarkManager.addBookmarkAsync("Debian", "http://www.debian.org/");
        waitFor(() -> app.getString(R.string.bookmark_add_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Debian"), bookmarkTitles());
        Cursor rows = cr.query(BookmarksProvider.CONTENT_URI, null, "url = ?", new String[] {"http://www.debian.org/"}, null);
        assertEquals(1, rows.getCount());
        rows.close();

        visit("GNU", "http://www.gnu.org/", 0);
        BookmarkManager.clearBookmarkAndOrHistoryAsync(false, true);
        waitFor(() -> bookmarkTitles().isEmpty());
        assertEquals(2, historyCount());
    }

    private int historyCount() {
        Cursor c = BookmarksProviderWrapper.getStockHistory(cr);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void historyManagerRecordsVisitsWithinTheSizeAndTheTypedAddressOnce() throws Exception {
        HistoryManager.destroy();
        ConfigManager.putString("BrowserHistorySize", "2");
        InputActivity.fromInputActivity = true;
        HistoryManager.update("One", "http://one.example/", null);
        HistoryManager.update("Two", "http://two.example/", null);
        HistoryManager.update("Three", "http://three.example/", null);
        waitFor(() -> historyCount() == 2);
        Thread.sleep(200);
        assertEquals(2, historyCount());
        assertTrue(InputContentProviderProxy.judgeSameInputUrl(cr, "http://one.example/"));
        assertFalse(InputContentProviderProxy.judgeSameInputUrl(cr, "http://two.example/"));

        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean("BrowserEnableNoTrace", true).commit();
        HistoryManager.update("Four", "http://four.example/", null);
        final boolean[] cleared = {false};
        HistoryManager.clearHistory(() -> cleared[0] = true);
        waitFor(() -> cleared[0]);
        assertEquals(0, historyCount());
    }

    private List<String> suggestions(InputActivity input) {
        ListView list = input.findViewById(R.id.inputlist);
        List<String> urls = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            urls.add(((TextView) row.findViewById(R.id.BookmarkRow_Url)).getText().toString());
        }
        return urls;
    }

    @Test
    public void inputSuggestsForTypedTextAndShowsHotWords() {
        server.stop();
        InputContentProviderProxy.addHotWOrReUrl(cr, "Weather", "http://www.weather.gov/", 3);
        InputContentProviderProxy.addHotWOrReUrl(cr, "Debian", "http://www.debian.org/", 2);
        InputContentProviderProxy.addUrl(cr, "Wiki", "http://wiki.example/");
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        EditText box = input.findViewById(R.id.input_edittext);
        box.setText("wiki");
        assertEquals(List.of("http://wiki.example/", "http://www.wikipedia.org", "wiki.com", "wiki.cn", "wiki.net",
                "http://www.debian.org/"), suggestions(input));
        box.setText("debian.com.");
        assertTrue(suggestions(input).contains("debian.com.cn"));

        ListView list = input.findViewById(R.id.inputlist);
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertEquals("debian.com.cn", box.getText().toString());

        ViewGroup head = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("Weather", ((TextView) head.getChildAt(0)).getText().toString());
        head.getChildAt(0).performClick();
        assertEquals("http://www.weather.gov/", shadowOf(input).getResultIntent().getStringExtra("EXTRA_ID_URL"));
        assertTrue(input.isFinishing());
    }

    @Test
    public void inputReturnsTheTypedTextTrimsItsHistoryAndAnEmptyBoxJustCloses() {
        server.stop();
        for (int i = 0; i < 50; i++) {
            InputContentProviderProxy.addHotWOrReUrl(cr, "Hot " + i, "http://hot" + i + ".example/", 3);
        }
        for (int i = 0; i < 120; i++) {
            InputContentProviderProxy.addUrl(cr, "Typed " + i, "http://typed" + i + ".example/");
        }
        InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
        EditText box = input.findViewById(R.id.input_edittext);
        box.setText("example.com");
        input.onEditorAction(box, 0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("example.com", shadowOf(input).getResultIntent().getStringExtra("EXTRA_ID_URL"));
        assertTrue(InputActivity.fromInputActivity);
        Cursor kept = InputContentProviderProxy.getStockInput(cr);
        assertEquals(100, kept.getCount());
        kept.moveToFirst();
        assertEquals("Typed 20", kept.getString(kept.getColumnIndex("tittle")));
        kept.close();
        Cursor hot = cr.query(InputContentProviderProxy.CONTENT_URI, null, "data = 3", null, null);
        assertEquals(50, hot.getCount());
        hot.close();

        InputActivity empty = Robolectric.buildActivity(InputActivity.class).setup().get();
        empty.findViewById(R.id.input_imagebutton).performClick();
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getResultIntent());
    }
}
