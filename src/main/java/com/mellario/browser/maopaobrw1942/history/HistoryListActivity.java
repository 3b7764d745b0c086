/*
 * Shows the browsing history in an expandable list of date bins and lets the user open, copy or
 * delete an entry, toggle a bookmark and clear all history. It runs in one of two modes, chosen by
 * whether the launching intent carries a Handler extra. Without one, a chosen URL goes back to the
 * caller as an activity result and the activity finishes. With one, choices are posted as Messages
 * to that Handler and the delete and home buttons are hidden. updateListAdapter rebuilds the list
 * from a fresh cursor after every change and keeps which groups were open. A full clear runs
 * through HistoryManager, with a progress dialog shown until onClearHistoryFinished is called
 * back.
 */
package com.mellario.browser.maopaobrw1942.history;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.bookmark.BookmarkManager;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.main.MainController;
import com.mellario.browser.maopaobrw1942.statistics.StatisticsManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;

public class HistoryListActivity extends ExpandableListActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, HistoryManager.ClearOperationCallback{
	
	/**
	 * Options-menu id, handled in onMenuItemSelected, which leads to the same confirmation as the
	 * delete button.
	 */
	private static final int MENU_CLEAR_HISTORY = Menu.FIRST;
	
	// Context Menu Items
	private static final int MENU_OPEN_IN_TAB = Menu.FIRST + 10;
	private static final int MENU_COPY_URL = Menu.FIRST + 11;
	private static final int MENU_SHARE = Menu.FIRST + 12;
	private static final int MENU_DELETE_FROM_HISTORY = Menu.FIRST + 13;
	
	private RelativeLayout mLayout = null;
	private ImageView mBackButton = null;
	private ImageView mDeleteButton = null;
    private ImageView mHomeButton = null;
    private int mSkinId = 0;
	/**
	 * When non-null, the activity is in handler mode: picks are sent here instead of being
	 * returned as a result.
	 */
	private Handler mFavHandler = null;
	
	/**
	 * Message.what codes for mFavHandler; onCreate replaces these initial values with intent
	 * extras, which default to 1 for a selected item and 2 for an open request.
	 */
	private int handlerItemSelected = 0;
    private int handlerOpenItem = 1;
      
    
	// Members
    private ExpandableListView mListView;
    private HistoryExpandableListAdapter mListAdapter;
    /**
     * Created in doClearHistory and dismissed in onClearHistoryFinished.
     */
    private ProgressDialog mClearHistoryDialog;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Inflate View
    	setContentView(R.layout.history_list_activity);
    	// Title
    	setTitle(R.string.HistoryListActivity_Title);
    	
    	mLayout = (RelativeLayout) findViewById(R.id.histool);
    	
		// A null result (extra absent) leaves the activity in result mode.
		mFavHandler = (Handler) this.getIntent().getSerializableExtra("com.mellario.browser.maopaobrw1942.SiteItemHandler");
		handlerItemSelected = this.getIntent().getIntExtra("com.mellario.browser.maopaobrw1942.OnItemSelected", 1);		
		handlerOpenItem = this.getIntent().getIntExtra("com.mellario.browser.maopaobrw1942.OpenItem", 2);
		
    	mListView = (ExpandableListView) findViewById(android.R.id.list);
    	mListView.setDivider(null);
    	
    	// The empty view replaces the list whenever the adapter has no rows.
    	mListView.setEmptyView(findViewById(R.id.HistoryListActivity_EmptyTextView));
    	// Needed so a long press on a row reaches onCreateContextMenu.
    	registerForContextMenu(mListView);
    	
    	mBackButton = (ImageView) findViewById(R.id.his_back);
    	mBackButton.setOnClickListener(this);
    	
