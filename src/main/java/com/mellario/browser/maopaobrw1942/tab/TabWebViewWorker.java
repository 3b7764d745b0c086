/*
 * Runs cache work on one shared background thread. Callers post messages to the single handler
 * from getHandler(), and handleMessage performs the matching CustomCacheManager operation away
 * from the caller's thread. Adding a resource copies its body stream into a new cache file, while
 * trim and clear requests are passed straight on. A ticker message periodically commits the cache
 * transaction and opens a new one. Pause and resume messages switch that ticker off and on through
 * the static flag mCacheTickersBlocked.
 */
package com.mellario.browser.maopaobrw1942.tab;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.mellario.browser.maopaobrw1942.main.CustomCacheManager;
import com.mellario.browser.maopaobrw1942.main.Headers;
import com.mellario.browser.maopaobrw1942.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class TabWebViewWorker extends Handler {

    public static final int MSG_ADD_CACHE = 100;
    public static final int MSG_TRIM_CACHE = 108;
    public static final int MSG_CLEAR_CACHE = 109;
    public static final int MSG_CACHE_TRANSACTION_TICKER = 110;
    /**
     * The pause and resume codes follow the ticker code, which gives them the values 111 and 112.
     */
    public static final int MSG_PAUSE_CACHE_TRANSACTION = MSG_CACHE_TRANSACTION_TICKER + 1;
    public static final int MSG_RESUME_CACHE_TRANSACTION = MSG_CACHE_TRANSACTION_TICKER + 2;

    /**
     * Delay in milliseconds, one minute, used both as the ticker period and as the wait before
     * retrying a resume that failed.
     */
    private static final int CACHE_TRANSACTION_TICKER_INTERVAL = 60000;

    /**
     * Payload for MSG_ADD_CACHE, passed as msg.obj; the worker reads the stream to its end and
     * then closes it.
     */
    public static class CacheAddData {
        public String mUrl;
        public Headers mHeaders;
        public String mMimeType;
        public InputStream is;
        public int mStatusCode;
        public long mPostId;
    }

    private static final String THREAD_NAME = "CustomWebViewWorkerThread";

    private static TabWebViewWorker sWorkerHandler = null;
    /**
     * Starts true, so ticker messages do nothing until a resume message succeeds in enabling
     * transactions.
     */
    private static boolean mCacheTickersBlocked = true;

    /**
     * Synchronized so that concurrent first calls still create only one thread and one handler;
     * the handler is bound to that thread's looper, so all messages run in order on it.
     */
    public synchronized static TabWebViewWorker getHandler() {
        if (sWorkerHandler == null) {
            HandlerThread t = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_LESS_FAVORABLE);
            t.start();
            sWorkerHandler = new TabWebViewWorker(t.getLooper());
        }
        return sWorkerHandler;
    }

    private TabWebViewWorker(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case TabWebViewWorker.MSG_ADD_CACHE: {
                CacheAddData data = (CacheAddData) msg.obj;
                CustomCacheManager.CacheResult result = CustomCacheManager.createCacheFile(data.mUrl, data.mStatusCode, data.mHeaders, data.mMimeType, data.mPostId, false);
                if (result != null) {
                    // The content length declared in the headers decides whether the resource is
                    // cached at all; the body is only copied when that length is within
                    // CACHE_MAX_SIZE.
                    result.contentLength = data.mHeaders.getContentLength();
                    // If the cache size has exceeded CACHE_MAX_SIZE, reject this resource and clean it.
                    if (result.contentLength > CustomCacheManager.CACHE_MAX_SIZE) {
                        CustomCacheManager.cleanupCacheFile(result);
                        IOUtils.closeQuietly(data.is);
                        break;
                    }
                    final int BUFLEN = 4096;
                    byte[] buf = new byte[BUFLEN];
                    int len = 0;
                    try {
                        // Copies in 4096-byte chunks until read returns 0 or -1; for example, a
                        // 10000-byte body arrives as 4096, 4096 and 1808 bytes when each read
                        // fills the buffer.
                        while ((len = data.is.read(buf)) > 0) {
                            result.outStream.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        CustomCacheManager.cleanupCacheFile(result);
                    } finally {
                        // The input stream is closed here whether the copy finished or failed,
                        // because this worker closes it once the message is handled.
                        try {
                            data.is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Close and save the cache.
                    CustomCacheManager.saveCacheFile(data.mUrl, data.mPostId, result);
                } else {
                    // Not to be cached: the body is closed unread.
                    IOUtils.closeQuietly(data.is);
                }
                break;
            }

            case TabWebViewWorker.MSG_TRIM_CACHE: {
                CustomCacheManager.trimCacheIfNeeded();
                break;
            }

            case TabWebViewWorker.MSG_CLEAR_CACHE: {
                CustomCacheManager.clearCache();
                break;
            }

            case TabWebViewWorker.MSG_CACHE_TRANSACTION_TICKER:
                // Commit the current transaction, start a new one and schedule the next ticker.
                if (!mCacheTickersBlocked) {
                    CustomCacheManager.endTransaction();
                    CustomCacheManager.startTransaction();
                    // Each ticker schedules the next one, so a single successful resume keeps the
                    // cycle running once a minute until a pause removes the pending ticker and
                    // sets the flag.
                    sendEmptyMessageDelayed(MSG_CACHE_TRANSACTION_TICKER, CACHE_TRANSACTION_TICKER_INTERVAL);
                }
                break;

            case TabWebViewWorker.MSG_PAUSE_CACHE_TRANSACTION:
                if (CustomCacheManager.disableTransaction()) {
                    mCacheTickersBlocked = true;
                    // Removing the queued ticker ends the cycle, but only when disableTransaction
                    // reports success; otherwise the ticker keeps running.
                    removeMessages(MSG_CACHE_TRANSACTION_TICKER);
                }
                break;

            case TabWebViewWorker.MSG_RESUME_CACHE_TRANSACTION:
                if (CustomCacheManager.enableTransaction()) {
                    mCacheTickersBlocked = false;
                    sendEmptyMessageDelayed(MSG_CACHE_TRANSACTION_TICKER, CACHE_TRANSACTION_TICKER_INTERVAL);
                } else {
                    // When transactions cannot be enabled yet, the resume request posts itself
                    // again a minute later and keeps retrying until enableTransaction succeeds.
                    sendEmptyMessageDelayed(MSG_RESUME_CACHE_TRANSACTION, CACHE_TRANSACTION_TICKER_INTERVAL);
                }
                break;
        }
    }
}
