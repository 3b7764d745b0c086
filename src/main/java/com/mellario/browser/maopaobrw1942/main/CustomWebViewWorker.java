/*
 * Runs web view cache work on one background thread of lower priority by handling messages sent to
 * a lazily created singleton Handler. Callers post MSG_ADD_CACHE with a CacheAddData to write a
 * response body into a CustomCacheManager cache file, or post trim and clear requests. Pause and
 * resume messages switch CustomCacheManager transactions off and on. While transactions are
 * resumed, a ticker that reschedules itself ends and restarts the transaction every minute. All
 * messages run on the same looper, so these operations never overlap.
 */
package com.mellario.browser.maopaobrw1942.main;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;

import com.mellario.browser.maopaobrw1942.utils.IOUtils;

final class CustomWebViewWorker extends Handler {
	// EVENTS
	static final int MSG_ADD_CACHE = 100;
	static final int MSG_TRIM_CACHE = 108;
	static final int MSG_CLEAR_CACHE = 109;
	static final int MSG_CACHE_TRANSACTION_TICKER = 110;
	static final int MSG_PAUSE_CACHE_TRANSACTION = 111;
	static final int MSG_RESUME_CACHE_TRANSACTION = 112;

	private static final String THREAD_NAME = "CustomWebViewWorkerThread";

	private static final int CACHE_TRANSACTION_TICKER_INTERVAL = 60 * 1000; // 1분

	// Singleton instance of our Handler
	private static CustomWebViewWorker sWorkerHandler = null;
	/**
	 * Starts true, so no ticker runs until a resume message succeeds; it is only changed inside
	 * handleMessage.
	 */
	private static boolean mCacheTickersBlocked = true;

	/**
	 * synchronized so that concurrent first calls create just one thread and one handler;
	 * getLooper blocks until the new thread's looper is ready.
	 */
	static synchronized CustomWebViewWorker getHandler() {
		if (sWorkerHandler == null) {
			HandlerThread thread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_LESS_FAVORABLE);
			thread.start();
			sWorkerHandler = new CustomWebViewWorker(thread.getLooper());
		}
		return sWorkerHandler;
	}

	private CustomWebViewWorker(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// The stream in data.is is closed on every path through this case: when no file is
		// created, when the body is too large, and in the finally block.
		case MSG_ADD_CACHE: {
			CacheAddData data = (CacheAddData) msg.obj;

			CustomCacheManager.CacheResult c = CustomCacheManager
					.createCacheFile(data.mUrl, data.mStatusCode,
							data.mHeaders, data.mMimeType, data.mPostId, false);
			if (c != null) {
				c.contentLength = data.mHeaders.getContentLength();
				// A body whose declared length exceeds CACHE_MAX_SIZE is dropped before any bytes
				// are read, and the file created above is cleaned up.
				if (c.contentLength > CustomCacheManager.CACHE_MAX_SIZE) {
					CustomCacheManager.cleanupCacheFile(c);
					IOUtils.closeQuietly(data.is);
					break;
				}

				try {
					byte buf[] = new byte[4096];
					int len;

					// Copies 4096-byte chunks until read returns -1, which signals the end of the
					// stream.
					while ((len = data.is.read(buf)) > 0) {
						c.outStream.write(buf, 0, len);
					}
				} catch (IOException e) {
					CustomCacheManager.cleanupCacheFile(c);
				} finally {
					try {
						data.is.close();
					} catch (IOException e){
						e.printStackTrace();
					}
				}

				CustomCacheManager.saveCacheFile(data.mUrl, data.mPostId, c);
			} else {
				IOUtils.closeQuietly(data.is);
			}
			break;
		}
		case MSG_TRIM_CACHE: {
			CustomCacheManager.trimCacheIfNeeded();
			break;
		}
		case MSG_CLEAR_CACHE: {
			CustomCacheManager.clearCache();
			break;
		}
		case MSG_CACHE_TRANSACTION_TICKER: {
			if (!mCacheTickersBlocked) {
				// reset the transaction
				CustomCacheManager.endTransaction();
				CustomCacheManager.startTransaction();
				// Each tick schedules the next one, so one successful resume starts a chain that
				// runs until a pause removes the pending tick.
				sendEmptyMessageDelayed(MSG_CACHE_TRANSACTION_TICKER, CACHE_TRANSACTION_TICKER_INTERVAL);
			}
			break;
		}
		case MSG_PAUSE_CACHE_TRANSACTION: {
			// The ticker is blocked and its pending message removed only when disabling succeeds;
			// otherwise nothing changes.
			if (CustomCacheManager.disableTransaction()) {
				mCacheTickersBlocked = true;
				removeMessages(MSG_CACHE_TRANSACTION_TICKER);
			}
			break;
		}
		case MSG_RESUME_CACHE_TRANSACTION: {
			// If enabling fails, the resume request is retried one interval later, and the ticker
			// flag stays as it was.
			if (CustomCacheManager.enableTransaction()) {
				mCacheTickersBlocked = false;
				sendEmptyMessageDelayed(MSG_CACHE_TRANSACTION_TICKER, CACHE_TRANSACTION_TICKER_INTERVAL);
			} else {
				// try again after one ticker interval
				sendEmptyMessageDelayed(MSG_RESUME_CACHE_TRANSACTION, CACHE_TRANSACTION_TICKER_INTERVAL);
			}
			break;
		}
		}
	}

	/**
	 * Data of a cache entry to be added.
	 */
	static class CacheAddData {
		String mUrl;
		Headers mHeaders;
		InputStream is;
		int mStatusCode;
		String mMimeType;
		long mPostId;
	}
}
