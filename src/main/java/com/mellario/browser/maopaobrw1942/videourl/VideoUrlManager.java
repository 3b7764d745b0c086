/*
 * Keeps an in-memory list of URL fragments, loaded from the local table and refreshed from a
 * remote service, and answers whether a given URL contains any of them. Creating the manager opens
 * the adapter and starts a background thread. That thread first loads the stored rows and then
 * asks the server for a new list; on an accepted reply it replaces both the list and the table.
 * checkUrl reads the same list the thread fills, so it returns false until loading has created the
 * list. destroy clears the singleton and closes the database.
 */
package com.mellario.browser.maopaobrw1942.videourl;

import android.content.Context;
import android.database.Cursor;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;
import com.mellario.browser.maopaobrw1942.utils.RemoteService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @function:视频地址管理
 *
 */
public class VideoUrlManager {
	/**
	 * Singleton slot shared by createInstance and getInstance; destroy resets it, and the sync
	 * thread checks it before writing.
	 */
	private static VideoUrlManager mInstance = null;
	private Context mContext = null;
	private VideoUrlDbAdaper mDbAdapter = null; // 数据库地址适配器
	private List<String> mListVideoUrls = null; // 视频地址List
	private VideoUrlRunnable mVideoUrlRunnable = null; // 视频地址线程
	private Thread mNetThread = null; // 视频地址线程

	/**
	 * 构造函数并初始化，相关参数
	 * 
	 * @param context
	 */
	public VideoUrlManager(Context context) {
		mContext = context;
		mDbAdapter = new VideoUrlDbAdaper(mContext);
		mVideoUrlRunnable = new VideoUrlRunnable();
		mNetThread = new Thread(mVideoUrlRunnable);
		// The thread starts inside the constructor, so each new instance triggers one load and one
		// server sync.
		mNetThread.start();
	}

	/**
	 * 创建VideoUrlManager实例
	 * **/
	public static VideoUrlManager createInstance(Context context) {
		// Only the first call's context is used; later calls return the existing instance
		// unchanged.
		if (mInstance == null) {
			mInstance = new VideoUrlManager(context);
		}
		return mInstance;
	}

	/** 得到 VideoUrlManager 实例 **/
	public static VideoUrlManager getInstance() {
		if (mInstance == null) {
			// Uses the application-wide context held in ApplicationUtils when no instance exists
			// yet.
			mInstance = new VideoUrlManager(ApplicationUtils.Context);
		}
		return mInstance;
	}

	/** 销毁实例 **/
	public synchronized void destroy() {
		mInstance = null;
		// After close, the adapter is set to null so that the sync thread's mDbAdapter check skips
		// the database writes.
		mDbAdapter.close();
		mDbAdapter = null;
	}

	/** 初始化视频地址 **/
	public synchronized void initVideoUrl() {
		Cursor cur = null;
		try {
			// The list is created once and then appended to, so calling this again adds the stored
			// rows a second time.
			if (mListVideoUrls == null) {
				mListVideoUrls = new ArrayList<String>();
			}
			cur = mDbAdapter.queryAll();
			if (cur != null && cur.moveToFirst()) {
				do {
					String videourl = cur.getString(cur
							.getColumnIndex(VideoUrlDbAdaper.KEY_URL));
					// A null column value reads back as null, and such entries are skipped.
					if (videourl != null) {
						mListVideoUrls.add(videourl);
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/** 检查，地址 **/
	public synchronized boolean checkUrl(String url) {
		if (url != null && mListVideoUrls != null) {
			Iterator<String> iter = mListVideoUrls.iterator();
			while (iter.hasNext()) {
				String videoUrl = iter.next();
				if (url.contains(videoUrl)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 视频地址
	 */
	public class VideoUrlRunnable implements Runnable {
		@Override
		public void run() {
			initVideoUrl();
			sendToServer();
		}

		/** 到服务器上去同步 **/
		private void sendToServer() {
			RequestData request = new RequestData();
			// The server address comes from the configuration metadata key videourl_update_server.
			String url = ConfigManager.getMetaDataString("videourl_update_server");
			RemoteService remoteService = RemoteService.getInstant(url);

			try {
				String result = remoteService.invoke(request, String.class,
						mContext);

				/*
				 * Expression { "tag":"SDFQ34RKL", 
				 * "code":200, 
				 * "links":"[{"id":"1234","url":"www.youku.com"},{"id":"1235","url":"wwww.baidu.com"}]"
				 * }
				 */
				JSONObject jsonObject_result = new JSONObject(result);
				// The reply is applied only when its tag equals the constant sent in RequestData,
				// the manager has not been destroyed and the adapter is still open. The manager's lock
				// keeps checkUrl and destroy out while the list and the table are replaced.
				synchronized (VideoUrlManager.this) {
					if (mInstance != null
							&& jsonObject_result != null
							&& mDbAdapter != null
							&& jsonObject_result.getString("tag") != null
							&& jsonObject_result.getString("tag").equals(
									"SDFQ34RKL")) {
						if (200 == jsonObject_result.getInt("code")) {
							JSONArray array = new JSONArray(jsonObject_result
									.getString("links"));
							JSONObject jsonObject = null;
							if (mListVideoUrls != null) {
								mListVideoUrls.clear();
							}
							// The list and the table are both cleared before the loop, so an exception
							// partway through leaves only the entries added so far.
							mDbAdapter.deleteAll();
							for (int i = 0; i < array.length(); i++) {
								jsonObject = array.getJSONObject(i);
								String urlString = jsonObject.getString("url");
								mListVideoUrls.add(urlString);
								mDbAdapter.insertRow(urlString);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 请求数据
	 * 
	 */
	private class RequestData {
		/**
		 * Every value is fixed when the object is built. The tag is the same constant checked in
		 * the reply, and the session id is whichever one is current when sendToServer runs.
		 */
		private String tag = "SDFQ34RKL";
		private String optype = "videourl";
		private String browserid = ConfigManager.getBrowserId();
		private String version = ConfigManager.getVersion();
		private String sessionid = SessionIdManager.getInstance().getSessionId();

		public RequestData() {
		}
	}
}
