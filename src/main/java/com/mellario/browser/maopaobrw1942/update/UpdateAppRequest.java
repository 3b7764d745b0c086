/*
 * Runs one application-update check against a remote service and turns the reply into a toast, an
 * upgrade prompt, an install dialog or a background download. sendRequest does its work on the
 * calling thread and posts each UI-facing step to a handler on the main looper, so toasts and
 * listener callbacks run on the main thread. Values kept through ConfigManager carry state from
 * one check to the next. The last check time limits automatic checks to one per 24 hours. The
 * stored download URL, together with a file already in the update folder, decides whether a new
 * download is needed.
 */
package com.mellario.browser.maopaobrw1942.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.download.DownloadApkDialog;
import com.mellario.browser.maopaobrw1942.network.NetworkManager;
import com.mellario.browser.maopaobrw1942.utils.IOUtils;
import com.mellario.browser.maopaobrw1942.utils.RemoteService;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Also acts as the click listener of the upgrade prompt, so an instance must stay alive after its
 * check until the user answers, and onClick reads the parsed reply it kept.
 */
public class UpdateAppRequest implements DialogInterface.OnClickListener {

    /**
     * UPDATE_APP_TYPE_AUTO is throttled and stays silent unless an update exists. Any other type
     * shows the start-checking prompt. UPDATE_APP_TYPE_CUSTOM also gets the end prompt, the
     * already-latest toast and failure reports.
     */
    private int mType = UpdateManager.UPDATE_APP_TYPE_AUTO;

    private Context mContext = null;

    private RequestData mData = null;

    /**
     * Bound to the context's main looper in the constructor; sendRequest may run on a background
     * thread, so every UI action goes through this handler.
     */
    private MainThreadHandler mMainHandler = null;

    /**
     * Null until sendRequest parses a reply; onClick, getFile, needsDownload, updateApkInstall and
     * updateAppRequestAlertDialog all dereference it, so they only work after a parse.
     */
    private UpdateAppResponseInfo mResponseData = null;

    private UpdateAppStateListener mListener = null;

    /**
     * Keys of the Bundle handed to DownloadApkDialog; BUNDLE_DOWNLOAD names the Bundle itself
     * among the Intent extras, the others name its entries.
     */
    private final String BUNDLE_DOWNLOAD = "BUNDLE_DOWNLOAD";

    private final String BUNDLE_DOWNLOAD_TITLE = "BUNDLE_DOWNLOAD_TITLE";

    private final String BUNDLE_DOWNLOAD_MESSAGE = "BUNDLE_DOWNLOAD_MESSAGE";

    private final String BUNDLE_DOWNLOAD_FILENAME = "BUNDLE_DOWNLOAD_FILENAME";

    private final String BUNDLE_DOWNLOAD_PATH = "BUNDLE_DOWNLOAD_PATH";

    public UpdateAppRequest(Context context, int type, UpdateAppStateListener listener) {
        mContext = context;
        mType = type;
        // RequestData takes its field values from ConfigManager and the default locale right here,
        // so the request reflects the state at construction, and a non-numeric browser id or
        // version makes this constructor throw NumberFormatException.
        mData = new RequestData();
        mListener = listener;
        mMainHandler = new MainThreadHandler(context.getMainLooper());
    }

