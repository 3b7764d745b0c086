/*
 * Lists stored bookmarks and acts on a tapped row according to the launching intent. With
 * ACTION_CREATE_SHORTCUT it returns a home-screen shortcut intent for the row and finishes. With
 * ACTION_INSERT it first opens EditBookmarkActivity to add the url passed in, then opens tapped
 * rows in MainController. The activity owns mCursor: updateListAdapter replaces it and onDestroy
 * closes it.
 */
package com.mellario.browser.maopaobrw1942.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.main.SystemManager;

public class BookmarkShortcutActivity extends Activity implements AdapterView.OnItemClickListener{
	private Cursor mCursor = null;
	
	private ListView mListView = null;
	private BookmarksListAdapter mListAdapter;
	private boolean mCreateShortcut = false;
	private boolean mInsertBookmark = false;
	private RelativeLayout mBottomLayout;
	/**
	 * Request code for EditBookmarkActivity; a RESULT_OK reply reloads the list so the new
	 * bookmark shows.
	 */
	private static final int ACTIVITY_ADD_BOOKMARK = 0;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case ACTIVITY_ADD_BOOKMARK:
			if (resultCode == Activity.RESULT_OK) {
				updateListAdapter();
			}
			break;
		
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bookmarks_list_activity);

		SystemManager.createInstance(this);
		SystemManager.getInstance().initStep0();
		SystemManager.getInstance().initStep1();

		Intent intent = getIntent();
		if (intent != null) {		
			// An intent has a single action, so at most one of the two mode flags is set.
			if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
				mCreateShortcut = true;
			}
			if (Intent.ACTION_INSERT.equals(intent.getAction())) {
				mInsertBookmark = true;
			}
			mBottomLayout = (RelativeLayout)this.findViewById(R.id.bktoolbar);
			if (mCreateShortcut) {
				setTitle(R.string.Main_MenuShowBookmarks);
				mBottomLayout.setVisibility(View.GONE);
			}		
			if (mInsertBookmark) {
				
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String textName = bundle.getString("title");
					String url = bundle.getString("url");
					// A missing or empty url skips the editor; the title extra is added only when
					// it is non-empty.
					if (url != null && !url.equals("")) {
						Intent newIntent = new Intent(this, EditBookmarkActivity.class);
						newIntent.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
						if (textName != null && !textName.equals("")) {
							newIntent.putExtra("EXTRA_ID_BOOKMARK_TITLE", textName);
						}
						newIntent.putExtra("EXTRA_ID_BOOKMARK_URL", url);
						startActivityForResult(newIntent, ACTIVITY_ADD_BOOKMARK);
					}
					// The toolbar is hidden whenever extras exist, even if no editor was opened.
					mBottomLayout.setVisibility(View.GONE);
				}
			}
		}		
		View emptyView = findViewById(R.id.BookmarksListActivity_EmptyTextView);
		
		mListView = (ListView) findViewById(R.id.BookmarksListActivity_List);
		mListView.setDivider(null);//delete the line of ListView.
		mListView.setEmptyView(emptyView);
		mListView.setOnItemClickListener(this);
		updateListAdapter();
	}
	
	@Override
	public void onDestroy() {
		if( mCursor != null ) {
			mCursor.close();
			mCursor = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Closes the old cursor before querying again; "title" and "url" map in order onto the two row
	 * views.
	 */
	private void updateListAdapter() {
		if (mCursor != null) {
			mCursor.close(); 
			mCursor = null;
		}
		mCursor = BookmarkManager.getStockBookmarksSync(2);// 2: sorting mode
		
		String[] from = { "title", "url" };
		mListAdapter = new BookmarksListAdapter(this, R.layout.bookmark_row, mCursor, from,
				new int[] { R.id.BookmarkRow_Title, R.id.BookmarkRow_Url });
		mListView.setAdapter(mListAdapter);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// When neither flag is set, a tap does nothing.
		if (mCreateShortcut) {
			Intent intent = createShortcutIntent(position);
            // finish runs either way, but a result is set only when the activity has no parent.
            setResultToParent(Activity.RESULT_OK, intent);
            finish();
		}
		if (mInsertBookmark) {//open the url in the browser.
			String url = getUrl(position);
			
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			newIntent.setClassName("com.mellario.browser.maopaobrw1942", "com.mellario.browser.maopaobrw1942.main.MainController");
			Uri uri = Uri.parse(url);
			newIntent.setData(uri);
			startActivity(newIntent);
		}		
	}
	
	private void setResultToParent(int resultCode, Intent intent) {
		Activity parent = getParent();
	    if (parent == null) {
	        setResult(resultCode, intent);
	    }
	}
	
	/**
	 * Returns "" when there is no cursor or the position is out of range.
	 */
	private String getUrl(int position) {
		String webPageAddress = "";
		if (mCursor != null && mCursor.moveToPosition(position)) {
			webPageAddress = mCursor.getString(mCursor
					.getColumnIndex("url"));
		}
		return webPageAddress;
	}
	
	private String getBookmarkTitle(int position){
		String title = "";
		if (mCursor != null && mCursor.moveToPosition(position)) {
			title = mCursor.getString(mCursor.getColumnIndex("title"));
		 }
		return title;
	}
	/**
     * Create a shortcut Intent based on position in the ListView
     */
    private Intent createShortcutIntent(int position) {
        String webPageAddress = getUrl(position);
        String title = getBookmarkTitle(position);
        // Change the Bookmark URL to a VIEW intent
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webPageAddress));
        // Application id: (bookmarkUrl.hashCode() << 32 | shortcutIntent.hashCode())
        shortcutIntent.putExtra("com.android.browser.application_id",
                Long.toString((long) webPageAddress.hashCode() << 32 | (shortcutIntent.hashCode() & 0xffffffffL)));
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        Intent.ShortcutIconResource resource =
                Intent.ShortcutIconResource.fromContext(this, R.drawable.addto_screen_icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, resource);
        // Tells the launcher not to add a second shortcut of the same one.
        intent.putExtra("duplicate", false);
        return intent;
    }
}
