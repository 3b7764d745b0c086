/*
 * Process-wide singleton that schedules background refresh tasks and application-update checks.
 * Session id, hot word, recommended URL, other URL and statistics switch requests are queued as
 * messages on one HandlerThread. That thread is started on demand, runs the tasks in order and
 * quits itself once no update message remains, so the next request starts a new thread.
 * Application checks each get a plain thread of their own, and the latest one is remembered so
 * destroy can stop its download.
 */
package com.mellario.browser.maopaobrw1942.update;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;
import com.mellario.browser.maopaobrw1942.statistics.StatisticsSwitchRequset;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;

public class UpdateManager {

    private Context mContext;

    /* 自动更新 */
    public static final int UPDATE_APP_TYPE_AUTO = 0;

    /* 手动更新 */
    public static final int UPDATE_APP_TYPE_CUSTOM = 1;

    /**
     * Set by whichever of createInstance or getInstance runs first; later context arguments are
     * ignored.
     */
    private static UpdateManager mInstance = null;

    private HandlerThread mThread;

    private UpdateThreadHandler mHandler;
    
    /**
     * Latest application check; volatile because the check's own thread writes it and destroyLocal
     * reads it from another thread.
     */
    private volatile UpdateAppRequest request = null;

    private UpdateManager(Context context) {
        this.mContext = context;
    }