    	mDeleteButton = (ImageView) findViewById(R.id.his_delete);
    	// In handler mode both buttons are hidden, but their listeners are still set.
    	if(mFavHandler != null){
    		mDeleteButton.setVisibility(View.GONE);
    	}
    	mDeleteButton.setOnClickListener(this);
    	mHomeButton = (ImageView) findViewById(R.id.his_home);
    	if(mFavHandler != null){
    		mHomeButton.setVisibility(View.GONE);
    	}
    	mHomeButton.setOnClickListener(this);
    	// A skin id of 0 keeps the default drawables; any other value swaps in the skin toolbar
    	// images, and the same test picks the disabled delete icon later.
    	mSkinId = ConfigManager.getSkinCurrentId(0); 
        if (mSkinId != 0) {
            mLayout.setBackgroundResource(R.drawable.skin_tool_bg); 
            mBackButton.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
            mHomeButton.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
            mDeleteButton.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
        }
        // true makes the first bin open instead of restoring a saved state.
        updateListAdapter(true);

	}
    
    // Implement the OnCheckedChangeListener
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Get the record id from the tag
		long recordId = (Long)buttonView.getTag();
		
		// Toggle the bookmark
		String showUrl =  BookmarkManager.toggleBookmarkSync(recordId, isChecked);
		// The statistic is recorded only when the toggle returns a non-empty URL.
		if (showUrl !=null && !showUrl.equals("")) 
		{
			StatisticsManager.getInstance().addStatistic(8, 0, showUrl, 1);
		}
		
		if (isChecked) {
            Toast.makeText(this, R.string.HistoryListActivity_BookmarkAdded, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.HistoryListActivity_BookmarkRemoved, Toast.LENGTH_SHORT).show();
        }
		
		// Update the adapter
		int pos = mListView.getFirstVisiblePosition();
		int offset = mListView.getChildAt(0).getTop();
		updateListAdapter(false);
		
		if (pos >= 0) {
			mListView.setSelectionFromTop(pos, offset);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mBackButton){
			finish();
		}
		if(v == mDeleteButton){
			clearHistory();
		}
		if(v==mHomeButton)
		{
            // Home opens the start page in a new tab with RESULT_OK; loadHistoryItem skips the
            // statistic for this URL.
            loadHistoryItem("about:start",true, RESULT_OK);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onResume(){
		// Rebuilding on every resume shows history changes made while the activity was away, with
		// the open bins kept.
		refresh();
		super.onResume();
	}
	
	public void refresh(){
		updateListAdapter(false);
	}
	
	// Helper method to update the adapter
	public void updateListAdapter(boolean firstCreate) {
		
  		// One entry per bin: 0 means open and any other value means closed. The default has five
  		// closed bins.
  		int[] groupState = new int[] {1,1,1,1,1};
  		
  		// The old adapter's state is taken before it is destroyed, so the new adapter can reopen
  		// the same bins.
  		if (mListAdapter != null) {
  			groupState = mListAdapter.getGroupState();
        	mListAdapter.destroy();
        	mListAdapter = null;
  		}

    	Cursor cursor = BookmarkManager.getStockHistorySync();  
    	// With no history rows, the delete button gets the disabled image and stops taking clicks.
    	if (cursor.getCount() <= 0) {
    		if (mSkinId != 0) {
    			mDeleteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));  
            } else {
            	mDeleteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
            }
    		mDeleteButton.setClickable(false);
    	}

    	// Adapter
    	mListAdapter = new HistoryExpandableListAdapter(this);
    	mListAdapter.setCheckedChangeListener(this);
    	mListAdapter.setData(cursor);
    	setListAdapter(mListAdapter);
    	
    	// Expand the first group on creation, otherwise restore the previous state, if the list has data only
    	if (mListAdapter.getGroupCount() > 0) {
    		if(firstCreate){
    			groupState[0] = 0;
    			mListView.expandGroup(0);
    		}else{
	    		// Each bin whose saved state is 0 is opened; for example, the state {1,0,1,1,1}
	    		// opens only group 1.
	    		for (int i = 0; i <= mListAdapter.getNumberOfBins() - 1; i++) {
	    			if (groupState[i] == 0) {
	    				mListView.expandGroup(i);
	    			}
	    		}
    		}
    	}
    	// Stored on the new adapter, so the next rebuild reads it back through getGroupState.
    	mListAdapter.setGroupState(groupState);
	}
    
    @Override
    protected void onDestroy() {
    	// The adapter is destroyed before the activity goes away.
    	if (mListAdapter != null) {
    		mListAdapter.destroy();
    	}
    	super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);

    	// The cast holds because mListView is the only view registered for context menus.
    	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
    	
        int itemType = ExpandableListView.getPackedPositionType (info.packedPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup (info.packedPosition);
    	int childPosition = ExpandableListView.getPackedPositionChild (info.packedPosition);

        // Group headers get no menu.
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
          return;
        }
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        	// Moves the adapter's cursor onto the pressed row before the menu items are added.
        	mListAdapter.moveCursorToChildPosition (groupPosition, childPosition);

        	menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.HistoryListActivity_MenuOpenInTab);
			menu.add(0, MENU_COPY_URL, 0, R.string.BookmarksHistoryActivity_MenuCopyLinkUrl);
			menu.add(0, MENU_DELETE_FROM_HISTORY, 0, R.string.HistoryListActivity_MenuDelete);
        }
        
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {

 		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

 		int itemType = ExpandableListView.getPackedPositionType (info.packedPosition);
 		
 		if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
	           return super.onContextItemSelected(item);
	    }
		if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// Retrieve the item that was clicked on
				int groupPosition = ExpandableListView.getPackedPositionGroup (info.packedPosition);
	          	
				int childPosition = ExpandableListView.getPackedPositionChild (info.packedPosition);
				
				// The entry is looked up again from the packed position, because the cursor may
				// have moved since the menu was built.
				HistoryItem historyItem = (HistoryItem) getExpandableListAdapter().getChild (groupPosition, childPosition);
			
				switch (item.getItemId()) {
					case MENU_OPEN_IN_TAB:{
						// RESULT_NEW_TAB marks "open in new tab". The home button passes RESULT_OK.
						loadHistoryItem(historyItem.getUrl(),true, MainController.RESULT_NEW_TAB);
						break;
					}	
					case MENU_COPY_URL:{
						ApplicationUtils.copyTextToClipboard(this,historyItem.getUrl(),getString(R.string.Commons_UrlCopyToastMessage));
						break;
					}	
					case MENU_SHARE:{
						ApplicationUtils.sharePage(this, historyItem.getTitle(), historyItem.getUrl());
						break;
					}	
						
					case MENU_DELETE_FROM_HISTORY:{
						// Load the alert dialog
						String deleteTitle = getResources().getString(R.string.historylistactivity_delete_title);
						String deleteMessage = getResources().getString(R.string.historylistactivity_delete_message);
						
						// Delete the entry
						ApplicationUtils.showDialogs(this, deleteTitle, 
													deleteMessage, 
													new DeleteHistoryListener(historyItem.getId()), null);
						break;
					}	
				}


		}
		// Both a child item and any other item end here, so the return value is the superclass's
		// even when this method handled the item.
		return super.onContextItemSelected(item);
    }

	/**
	 * Keeps the record id taken when the menu item was chosen, so the confirmation deletes that
	 * entry even if the list has changed.
	 */
	private class DeleteHistoryListener implements View.OnClickListener {
		
		private long mHistoryItemId;
		
		public DeleteHistoryListener(long historyItemId) {
			mHistoryItemId = historyItemId;
		}
		
		@Override
		public void onClick(View v) {
			// Deletes, then rebuilds the list with the current open bins kept.
			BookmarkManager.deleteHistoryRecordSync(mHistoryItemId);
			updateListAdapter(false);
		}
	}
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// true reports that the clear item was handled; any other item goes to the superclass.
    	boolean result = true;
    	switch (item.getItemId()) {
    	case MENU_CLEAR_HISTORY:
    		clearHistory();
        	break;
    	default:
    		result = super.onMenuItemSelected(featureId, item);
    		break;
    	}
    	return result;
    }
      
    @Override
    public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    	
    	// In result mode the URL opens in the current tab and the activity finishes. In handler
    	// mode the URL, title and source "HISTORY" are posted and the activity stays open.
    	HistoryItem item = (HistoryItem) getExpandableListAdapter().getChild (groupPosition, childPosition);
        if (mFavHandler == null)
        	loadHistoryItem(item.getUrl(),false, RESULT_OK);
        else {
    		Message message = new Message();
    		Bundle data = new Bundle();
    		data.putString("EXTRA_ID_URL", item.getUrl());
    		data.putString("EXTRA_ID_TITLE", item.getTitle());
    		data.putString("EXTRA_URL_FROM", "HISTORY");
    		message.setData(data);
    		message.what = handlerItemSelected;
    		mFavHandler.sendMessage(message);
        }
    	return super.onChildClick (parent, v, groupPosition, childPosition, id);
    }
    
	// Helper method to load url in new tab/existing tab
	private void loadHistoryItem(String url, boolean isNewTab, int resultcode) {
		if(mFavHandler == null)
		{
			Intent res = new Intent();
			res.putExtra("EXTRA_ID_NEW_TAB", isNewTab);
			res.putExtra("EXTRA_ID_URL",url);
			// Counts the open only for a real URL, not for an empty one or the start page.
			if (url != null && !url.equals("") && !url.equals("about:start")) {
				StatisticsManager.getInstance().addStatistic(9, 2, null, 1);
			}

			// When the activity is embedded in a parent activity, the result is set on the parent
			// so that it reaches the parent's caller.
			if (getParent() != null) {
				getParent().setResult(resultcode, res);
			} else {
				setResult(resultcode, res);
			}
			finish();
		}
		else
		{
			// In handler mode a null URL is ignored.
			if(url!=null)
			{
				Message message = new Message();
				Bundle data = new Bundle();
				data.putString("EXTRA_ID_URL", url);
				data.putString("EXTRA_URL_FROM", "HISTORY");
				message.setData(data);
				message.what = handlerOpenItem;
				mFavHandler.sendMessage(message);
			}
		}
      
	}
    
    private void doClearHistory() {
    	// The dialog is shown before the clear is queued, so it is up for the whole worker run.
    	mClearHistoryDialog = ProgressDialog.show(
    			this,
    			getResources().getString(R.string.Commons_PleaseWait),
    			getResources().getString(R.string.Commons_ClearingHistory));
    	
    	// This activity is the callback; HistoryManager calls onClearHistoryFinished on the main
    	// thread when the clear ends.
    	HistoryManager.clearHistory(this);
    }

    private void clearHistory() {
    	String title = getResources().getString(R.string.Commons_ClearHistory);
    	String message = getResources().getString(R.string.Commons_NoUndoMessageHistory);
    	
		// doClearHistory runs only when the user confirms the dialog.
		ApplicationUtils.showDialogs(this, title, message, 
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										doClearHistory();
									}
								}, 
								null);
    }

    @Override
    public void onClearHistoryFinished() {
    	// After a clear the delete button is set up exactly as in the empty-list case in
    	// updateListAdapter.
    	if (mSkinId != 0) {
    		mDeleteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));    		 
    	} else {
    		mDeleteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
    	}
    	mDeleteButton.setClickable(false);
    	mClearHistoryDialog.dismiss();
		updateListAdapter(false);

    }
}