    /**
     * Performs the remote call synchronously, so the caller's thread blocks until the reply
     * arrives or the call fails.
     */
    public void sendRequest() {
        //定时--24小时检索一次
        if (mType == UpdateManager.UPDATE_APP_TYPE_AUTO) {
            Date date = new Date();
            long lastUpdateDate = ConfigManager.getLong("apkUpdateDate", -1L);
            // Both times are milliseconds truncated to seconds: a stored 1,000,000,000 and a
            // current 1,050,000,000 give 50,000 s, under 86,400, so the automatic check is
            // skipped. A stored -1 means no check has been recorded yet.
            if (lastUpdateDate != -1L && (date.getTime() / 1000 - lastUpdateDate / 1000) < (24 * 3600)) {
                return;
            }
        } else {
            updateAppStartCheckingPrompt();
        }
        // The app metadata value, when present, overrides the built-in server address.
        String serverUrl = ConfigManager.getMetaDataString("apk_update_server");
        if (serverUrl == null) {
            serverUrl = "https://updates.example/custbrwupdate";
        }
        RemoteService remoteService = RemoteService.getInstant(serverUrl);
        try {
            // Any exception from this call or from the JSON parsing below falls into the catch at
            // the end.
            String response = remoteService.invoke(mData, String.class, mContext);
            if (mType == UpdateManager.UPDATE_APP_TYPE_CUSTOM) {
                updateAppEndCheckingPrompt();
            }
            // A reply that is not a JSON object throws here. A missing field does not, because
            // UpdateAppResponseInfo catches its own errors and leaves that field and the ones
            // after it at null or 0, and a null tag then ends the check below.
            JSONObject obj = new JSONObject(response);
            mResponseData = new UpdateAppResponseInfo(obj);
            //正常
            if (null == mResponseData.mTag || !mResponseData.mTag.equals("TDFM34SFL")) {
            	//若Tag为空，表明返回格式出错
            	return;
            }
            //无应用更新
            if (mResponseData.mCode == 500) {
                // Code 500 returns without touching apkUpdateDate, so the next automatic check is
                // not throttled.
                return;
            }
            //无新应用
            if (mResponseData.mCode == 300) {
                // Code 300 stores the server time, which RequestData sends back as firsttime on
                // later checks, and restarts the 24-hour throttle.
                ConfigManager.putLong("firstrequesttime", mResponseData.mServerTime);
                ConfigManager.putLong("apkUpdateDate", System.currentTimeMillis());
                if (mType == UpdateManager.UPDATE_APP_TYPE_AUTO) {
                    return;
                } else if (mType == UpdateManager.UPDATE_APP_TYPE_CUSTOM) {
                    updateAppRequestAlreadyLatest();
                    return;
                }
            }
            //该应用在该网段受限
            if (mResponseData.mCode == 201) {
                // Code 201 restarts the throttle like 300 but leaves firstrequesttime unchanged.
                ConfigManager.putLong("apkUpdateDate", System.currentTimeMillis());
                if (mType == UpdateManager.UPDATE_APP_TYPE_AUTO) {
                    return;
                } else if (mType == UpdateManager.UPDATE_APP_TYPE_CUSTOM) {
                    updateAppRequestAlreadyLatest();
                    return;
                }
            }  
            // An update applies only with code 200 and an offered version above the local one. For
            // example, 42 offered against 41 local goes on, while 41 against 41 drops to the else
            // branch. A non-numeric local version throws and reaches the catch.
            if (mResponseData.mAppVersion > Integer.parseInt(ConfigManager.getVersion()) && mResponseData.mCode == 200) {
                // With updatetype 1, the download starts unasked whenever any network is up.
                // Otherwise the user is asked, unless this is an automatic check on Wi-Fi, which
                // becomes an unasked download.
                if (mResponseData.mUpdateType == 1) {
                    if (NetworkManager.isWifiAvailable() || NetworkManager.isMobileAvailable()) {
                        mResponseData.mUpdateType = 1;
                        if (needsDownload()) {
                            UpdateAppDownloadRequest.startDownload(mContext, mResponseData, mListener);
                        }
                    }
                } else {
                    if (mType == UpdateManager.UPDATE_APP_TYPE_AUTO && NetworkManager.isWifiAvailable()) {
                        // The downloader receives 1 here, while onClick passes 0 for a download
                        // the user confirmed.
                        mResponseData.mUpdateType = 1;
                        if (needsDownload()) {
                            UpdateAppDownloadRequest.startDownload(mContext, mResponseData, mListener);
                        }
                    } else {
                        // needsDownload may open the install dialog for a file already fetched
                        // from the same URL, and then no prompt is shown.
                        if (needsDownload()) {
                            updateAppRequestAlertDialog();
                        }
                    }
                }
            } else {
                // Reached for an older or equal version or any code other than 200; only a
                // user-started check reports that nothing newer exists.
                if (mType == UpdateManager.UPDATE_APP_TYPE_CUSTOM) {
                    updateAppRequestAlreadyLatest();
                }
            }
        } catch (Exception e) {
            // Every failure posts the end-checking message, but only a user-started check also
            // toasts an error and calls updateAppFailed.
            updateAppEndCheckingPrompt();
           
        	e.printStackTrace(); 
            if (mType == UpdateManager.UPDATE_APP_TYPE_CUSTOM) {
                updateAppRequestFailed();
                if(null != mListener){
                	mListener.updateAppFailed();
                }
            }
        }
        
    }

