/*
 * Moves history writes and full history clears off the calling thread onto a worker HandlerThread,
 * which starts on demand and quits once its queue is empty. Static entry points hand off to one
 * lazily made instance. Each request first makes sure a live worker exists, then posts a message
 * to it. The worker writes through BookmarkManager. After a clear it posts to a handler on the
 * main looper, which calls the stored ClearOperationCallback.
 */
package com.mellario.browser.maopaobrw1942.history;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.browser.maopaobrw1942.bookmark.BookmarkManager;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.input.InputActivity;
import com.mellario.browser.maopaobrw1942.input.InputContentProviderProxy;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;

public class HistoryManager {
	
	public interface ClearOperationCallback {
	    public void onClearHistoryFinished();
	}
	
	/**
	 * The single instance that all static methods use.
	 */
	private static HistoryManager mInstance = null;
	
	private HandlerThread mHistoryManagerThread = null;
	private HistoryManagerHandler mHistoryManagerHandler = null;
	private MainThreadHandler mMainThreadHandler; 
	private Context mContext;
	private ClearOperationCallback mClearCallback;
	
	/**
	 * Only the first context is kept; later calls return the existing instance.
	 */
	public static HistoryManager createInstance(Context context)
	{
		if(mInstance == null)
		{
			mInstance = new HistoryManager(context);
		}
		return mInstance;
	}
	
	/**
	 * Falls back to ApplicationUtils.Context when createInstance has not run yet.
	 */
	private static HistoryManager getInstance(){
	
		if(mInstance == null)
		{
			mInstance = new HistoryManager(ApplicationUtils.Context);
		}
		return mInstance;
	}

	public static void destroy(){
		getInstance().destroyLocal();
	}
	
	public static void clearHistory(ClearOperationCallback callback){
		getInstance().clearHistoryLocal(callback);
	}
	
	public static void clearHistoryWhenExitSync(){
		getInstance().clearHistoryWhenExitLocalSync();
	}
	
	/**
	 * Requests with a null title or URL are dropped before they reach the worker; originalUrl may
	 * be null.
	 */
	public static void update(String title, String url, String originalUrl){
		if(title != null && url != null){
			getInstance().updateLocal(title, url, originalUrl);
		}
	}

	private HistoryManager(Context context){
		mContext = context;
		// Bound to the main looper, so completion callbacks run on the UI thread.
		mMainThreadHandler = new MainThreadHandler(mContext.getMainLooper());
	}
	
	private synchronized void destroyLocal(){
		// No worker thread was ever started
		if(mHistoryManagerHandler == null){
			return;
		}
		// Stops a live worker and drops the handler, so the next request starts a new thread.
		synchronized(mHistoryManagerHandler){
			if(mHistoryManagerHandler.threadIsAlive){
				mHistoryManagerHandler.threadIsAlive = false;
				mHistoryManagerHandler.getLooper().quit();
			}
			mHistoryManagerHandler = null;
		}
	}
	
	public synchronized void clearHistoryLocal(ClearOperationCallback callback) {
		createThread();
		
		// One field holds the callback, so if a clear is requested before an earlier one finishes,
		// both completions go to the latest callback.
		mClearCallback = callback;
		
		synchronized(mHistoryManagerHandler){
			Message msg = mHistoryManagerHandler.obtainMessage(HistoryManagerHandler.CLEAR_HISTORY_MSG);
			mHistoryManagerHandler.sendMessage(msg);
		}
		
	}

	public synchronized void updateLocal(String title, String url, String originalUrl){
		createThread();
		
		synchronized(mHistoryManagerHandler){
			Message msg = mHistoryManagerHandler.obtainMessage(HistoryManagerHandler.UPDATE_HISTORY_MSG);
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("url", url);
			bundle.putString("originalUrl", originalUrl);
			msg.obj = bundle;
			mHistoryManagerHandler.sendMessage(msg);
		}
	}
	
