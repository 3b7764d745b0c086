/*
 * Runs bookmark add and clear requests on a background HandlerThread that starts when needed, and
 * reports their results to a listener on the main thread. The *Sync methods instead call
 * BookmarksProviderWrapper directly on the caller's thread. A request goes from a static *Async
 * method to getInstance, then to a synchronized *Local method, which calls createThread and posts
 * a message whose Bundle holds the arguments. BookmarkManagerHandler does the provider work, posts
 * a result code to MainThreadHandler, and quits its looper once the queue is empty, so a later
 * request starts a fresh thread. Every path uses the static mResolver, which is null until an
 * instance is created and again after destroy.
 */
package com.mellario.browser.maopaobrw1942.bookmark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.browser.maopaobrw1942.statistics.StatisticsManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;

public class BookmarkManager {

	/**
	 * Created by the first createInstance or getInstance call, and cleared by destroy.
	 */
	private static BookmarkManager mInstance = null;
	
	/**
	 * Set only when the instance is created.
	 */
	private static ContentResolver mResolver = null;
	
	private Context mContext;
	private BookmarkManagerListener mListener;
	private MainThreadHandler mMainThreadHandler;
	
	private HandlerThread mBookmarkManagerThread = null; 
	private BookmarkManagerHandler mBookmarkManagerHandler = null;
	