    /**
     * Each of these helpers posts one message code to mMainHandler, which performs the matching UI
     * action on the main thread.
     */
    public void updateAppStartCheckingPrompt() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_START_CHECKING_PROMPT).sendToTarget();
    }

    public void updateAppEndCheckingPrompt() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_END_CHECKING_PROMPT).sendToTarget();
    }

    public void updateAppRequestAlreadyLatest() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_ALREADY_LASTEST).sendToTarget();
    }

    /**
     * The server's update text rides along as the message object and reaches the listener together
     * with this object as click handler.
     */
    public void updateAppRequestAlertDialog() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_ALERT_DIALOG,
                mResponseData.mUpdateMessage).sendToTarget();
    }

    public void updateAppRequestFailed() {
        mMainHandler.obtainMessage(MainThreadHandler.UPDATE_APPLICATION_FAILED).sendToTarget();
    }

    /**
     * The positive button starts a download passing update type 0. The negative button restarts
     * the 24-hour throttle, so automatic checks stop asking for a day. Other buttons do nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) { // 升级
            mResponseData.mUpdateType = 0;
            UpdateAppDownloadRequest.startDownload(mContext, mResponseData, mListener);
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {// 24小时保存
            ConfigManager.putLong("apkUpdateDate", System.currentTimeMillis());
        }
    }

    /**
     * The file name is the server's browsername with .apk appended, placed in the package update
     * folder; null when that folder is unavailable.
     */
    private File getFile() {
        File file = IOUtils.getPackageUpdateFolder();
        if (file != null) {
            return new File(file, mResponseData.mAppName);
        }
        return null;
    }

    /**
     * Stores the URL just served so a later check can recognise the fetched file, restarts the
     * throttle, then opens DownloadApkDialog; FLAG_ACTIVITY_NEW_TASK lets a context that is not an
     * activity start it.
     */
    public void updateApkInstall() {
        ConfigManager.putString("apkUpdateUrl", mResponseData.mUpdateUrl);
        ConfigManager.putLong("apkUpdateDate", System.currentTimeMillis());
        String message = null;
        // On mobile data the message names the apk; if building it throws, message stays null.
        if (NetworkManager.isMobileAvailable()) {
            try {
                message = 
                        mResponseData.mAppName + mContext.getResources().getString(R.string.download_apk_toast_message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            message = mContext.getResources().getString(R.string.update_wifi_messge);
        }

        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_DOWNLOAD_FILENAME, mResponseData.mAppName);
        bundle.putString(BUNDLE_DOWNLOAD_TITLE, mContext.getResources().getString(R.string.update_newVersionDetect));
        // Concatenating with "" turns a null message into the text "null".
        bundle.putString(BUNDLE_DOWNLOAD_MESSAGE, "" + message);
        bundle.putString(BUNDLE_DOWNLOAD_PATH, "memory");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BUNDLE_DOWNLOAD, bundle);
        intent.setClass(mContext, DownloadApkDialog.class);
        mContext.startActivity(intent);
    }

    /**
     * Returns false, after opening the install dialog, only when the stored URL equals the one
     * just served and the target file exists. For example, a second check serving the same URL
     * with the apk still on disk skips the download. A different URL, a missing file or no stored
     * URL returns true.
     */
    private boolean needsDownload() {
        File file = getFile();
        String updateUrl = ConfigManager.getString("apkUpdateUrl", null);
        if (updateUrl != null && updateUrl.equals(mResponseData.mUpdateUrl) && file != null && file.exists()) {
            // 同一次获取的地址并底包存在，弹框下载
            updateApkInstall();
            return false;
        }
        return true;
    }
    
    /**
     * Calls the downloader's static stopDownload; no reference to this request is passed.
     */
    public void stopDownload(){
    	UpdateAppDownloadRequest.stopDownload();
    }

    /**
     * Request body handed to RemoteService. Java code never reads these fields, hence the
     * suppressions. The reply must carry the same tag value for sendRequest to accept it.
     */
    private class RequestData {
        @SuppressWarnings("unused")
        private String tag = "TDFM34SFL";

        @SuppressWarnings("unused")
        private String optype = "apkupdate";

        @SuppressWarnings("unused")
        private int appid = ConfigManager.getMetaDataInt("appid");

        @SuppressWarnings("unused")
        private int appversion = ConfigManager.getVersionCode();

        @SuppressWarnings("unused")
        private int browserid = Integer.parseInt(ConfigManager.getBrowserId());

        @SuppressWarnings("unused")
        private int browserver = Integer.parseInt(ConfigManager.getVersion());

        /**
         * Server time saved from an earlier code-300 reply, or 0 before any.
         */
        @SuppressWarnings("unused")
        private long firsttime = ConfigManager.getLong("firstrequesttime", 0L);

        @SuppressWarnings("unused")
        private String language = Locale.getDefault().getLanguage();

        public RequestData() {
        
        }

    }

    /**
     * Lives on the main looper and maps each message code to a toast or a listener callback,
     * skipping callbacks when no listener was given.
     */
    private class MainThreadHandler extends Handler {

        public static final int UPDATE_APPLICATION_FAILED = 0;

        public static final int UPDATE_APPLICATION_ALREADY_LASTEST = 1;

        public static final int UPDATE_APPLICATION_ALERT_DIALOG = 2;

        public static final int UPDATE_APPLICATION_START_CHECKING_PROMPT = 3;

        public static final int UPDATE_APPLICATION_END_CHECKING_PROMPT = 4;

        public MainThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_APPLICATION_FAILED:
                Toast.makeText(mContext, 
                        mContext.getResources().getString(R.string.update_data_err), Toast.LENGTH_SHORT).show();
                break;
            case UPDATE_APPLICATION_ALREADY_LASTEST:
                Toast.makeText(mContext, 
                        mContext.getResources().getString(R.string.update_latestVersion), Toast.LENGTH_SHORT).show();
                break;
            case UPDATE_APPLICATION_ALERT_DIALOG:
                String updateMessage = (String)msg.obj;
                if (null != mListener) {
                    // Passing this request as click listener routes the dialog's buttons to
                    // onClick.
                    mListener.updateAlertDialog(updateMessage, UpdateAppRequest.this);
                }
                break;
            case UPDATE_APPLICATION_START_CHECKING_PROMPT:
                if (null != mListener) {
                    mListener.updateAppStartChecking();
                }
                break;
            case UPDATE_APPLICATION_END_CHECKING_PROMPT:
                if (null != mListener) {
                    mListener.updateAppEndChecking();
                }
                break;
            default:
                break;
            }
        }
    }

}