	public void clearHistoryWhenExitLocalSync(){
		// Runs on the caller's thread, unlike the other requests. It passes the stored main
		// activity creation time, or 0 when none is stored.
		BookmarkManager.clearHistoryWhenExitSync(ConfigManager.getLong("PREFERENCE_MAINACTIVITY_CREATE_TIME", 0));
	}
	
	private void createThread(){

		// Starts a new worker when there is none or the last one has quit. For example, after the
		// queue drains and the worker quits, the next update starts a fresh thread. Callers hold
		// the manager lock, so the check and their send cannot interleave with checkToQuit.
		boolean threadIsNotAlive = false;
		if(mHistoryManagerHandler != null){
			synchronized (mHistoryManagerHandler) {
				if(!mHistoryManagerHandler.threadIsAlive)
					threadIsNotAlive = true;
			}
		}
		
		if(mHistoryManagerHandler == null || threadIsNotAlive){
			mHistoryManagerThread = new HandlerThread( "History Manager Thread");
			mHistoryManagerThread.start();
			mHistoryManagerHandler = new HistoryManagerHandler(mHistoryManagerThread.getLooper());
		}
	}
	
	private class MainThreadHandler extends Handler {
		
		public static final int CLEAR_HISTORY_MSG = 0;
		
		
		public MainThreadHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
		        case CLEAR_HISTORY_MSG:
		        	// Reads the callback at delivery time, so it is the one most recently stored.
		        	mClearCallback.onClearHistoryFinished();
		            break;
			}
		}
	}
	
	private class HistoryManagerHandler extends Handler {
		public static final int CLEAR_HISTORY_MSG = 0;
		public static final int UPDATE_HISTORY_MSG = 1;
		/**
		 * Set at construction; cleared by checkToQuit or destroyLocal just before the looper
		 * quits.
		 */
		public boolean threadIsAlive;
		
		public HistoryManagerHandler(Looper looper){
			super(looper);
			threadIsAlive = true;
		}

		// Stops the worker thread once no more work is queued, under the manager's lock, which
		// the requests hold from their alive check to their send
		private void checkToQuit(){
			synchronized(HistoryManager.this){
				if(!hasMessages(CLEAR_HISTORY_MSG) && !hasMessages(UPDATE_HISTORY_MSG)){
					threadIsAlive = false;
					HistoryManagerHandler.this.getLooper().quit();
				}
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CLEAR_HISTORY_MSG:
					BookmarkManager.clearBookmarkAndOrHistorySync(true, false);
					// The main thread is notified before the quit check, so the notice is posted
					// whether or not this worker then stops.
					mMainThreadHandler.obtainMessage(MainThreadHandler.CLEAR_HISTORY_MSG).sendToTarget();
					checkToQuit();
					break;
				case UPDATE_HISTORY_MSG:
					Bundle bundle = (Bundle)msg.obj;
		    		String title = bundle.getString("title");
		    		String url = bundle.getString("url");
		    		String originalUrl = bundle.getString("originalUrl");

					// In no-trace mode nothing is written, but the quit check still runs.
					if(!ConfigManager.getBrowserEnableNoTrace(false)){
						BookmarkManager.updateHistorySync(title, url, originalUrl);
						// Keeps the history to the configured size, which defaults to "90".
						BookmarkManager.truncateHistorySync(ConfigManager.getBrowserHistorySize("90"));
						
						// Only a navigation started from InputActivity adds the URL to input
						// suggestions, once; the flag is cleared even when the URL is stored
						// already. The URL is used as the title when the title is null.
						if(InputActivity.fromInputActivity == true)
						{
							InputActivity.fromInputActivity = false;
							if(!InputContentProviderProxy.judgeSameInputUrl(mContext.getContentResolver(), url))
							{
								if(title != null)
								{
									InputContentProviderProxy.addUrl(mContext.getContentResolver(), title, url);
								}
								else
								{
									InputContentProviderProxy.addUrl(mContext.getContentResolver(), url, url);
								}
									
							}
						}
					}
					checkToQuit();

					break;
			}
		}
	}
}