    public static UpdateManager createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UpdateManager(context);
        }
        return mInstance;
    }

    public static UpdateManager getInstance() {
        if (mInstance == null) {
            // It maybe not right
            mInstance = new UpdateManager(ApplicationUtils.Context);
        }
        return mInstance;
    }

    /**
     * Unlike the other static helpers, this never creates an instance.
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance.destroyLocal();
        }
    }

    public static void updateSessionId() {
        getInstance().updateSessionIdLocal();
    }
    
    public static void updateHotWord() {
        getInstance().updateHotWordLocal();
    }

    public static void updateRecommendedUrl() {
        getInstance().updateRecommendedUrlLocal();
    }

    public static void updateOtherUrl() {
        getInstance().updateOtherUrlLocal();
    }

    public static void updateStatisticsSwitch() {
        getInstance().updateStatisticsSwitchLocal();
    }
    
    public static void updateApplication(int type, UpdateAppStateListener listener) {
        getInstance().updateApplicationUrlLocal(type, listener);
    }

    /**
     * Stops the latest application download, then quits the update thread's looper if it still
     * runs and drops the handler, so the next refresh request builds a new thread.
     */
    public synchronized void destroyLocal() {
    	if (request != null) {
    		request.stopDownload();
    	}
    	request = null;
    	if (mHandler == null) {
    		return;
    	}
        //Remove all message in the queue
		synchronized (mHandler) {
			// May already be false when the thread quit itself in checkToQuit.
			if (mHandler.threadIsAlive) {
				mHandler.threadIsAlive = false;
				mHandler.getLooper().quit();
			}
			mHandler = null;
		}
    }

    /**
     * Reached only from the synchronized senders. Starts a new HandlerThread when there is no
     * handler or the old thread quit itself. HandlerThread.getLooper waits until the new looper
     * exists, so the handler is bound before any message is sent.
     */
    private void createUpdateThread() {
    	boolean needCreateThread = false;
    	if( mHandler != null ){
    		synchronized (mHandler) {
    			needCreateThread = ( !mHandler.threadIsAlive );
			}
    	}
    	else{
    		needCreateThread = true;
    	}
        if (needCreateThread) {
            mThread = new HandlerThread("Update Thread");
            mThread.start();
            // It's will call back in the update thread
            mHandler = new UpdateThreadHandler(mThread.getLooper());
        }
    }

    /**
     * Every refresh sender follows one pattern: ensure a live thread, then queue an
     * UPDATE_MESSAGE_TYPE message whose arg1 picks the task.
     */
    public synchronized void updateSessionIdLocal() {
        createUpdateThread();
		synchronized (mHandler) {
			Message msg = mHandler.obtainMessage(mHandler.UPDATE_MESSAGE_TYPE);
			msg.arg1 = mHandler.UPDATE_SESSION_ID_SUB_TYPE;
			mHandler.sendMessage(msg);
		}
    }    
    
    public synchronized void updateHotWordLocal() {
        createUpdateThread();
		synchronized (mHandler) {
			Message msg = mHandler.obtainMessage(mHandler.UPDATE_MESSAGE_TYPE);
			msg.arg1 = mHandler.UPDATE_HOTWORD_SUB_TYPE;
			mHandler.sendMessage(msg);
		}
    }

    public synchronized void updateRecommendedUrlLocal() {
        createUpdateThread();
		synchronized (mHandler) {
			Message msg = mHandler.obtainMessage(mHandler.UPDATE_MESSAGE_TYPE);
			msg.arg1 = mHandler.UPDATE_RECOMMENDED_URL_SUB_TYPE;
			mHandler.sendMessage(msg);
		}
    }

    public synchronized void updateOtherUrlLocal() {
        createUpdateThread();
		synchronized (mHandler) {
			Message msg = mHandler.obtainMessage(mHandler.UPDATE_MESSAGE_TYPE);
			msg.arg1 = mHandler.UPDATE_OTHER_URL_SUB_TYPE;
			mHandler.sendMessage(msg);
		}
    }

    /**
     * Skips the update thread and the manager's lock: each call starts its own thread, so checks
     * run alongside refresh tasks and one another, and request holds whichever check assigned
     * last.
     */
    public void updateApplicationUrlLocal(final int type, final UpdateAppStateListener listener) {
        new Thread(new Runnable(){
            @Override
            public void run() {
            	// A request of its own: a check still waiting for its reply keeps its type and listener
            	UpdateAppRequest check = new UpdateAppRequest(mContext, type, listener);
            	request = check;
            	check.sendRequest();
            }
        }).start();
    }

    public synchronized void updateStatisticsSwitchLocal() {
        createUpdateThread();
		synchronized (mHandler) {
			Message msg = mHandler.obtainMessage(mHandler.UPDATE_MESSAGE_TYPE);
			msg.arg1 = mHandler.UPDATE_STATISTICS_SWITCH_SUB_TYPE;
			mHandler.sendMessage(msg);
		}
    }
    
    /**
     * Runs on the update HandlerThread; arg1 of an UPDATE_MESSAGE_TYPE message selects the task,
     * and for the application subtype arg2 carries the check type and obj the listener.
     */
    private class UpdateThreadHandler extends Handler {

        public static final int UPDATE_MESSAGE_TYPE = 100;
        
        public static final int UPDATE_SESSION_ID_SUB_TYPE = 105;

        public static final int UPDATE_HOTWORD_SUB_TYPE = 101;

        public static final int UPDATE_RECOMMENDED_URL_SUB_TYPE = 102;

        public static final int UPDATE_OTHER_URL_SUB_TYPE = 103;

        public static final int UPDATE_APPLICATION_SUB_TYPE = 104;
        
        public static final int UPDATE_STATISTICS_SWITCH_SUB_TYPE = 106;
        
		/**
		 * True from construction until just before the looper quits; createUpdateThread and
		 * destroyLocal read it to decide whether to replace or quit the thread.
		 */
		public boolean threadIsAlive = false;

        public UpdateThreadHandler(Looper looper) {
            super(looper);
            threadIsAlive = true;
        }

		/* detect message queue tail has incoming message to process; under the manager's lock,
		 * which the senders hold from their alive check to their send */
        private void checkToQuit(){
        	synchronized (UpdateManager.this) {
        		// Counts only update messages still queued: three requests posted together run
        		// back to back, and the thread quits after the third.
        		if( !hasMessages(UpdateThreadHandler.UPDATE_MESSAGE_TYPE) ){
        			threadIsAlive = false;
        			getLooper().quit();
        		}
        	}
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_MESSAGE_TYPE) {
                int subType = msg.arg1;
                switch (subType) {
                case UPDATE_HOTWORD_SUB_TYPE:
                    new HotWordRequest(mContext).sendRequest();
                    break;
                case UPDATE_RECOMMENDED_URL_SUB_TYPE:
                    new RecommendedUrlRequest(mContext).sendRequest();
                    break;
                case UPDATE_OTHER_URL_SUB_TYPE:
                    new OtherUrlsUpdateRequest(mContext).sendRequest();
                    break;
                case UPDATE_STATISTICS_SWITCH_SUB_TYPE:
                	new StatisticsSwitchRequset(mContext).sendRequest();
                	break;
                case UPDATE_APPLICATION_SUB_TYPE:
                    int type = msg.arg2;
                	UpdateAppStateListener listener =(UpdateAppStateListener)msg.obj;
                	new UpdateAppRequest(mContext, type, listener).sendRequest();
                	break;
                case UPDATE_SESSION_ID_SUB_TYPE:
                	SessionIdManager.getInstance().getSessionId();
                	break;
                default:
                	break;
                }
                // Runs after every update task, so the thread lives only while work is queued.
                checkToQuit();
            }
        }

    }

}