	/**
	 * Only the first call uses the context; later calls return the existing instance and ignore
	 * the argument.
	 */
	public static BookmarkManager createInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BookmarkManager(context);
			mResolver = context.getContentResolver();
		}
		return mInstance;
	}
	
	/**
	 * Falls back to ApplicationUtils.Context when createInstance has not run yet.
	 */
	private static BookmarkManager getInstance() {
		if (mInstance == null) {
			mInstance = new BookmarkManager(ApplicationUtils.Context);
			mResolver = ApplicationUtils.Context.getContentResolver();
		}
		return mInstance;
	}
	
	/**
	 * destroyLocal runs before the statics are cleared; with no instance, getInstance first builds
	 * one just to destroy it.
	 */
	public static void destroy() {
		getInstance().destroyLocal();
		mInstance = null;
		mResolver = null;
	}
	
	private BookmarkManager(Context context) {
		mContext = context;
		// Bound to the main looper so listener callbacks always run on the UI thread.
		mMainThreadHandler = new MainThreadHandler(mContext.getMainLooper());
	}
	
	public interface BookmarkManagerListener {
		void bookmarkManagerAddBookmarkAlreadyExists();
		void bookmarkManagerAddBookmarkSuccess();
		void bookmarkManagerClearBookmarkAndOrHistorySuccess();
	}
	
	/**
	 * Results go to whichever listener is set when the main thread handles the result, not when
	 * the request was sent.
	 */
	public void setListener(BookmarkManagerListener listener) {
		mListener = listener;
	}
	
	/**
	 * Marks the handler dead and quits its looper, then drops the handler so the next request
	 * builds a new thread.
	 */
	private synchronized void destroyLocal() {
		// No worker thread was ever started
		if (mBookmarkManagerHandler == null) {
			return;
		}
		synchronized(mBookmarkManagerHandler) {
			if (mBookmarkManagerHandler.threadIsAlive == true) {
				mBookmarkManagerHandler.threadIsAlive = false;
				mBookmarkManagerHandler.getLooper().quit();
			}
			mBookmarkManagerHandler = null;
		}
	}
	
	/**
	 * Reuses the handler while its thread is alive, and builds a new one when none exists or
	 * checkToQuit/destroyLocal marked it dead; HandlerThread.getLooper blocks until the new thread
	 * has prepared its looper.
	 */
	private void createThread() {
		
		boolean needCreateThread = false;
		
		if (mBookmarkManagerHandler != null) {
			synchronized(mBookmarkManagerHandler) {
				if (mBookmarkManagerHandler.threadIsAlive == false) {
					needCreateThread = true;
				}
			}
		}
		
		if (mBookmarkManagerHandler == null || needCreateThread) {
			mBookmarkManagerThread = new HandlerThread("Bookmark Manager Thread");
			mBookmarkManagerThread.start();
			mBookmarkManagerHandler = new BookmarkManagerHandler(mBookmarkManagerThread.getLooper());
		}
	}
	
	/**
	 * Returns at once; the outcome arrives later through the listener.
	 */
	public static void addBookmarkAsync(String title, String url) {
		getInstance().addBookmarkLocal(title, url);
	}
	
	public synchronized void addBookmarkLocal(String title, String url) {
		this.createThread();
		// The manager's monitor, which checkToQuit takes too, is held from the alive check in
		// createThread to the send, so they don't interleave with the worker's empty-queue test.
		synchronized (mBookmarkManagerHandler) {
			Message msg = mBookmarkManagerHandler.obtainMessage(BookmarkManagerHandler.ADD_BOOKMARK_MSG);
			Bundle bundle = new Bundle();
			// The keys "title" and "url" must match what handleMessage reads back.
			bundle.putString("title", title);
			bundle.putString("url", url);
			msg.obj = bundle;
			mBookmarkManagerHandler.sendMessage(msg);
		}
	}
	
	public static void clearBookmarkAndOrHistoryAsync(boolean clearHistory, boolean clearBookmarks) {
		getInstance().clearBookmarkAndOrHistoryLocal(clearHistory, clearBookmarks);
	}
	
	public synchronized void clearBookmarkAndOrHistoryLocal(boolean clearHistory, boolean clearBookmarks) {
		this.createThread();
		synchronized (mBookmarkManagerHandler) {
			Message msg = mBookmarkManagerHandler.obtainMessage(BookmarkManagerHandler.CLEAR_BOOKMARK_AND_OR_HISTORY);
			Bundle bundle = new Bundle();
			// Note the key "clearBookmark" is singular; the handler reads the same spelling.
			bundle.putBoolean("clearHistory", clearHistory);
			bundle.putBoolean("clearBookmark", clearBookmarks);
			msg.obj = bundle;
			mBookmarkManagerHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on the worker thread and handles messages one at a time, in the order they were sent.
	 */
	private class BookmarkManagerHandler extends Handler {
		
		public static final int ADD_BOOKMARK_MSG = 0;
		public static final int CLEAR_BOOKMARK_AND_OR_HISTORY = 1;
		
		/**
		 * True from construction until checkToQuit or destroyLocal quits the looper. Read and
		 * written under the manager's monitor.
		 */
		public boolean threadIsAlive = false;
	
		public BookmarkManagerHandler(Looper looper) {
			super(looper);
			threadIsAlive = true;
		}
		
		/**
		 * Example: if an add is posted while a clear is being handled, hasMessages is true here,
		 * so the looper keeps running and handles the add next.
		 */
		private void checkToQuit() {
			synchronized (BookmarkManager.this) {
				if (!hasMessages(ADD_BOOKMARK_MSG) && !hasMessages(CLEAR_BOOKMARK_AND_OR_HISTORY)) {
					threadIsAlive = false;
					getLooper().quit();
				}
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case ADD_BOOKMARK_MSG:
			{
				Bundle bundle = (Bundle)msg.obj;
				String title = bundle.getString("title");
				String url = bundle.getString("url");
				
				// When a matching title and url already exist, only ALREADY_EXISTS is reported and
				// nothing is written.
				if (BookmarksProviderWrapper.judgeSameBookmarks(mResolver, title, url)) {
                    mMainThreadHandler.obtainMessage(MainThreadHandler.ADD_BOOKMARK_ALREADY_EXISTS).sendToTarget();
				} else {
					BookmarksProviderWrapper.setAsBookmark(mResolver, -1, title.toString(), url, true);
					mMainThreadHandler.obtainMessage(MainThreadHandler.ADD_BOOKMARK_SUCCESS).sendToTarget();
					// A statistic is recorded only for newly stored bookmarks, after the success
					// message is queued.
					StatisticsManager.getInstance().addStatistic(8, 0,  url, 1);
				}
				// Runs after every message, so an idle worker thread ends.
				checkToQuit();
			}
			break;
			
			case CLEAR_BOOKMARK_AND_OR_HISTORY:
			{
				Bundle bundle = (Bundle)msg.obj;
				// Bundle.getBoolean gives false for a missing key.
				Boolean clearHistory = bundle.getBoolean("clearHistory");
				Boolean clearBookmark = bundle.getBoolean("clearBookmark");
				BookmarksProviderWrapper.clearHistoryAndOrBookmarks(mResolver, clearHistory, clearBookmark);
				mMainThreadHandler.obtainMessage(MainThreadHandler.CLEAR_BOOKMARK_AND_OR_HISTORY_SUCCESS).sendToTarget();
				checkToQuit();
			}
			break;
			
			}
		}
	}
	
	/**
	 * Turns the worker's result codes into listener calls on the main looper.
	 */
	private class MainThreadHandler extends Handler {
		
		public static final int ADD_BOOKMARK_ALREADY_EXISTS = 0;
		public static final int ADD_BOOKMARK_SUCCESS = 1;
		public static final int CLEAR_BOOKMARK_AND_OR_HISTORY_SUCCESS = 2;
	
		public MainThreadHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case ADD_BOOKMARK_ALREADY_EXISTS:
				mListener.bookmarkManagerAddBookmarkAlreadyExists();
				break;
			
			case ADD_BOOKMARK_SUCCESS:
				mListener.bookmarkManagerAddBookmarkSuccess();
				break;
				
			case CLEAR_BOOKMARK_AND_OR_HISTORY_SUCCESS:
				mListener.bookmarkManagerClearBookmarkAndOrHistorySuccess();
				break;
			}
		}
	}
	
	/**
	 * The *Sync methods block the calling thread and use mResolver as it stands.
	 */
	public static Cursor getStockHistorySync() {
		return BookmarksProviderWrapper.getStockHistory(mResolver);
	}

	public static String toggleBookmarkSync(long id, boolean bookmark) {
		return BookmarksProviderWrapper.toggleBookmark(mResolver, id, bookmark);
	}
	
	public static void deleteHistoryRecordSync(long id) {
		BookmarksProviderWrapper.deleteHistoryRecord(mResolver, id);
	}
	
	public static void clearBookmarkAndOrHistorySync(boolean clearHistory, boolean clearBookmarks) {
		BookmarksProviderWrapper.clearHistoryAndOrBookmarks(mResolver, clearHistory, clearBookmarks);
	}
	
	public static void clearHistoryWhenExitSync(long createTime) {
		BookmarksProviderWrapper.clearHistoryWhenExit(mResolver, createTime);
	}
	
	public static void updateHistorySync(String title, String url, String originalUrl) {
		BookmarksProviderWrapper.updateHistory(mResolver, title, url, originalUrl);
	}
	
	public static void truncateHistorySync(String prefHistorySize) {
		BookmarksProviderWrapper.truncateHistory(mResolver, prefHistorySize);
	}
	
	public static Cursor getStockBookmarksSync(int sortMode) {
		return BookmarksProviderWrapper.getStockBookmarks(mResolver, sortMode);
	}
	
	public static BookmarkItem getStockBookmarkByIdSync(long id) {
		return BookmarksProviderWrapper.getStockBookmarkById(mResolver, id);
	}
	
	public static void deleteStockBookmarkSync(long id) {
		BookmarksProviderWrapper.deleteStockBookmark(mResolver, id);
	}
	
	public static boolean judgeSameBookmarksNameSync(String name) {
		return BookmarksProviderWrapper.judgeSameBookmarksName(mResolver, name);
	}
	
	public static boolean judgeSameBookmarksUrlSync(String url) {
		return BookmarksProviderWrapper.judgeSameBookmarksUrl(mResolver, url);
	}
	
	public static boolean judgeSameBookmarksSync(String name, String url) {
		return BookmarksProviderWrapper.judgeSameBookmarks(mResolver, name, url);
	}
	
	public static void setAsBookmarkSync(long id, String title, String url, 
    		boolean isBookmark) {
		BookmarksProviderWrapper.setAsBookmark(mResolver, id, title, url, isBookmark);
    }
	
}
