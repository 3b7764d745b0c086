/*
 * Shows the stock bookmarks in a list and hands the one picked back to the caller in one of two
 * ways: as an activity result, or as a Message to a Handler passed in the launching intent.
 * onCreate reads the optional handler and its two message codes from the intent, sets up the
 * toolbar and list, then calls updateListAdapter. That method closes any earlier cursor, runs a
 * fresh query and rebinds the adapter with a row animation. Item clicks and the open-in-tab menu
 * action share one pattern: with no handler they set a result on the parent activity if there is
 * one, otherwise on this one, and finish; with a handler they send a Message and stay open.
 * Confirmed deletes and successful edits both refresh the list through updateListAdapter, and
 * mCursor stays open until onDestroy closes it.
 */
package com.mellario.browser.maopaobrw1942.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.main.MainController;
import com.mellario.browser.maopaobrw1942.main.SystemManager;
import com.mellario.browser.maopaobrw1942.statistics.StatisticsManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;

public class BookmarksListActivity extends Activity implements
    View.OnClickListener, AdapterView.OnItemClickListener {

    private RelativeLayout mLayout;

    private ImageView btback;

    private ImageView bthome;

    private ListView mListView;

    private BookmarksListAdapter mListAdapter;

    /**
     * The adapter reads its rows from this cursor, so it must stay open while the list shows them.
     * Only updateListAdapter replaces it, and it closes the old one first.
     */
    private Cursor mCursor;

    /**
     * Request codes that onActivityResult matches; the edit code is the one passed when
     * EditBookmarkActivity is started.
     */
    private static final int ACTIVITY_ADD_BOOKMARK = 0;

    private static final int ACTIVITY_EDIT_BOOKMARK = 1;

    /**
     * When non-null, every selection goes to this Handler as a Message instead of ending the
     * activity with a result, and the home button is hidden.
     */
    private Handler mFavHandler = null;

    /**
     * Message.what for a plain item click; onCreate overwrites it from the intent, where the
     * default is 1.
     */
    private int handlerItemSelected = 0;

    /**
     * Message.what for the open-in-tab menu action; the intent default in onCreate is 2.
     */
    private int handlerOpenItem = 1;
    
    /**
     * Zero keeps the layout's own toolbar drawables, and any other id switches them to the skin
     * versions.
     */
    private int mSkinId = 0;

    /**
     * Context menu ids; onCreateContextMenu adds only the open, edit and delete items.
     */
    private static final int MENU_OPEN_IN_TAB = 11;

    private static final int MENU_COPY_URL = 12;

    private static final int MENU_SHARE = 13;

    private static final int MENU_EDIT_BOOKMARK = 14;

    private static final int MENU_DELETE_BOOKMARK = 15;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bookmarks_list_activity);

        // The instance is created with this activity, then the two init steps run in this order
        // before any view or config is read.
        SystemManager.createInstance(this);
        SystemManager.getInstance().initStep0();
        SystemManager.getInstance().initStep1();

        // The handler arrives through getSerializableExtra; when the extra is absent this stays
        // null and every click takes the activity-result path.
        mFavHandler = (Handler) getIntent().getSerializableExtra(
            "com.mellario.browser.maopaobrw1942.SiteItemHandler");
        handlerItemSelected = getIntent().getIntExtra(
            "com.mellario.browser.maopaobrw1942.OnItemSelected", 1);
        handlerOpenItem = getIntent().getIntExtra(
            "com.mellario.browser.maopaobrw1942.OpenItem", 2);

        // View shown while the list has no bookmarks.
        View emptyView = findViewById(R.id.BookmarksListActivity_EmptyTextView);
        mListView = (ListView) this.findViewById(R.id.BookmarksListActivity_List);
        mListView.setDivider(null);
        // ListView swaps in the empty view by itself whenever the adapter has no rows.
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(this);
        // With this, a long press calls onCreateContextMenu and fills item.getMenuInfo with
        // AdapterContextMenuInfo, which holds the row id.
        registerForContextMenu(mListView);

        mLayout = (RelativeLayout) this.findViewById(R.id.bktoolbar);
        btback = (ImageView) this.findViewById(R.id.book_back);
        btback.setOnClickListener(this);
        bthome = (ImageView) this.findViewById(R.id.book_home);
        // The home button is hidden when bookmarks are picked for a handler.
        if(mFavHandler != null){
            bthome.setVisibility(View.GONE);
        }
        bthome.setOnClickListener(this);
        mSkinId = ConfigManager.getSkinCurrentId(0);
        // A non-zero skin id swaps the toolbar background and both button images for the skin
        // drawables.
        if(mSkinId!=0){
            mLayout.setBackgroundResource(R.drawable.skin_tool_bg);
            btback.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
            bthome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
        }
        updateListAdapter();

    }

    public void onClick(View v) {
        // Home asks the caller to open the start page in a new tab. When this activity runs inside
        // a parent, the result is set on the parent, since that is the activity whose result
        // reaches the caller.
        if (v == bthome) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_ID_NEW_TAB", true);
            intent.putExtra("EXTRA_ID_URL", "about:start");
            if (getParent() != null) {
                getParent().setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_OK, intent);
            }
            finish();
        }
        if (v == btback) {
            this.finish();
        }

    }

    /**
     * The adapter row id is used as the bookmark id. If the lookup returns null, the home page
     * from config is sent, with about:start as the fallback argument, and the statistic is
     * recorded only when a bookmark was found. On the handler path a null bookmark sends nothing,
     * and the activity does not finish.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        BookmarkItem bookmarkItem = BookmarkManager.getStockBookmarkByIdSync(id);
        if (mFavHandler == null) {
            // 回到加载页面
            Intent intent = new Intent();
            intent.putExtra("EXTRA_ID_NEW_TAB", false);
            if (bookmarkItem == null) {
                intent.putExtra("EXTRA_ID_URL", ConfigManager
                    .getGeneralHomePage("about:start"));
            } else {
                intent.putExtra("EXTRA_ID_URL", bookmarkItem.getUrl());
                StatisticsManager.getInstance().addStatistic(9,
                    1, null, 1);
            }
            if (this.getParent() == null) {
                setResult(RESULT_OK, intent);
            } else {
                this.getParent().setResult(RESULT_OK, intent);
            }
            this.finish();
        } else {
            if (bookmarkItem != null) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_ID_URL", bookmarkItem.getUrl());
                bundle.putString("EXTRA_ID_TITLE", bookmarkItem.getTitle());
                bundle.putString("EXTRA_URL_FROM", "BOOKMARK");
                message.setData(bundle);
                message.what = handlerItemSelected;
                mFavHandler.sendMessage(message);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The cursor is closed here, and not only in updateListAdapter, so the last one queried is
        // also released.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        super.onDestroy();
    }

    private void updateListAdapter() {
        // The old cursor is closed before the new query so that a refresh, such as one after a
        // delete, does not leave it open.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        mCursor = BookmarkManager.getStockBookmarksSync(2);
        // The two arrays pair by index: the title column fills BookmarkRow_Title and the url
        // column fills BookmarkRow_Url.
        String[] from = new String[] {
            "title", "url",

        };
        int[] to = new int[] {
            R.id.BookmarkRow_Title, R.id.BookmarkRow_Url,

        };
        mListAdapter = new BookmarksListAdapter(this, R.layout.bookmark_row, mCursor, from, to);

        mListView.setAdapter(mListAdapter);
        // The layout animation is set again on each refresh, so rows animate in after an edit or
        // delete as well.
        setAnimation();

    }

    /**
     * Each row fades from fully clear to fully opaque while it slides down from one row height
     * above its place, both over 100 ms. A delay of 0.5 is half the duration, so row 0 starts at 0
     * ms, row 1 at 50 ms and row 3 at 150 ms.
     */
    private void setAnimation() {
        AnimationSet set = new AnimationSet(true); // 为true时表示集合内的动画共用同一个插值器
        Animation animation = new AlphaAnimation(0.0f, 1.0f); // 动画的透明度,由0至1
        animation.setDuration(100); // 动画的时间long型
        set.addAnimation(animation); // 加入到动画集合里面
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,// X轴的开始位置
            Animation.RELATIVE_TO_SELF, 0.0f, // X轴的结束位置
            Animation.RELATIVE_TO_SELF, -1.0f, // Y轴的开始位置
            Animation.RELATIVE_TO_SELF, 0.0f); // Y轴的结束位置
        animation.setDuration(100);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        mListView.setLayoutAnimation(controller);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        BookmarkItem bookmarkItem;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long id = info.id;
        // A row id of -1 would mean no real row, so no lookup is done then. The three menu items
        // below are added with the same order value, 0, so they appear in the order added.
        if (id != -1) {
            bookmarkItem = BookmarkManager.getStockBookmarkByIdSync(id);
        }

        menu.add(Menu.NONE, MENU_OPEN_IN_TAB, 0, R.string.BookmarksListActivity_MenuOpenInTab);
        menu.add(Menu.NONE, MENU_EDIT_BOOKMARK, 0, R.string.BookmarksListActivity_MenuEditBookmark);
        menu.add(Menu.NONE, MENU_DELETE_BOOKMARK, 0,
            R.string.BookmarksListActivity_MenuDeleteBookmark);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
            .getMenuInfo();
        // The bookmark is looked up again from the row id in the menu info, because the lookup in
        // onCreateContextMenu is not kept.
        BookmarkItem bookmarkItem = BookmarkManager.getStockBookmarkByIdSync(info.id);
        switch (item.getItemId()) {
        case MENU_OPEN_IN_TAB:
            // This mirrors onItemClick, but it sends handlerOpenItem instead of
            // handlerItemSelected to the handler.
            if(mFavHandler==null){
                //回到加载页面
                Intent intent = new Intent();
                // Unlike a plain click, this asks for a new tab. The result code RESULT_NEW_TAB
                // lets the caller tell it apart from RESULT_OK.
                intent.putExtra("EXTRA_ID_NEW_TAB", true);
                if (bookmarkItem == null) {
                    intent.putExtra("EXTRA_ID_URL", 
                        ConfigManager.getGeneralHomePage("about:start"));
                } else {
                    intent.putExtra("EXTRA_ID_URL", bookmarkItem.getUrl());
                    StatisticsManager.getInstance().addStatistic(9, 1, 
                        null, 1);
                }
                if (this.getParent() == null) {
                    setResult(MainController.RESULT_NEW_TAB, intent);
                } else {
                    this.getParent().setResult(MainController.RESULT_NEW_TAB, intent);
                }
                this.finish();
            } else {
                if (bookmarkItem != null) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_ID_URL", bookmarkItem.getUrl());
                    bundle.putString("EXTRA_ID_TITLE", bookmarkItem.getTitle());
                    bundle.putString("EXTRA_URL_FROM", "BOOKMARK");
                    message.setData(bundle);
                    message.what = handlerOpenItem;
                    mFavHandler.sendMessage(message);
                }
            }
            break;
        case MENU_COPY_URL:
            break;
        case MENU_SHARE:
            // Sharing needs a bookmark; a null lookup does nothing and still counts as handled.
            if (bookmarkItem != null) {
                ApplicationUtils
                    .sharePage(this, bookmarkItem.getTitle(), bookmarkItem.getUrl());
            }
            break;
        case MENU_EDIT_BOOKMARK:
            if (bookmarkItem != null) {
                // Id, title and url are passed so the editor opens filled in, and false in
                // BOOKMARK_EDIT_OR_ADD marks this as an edit. The outcome returns through
                // onActivityResult under ACTIVITY_EDIT_BOOKMARK.
                Intent intent = new Intent(this, EditBookmarkActivity.class);
                // Pass over the bookmarks id:
                intent.putExtra("EXTRA_ID_BOOKMARK_ID", info.id);
                intent.putExtra("EXTRA_ID_BOOKMARK_TITLE", bookmarkItem.getTitle());
                intent.putExtra("EXTRA_ID_BOOKMARK_URL", bookmarkItem.getUrl());
                intent.putExtra("BOOKMARK_EDIT_OR_ADD", false);
                startActivityForResult(intent, ACTIVITY_EDIT_BOOKMARK);
            }
            break;
        case MENU_DELETE_BOOKMARK:
            String strTitle = getResources().getString(R.string.bookmarklistactivity_delete_title);
            String strMessage = getResources()
                .getString(R.string.bookmarklistactivity_delete_message);
            // Nothing is deleted until the user confirms. The listener captures the final info,
            // deletes by its id, then requeries so the row disappears; null is passed as the
            // second listener.
            View.OnClickListener yesListener = new View.OnClickListener() {
                public void onClick(View v) {
                    BookmarkManager.deleteStockBookmarkSync(info.id);
                    updateListAdapter();
                }

            };
            ApplicationUtils.showDialogs(this, strTitle, strMessage, yesListener, null);
            break;
        default:
            // Ids not handled above go to the Activity default, and its return value is the
            // result.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This method is called if:
        // - User added a new Bookmark
        // - User changed an existing Bookmark
        // Whenever this occur, we need to refresh the BookmarksList.
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK triggers a requery; a cancelled edit, another result code or an unknown
        // request code leaves the current cursor and adapter in place.
        switch (requestCode) {
        case ACTIVITY_ADD_BOOKMARK:
            if (resultCode == RESULT_OK) {
                updateListAdapter();
            }
            break;

        case ACTIVITY_EDIT_BOOKMARK:
            if (resultCode == RESULT_OK) {
                updateListAdapter();
            }
            break;

        default:
            break;
        }

    }

}
