/*
 * Downloads an app update package on a background thread, resumes a partial .dt file with an HTTP
 * Range request, retries up to four times with 15-second pauses, and then opens DownloadApkDialog.
 * One shared instance lives in a static field: startDownload reuses it and starts a fresh Thread
 * only when the previous one is no longer alive, and stopDownload sets the volatile mStop flag
 * that recvData checks between chunks. run skips the transfer when the stored apkUpdateUrl matches
 * and the package file already exists. When mUpdateType is 0, progress, success and failure are
 * shown as notifications.
 */
package com.mellario.browser.maopaobrw1942.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.download.DownloadApkDialog;
import com.mellario.browser.maopaobrw1942.network.NetworkManager;
import com.mellario.browser.maopaobrw1942.utils.APNManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;
import com.mellario.browser.maopaobrw1942.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Random;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateAppDownloadRequest implements Runnable {

    /**
     * Reused by startDownload; stopDownload clears it, so the next startDownload builds a new
     * instance while an old thread may still be finishing.
     */
    private static UpdateAppDownloadRequest mInstance = null;

    private Context mContext;
    private UpdateAppStateListener mListener = null;

    private UpdateAppResponseInfo mInfo;

    private Thread mThread = null;
    /**
     * Volatile because it is written from the caller's thread and read on the download thread.
     */
    private volatile boolean mStop = false;

    // Notification
    private Notification mNotification = null;
    /**
     * Stays 0 until createNotification picks a random id; the end notification reuses the same id
     * so it replaces the progress one.
     */
    private int mNotificationId = 0;

    public static void startDownload(Context context, UpdateAppResponseInfo info,
            UpdateAppStateListener listener) {
        if (mInstance == null) {
            mInstance = new UpdateAppDownloadRequest();
        }
        mInstance.startThread(context, info, listener);
    }

    public static void stopDownload() {
        // The running thread still holds its instance through the Runnable, sees mStop at its next
        // check and ends without renaming the temp file.
        if (mInstance != null) {
            mInstance.mStop = true;
        }
        mInstance = null;
    }

    /**
     * The unstarted Thread exists only so the first startThread can call isAlive; it is replaced
     * before anything is started.
     */
    public UpdateAppDownloadRequest() {

        mStop = false;
        mThread = new Thread(this);

        mThread.setName("Update App Thread" + mThread);
    }

    private void startThread(Context context, UpdateAppResponseInfo info,
            UpdateAppStateListener listener) {

        // A null info keeps the previous mInfo, so a restart can reuse the last response.
        if (info != null) {
            mInfo = info;
        }
        // While a thread is alive, a second call only swaps mInfo; context, listener and retry
        // count stay as they were.
        if (!mThread.isAlive()) {

            mContext = context;
            mListener = listener;
            mStop = false;
            mRetryCount = 0;

            // A Thread cannot be started twice, so each run needs a new one.
            mThread = new Thread(this);
            mThread.setName("Update App Thread " + mThread);

            mThread.start();
        }
    }

    private File getFile() {
        File downloadFolder = IOUtils.getPackageUpdateFolder();
        // Yields null when the app name is null or points outside the update folder; run returns
        // early in that case.
        return resolveInFolder(downloadFolder, mInfo.mAppName);
    }

    private File getTempFile() {
        File downloadFolder = IOUtils.getPackageUpdateFolder();
        return resolveInFolder(downloadFolder, mInfo.mAppName + ".dt");
    }

    /**
     * Returns the file only when name resolves to a direct child of folder after canonicalisation.
     * Example: "app.apk" gives folder/app.apk, while "../app.apk" or "sub/app.apk" have another
     * parent and give null; an IOException also gives null.
     */
    private File resolveInFolder(File folder, String name) {
        if (folder == null || name == null) {
            return null;
        }
        File file = new File(folder, name);
        try {
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(folder.getCanonicalFile())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Runs on the download thread. Each retry re-enters this method from downloadRetry, so up to
     * four nested calls can follow the first.
     */
    public void downloadApp() {

        HttpURLConnection connection = null;
        try {
            File downloadFile = getFile();
            File downloadTempFile = getTempFile();

            // The size of an existing temp file becomes the resume offset; 0 means a fresh
            // download.
            long file_length = 0;
            if (downloadTempFile.exists()) {
                file_length = downloadTempFile.length();
            } else {
                downloadTempFile.createNewFile();
            }

            URL url = new URL(mInfo.mUpdateUrl);

            // When APNManager reports type 1 the connection goes through the system default HTTP
            // proxy; otherwise it connects directly.
            if (APNManager.checkApnType(ApplicationUtils.Context) == 1) {
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(android.net.Proxy.getDefaultHost(),
                                android.net.Proxy.getDefaultPort()));
                connection = (HttpURLConnection) url.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection
                    .addRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66");
            // An empty Accept-Encoding asks for the body without compression, so bytes received
            // match bytes on disk and the Range offset stays valid.
            connection.setRequestProperty("Accept-Encoding", "");
            if (file_length > 0) {
                // Example: a temp file of 1000 bytes sends "Range: bytes=1000-".
                connection.addRequestProperty("Range", "bytes=" + file_length + "-");
            }

            // The timeouts pass through BasicHttpParams and are read straight back; both come out
            // as 30000 ms.
            final HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
            connection.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(httpParameters));
            connection.setReadTimeout(HttpConnectionParams.getSoTimeout(httpParameters));

            InputStream is = connection.getInputStream();
            // Bytes still to come in this response, or -1 when the server does not say.
            int length = connection.getContentLength();
            int start = checkRetran(connection, downloadTempFile);

            // A resume is kept only when the server's start matches the local length. Example:
            // local 1000 and "Content-Range: bytes 1000-4999/5000" give start 1000 and the
            // transfer continues; a server that ignores Range sends no Content-Range, start is 0,
            // the temp file is deleted and the retry begins from scratch. For a fresh download
            // both are 0.
            if (start != file_length) {
                is.close();
                connection.disconnect();
                downloadTempFile.delete();

                if (mRetryCount < 4) {
                    mRetryCount++;
                    downloadRetry();
                }
            } else {
                // Example: 4000 bytes remaining plus 1000 on disk gives 5000, so progress covers
                // the whole package; an unknown length of -1 on a fresh download gives -1 and
                // progress stays unset.
                mTotalLength = length + file_length;

                // recvData returns true on error, so true leads to a retry, or after four retries
                // to a failure notification.
                if (recvData(connection, is, downloadFile, downloadTempFile)) {
                    if (mRetryCount < 4) {
                        mRetryCount++;
                        downloadRetry();
                    } else {
                        updateNotificationOnEnd(true);
                    }
                }
            }
        } catch (Exception e) {
            if (connection != null) {
                connection.disconnect();
            }
            // Any exception, including a null file or a Content-Range without digits, is handled
            // like a failed transfer: retry, or after four retries a failure notification.
            if (mRetryCount < 4) {
                mRetryCount++;
                downloadRetry();
            } else {
                updateNotificationOnEnd(true);

                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the number before the first dash in Content-Range. Example: "bytes 1000-4999/5000" has
     * its first digit at index 6 and dash at 10, so substring "1000" gives 1000. A missing header
     * becomes "", has no dash and gives 0; a dash with no digit before it parses "" and throws
     * NumberFormatException.
     */
    private int checkRetran(HttpURLConnection conn, File downloadTempFile) {

        conn.getHeaderField("Etag");
        conn.getHeaderField("Last-Modified");
        String contentRange = conn.getHeaderField("Content-Range");
        if (contentRange == null) {
            contentRange = "";
        }
        int start = 0, dash;
        dash = contentRange.indexOf('-');
        if ((dash >= 0)) {
            int bpos = 0;
            for (; bpos < dash; bpos++) {
                if (contentRange.charAt(bpos) >= '0' && contentRange.charAt(bpos) <= '9') {
                    break;
                }
            }
            start = Integer.parseInt(contentRange.substring(bpos, dash));
        }

        return start;
    }

    /**
     * Appends the response body to the temp file; returns true when reading, writing or closing
     * failed. On success, and unless stopped, it moves the temp file to the final name and starts
     * the install prompt.
     */
    private boolean recvData(URLConnection conn, InputStream is, File downloadFile,
            File downloadTempFile) {
        boolean bError = false;

        // save data
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileoutStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(is);
            // Append mode keeps the bytes already on disk, matching the offset sent in the Range
            // header.
            fileoutStream = new FileOutputStream(downloadTempFile, true/* append */);

            // temporary data buffer
            byte[] buffer = new byte[4096];

            // Counting starts from the bytes already stored so the percentage covers the whole
            // package.
            long file_length = downloadTempFile.length();
            long lastTime = 0;
            do {
                int read = bufferedInputStream.read(buffer);
                if (read <= 0 || mStop) {
                    break;
                }

                // save to temp file.
                fileoutStream.write(buffer, 0, read);

                file_length += read;

                long currentTime = new Date().getTime();
                // The notification is refreshed at most once a second; lastTime 0 makes the first
                // chunk always update it.
                if (lastTime == 0 || currentTime - lastTime > 1000 /* 1 second */) {
                    if (mTotalLength > 0) {
                        // Example: 2500 bytes of 5000 gives 2500 * 100 / 5000 = 50; the product is
                        // taken as long before the cast to int.
                        mProgress = (int) (file_length * 100 / mTotalLength);
                    }
                    updateNotification();
                    lastTime = currentTime;
                }

                // Checked again after the write so a stop takes effect without waiting for the
                // next read.
                if (mStop) {
                    break;
                }
            } while (true);

        } catch (Exception e) {
            bError = true;

            e.printStackTrace();
        }

        // save file
        try {
            bufferedInputStream.close();
            fileoutStream.close();
        } catch (Exception e) {
            bError = true;
            e.printStackTrace();
        }

        if (!bError) {
            // A stopped download keeps both the old package and the partial temp file.
            if (!mStop && downloadFile.exists()) {
                downloadFile.delete();
            }
            // update file name.
            if (!mStop) {
                downloadTempFile.renameTo(downloadFile);
                // Mode 644 gives other processes read access to the package file.
                String cmd = "chmod 644 " + downloadFile.getPath();
                try {
                    Runtime.getRuntime().exec(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When mStop is set this cancels the notification, and updateApkInstall does nothing.
            updateNotificationOnEnd(false);
            updateApkInstall();
        }
        return bError;
    }

    /**
     * Counts retries for the current start; startThread resets it to 0.
     */
    private int mRetryCount = 0;

    private void downloadRetry() {
        try {
            // Wait 15 seconds and retry
            Thread.sleep(15000);
            downloadApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createNotification() {
        // Only update type 0 shows notifications; any other type downloads silently.
        if (mInfo.mUpdateType == 0) {
            mNotificationId = new Random().nextInt(Integer.MAX_VALUE);

            mNotification = new Notification(R.drawable.download_anim, mContext
                    .getString(R.string.DownloadNotification_DownloadStart),
                    System.currentTimeMillis());

            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.setPackage("com.mellario.browser.maopaobrw1942");
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification opens the app's launcher activity.
            PendingIntent contentIntent = PendingIntent
                    .getActivity(mContext, 0, notificationIntent, 0);

            mNotification.setLatestEventInfo(mContext,
                    mContext.getString(R.string.DownloadNotification_DownloadInProgress),
                    mInfo.mAppName, contentIntent);
        }
    }

    private void updateNotification() {
        if (mInfo.mUpdateType == 0) {
            // Created lazily on the first progress update.
            if (mNotification == null) {
                createNotification();
            }

            Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
            notificationIntent.setPackage("com.mellario.browser.maopaobrw1942");
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent contentIntent = PendingIntent
                    .getActivity(mContext, 0, notificationIntent, 0);

            // The title carries the percent, for example the in-progress text followed by 50%.
            mNotification.setLatestEventInfo(mContext,
                    mContext.getString(R.string.DownloadNotification_DownloadInProgress) + mProgress
                            + "%", mInfo.mAppName, contentIntent);

            NotificationManager nm = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(mNotificationId, mNotification);
        }
    }

    private void updateNotificationOnEnd(boolean error) {
        // A stop cancels the notification instead of reporting success or failure.
        if (mStop) {
            // clean notification if user cancels.
            NotificationManager nm = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(mNotificationId);
        } else {
            // create a new success/failed notification
            if (mInfo.mUpdateType == 0) {
                String stringId;
                Intent i;

                if (error) {
                    stringId = mContext.getString(R.string.DownloadNotification_DownloadFailed);

                    // show main page of the application
                    i = new Intent(Intent.ACTION_MAIN);
                    i.setPackage("com.mellario.browser.maopaobrw1942");
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                } else {
                    stringId = mContext.getString(R.string.DownloadNotification_DownloadComplete);

                    File downloadFile = getFile();

                    // show installation dialog for the downloaded file
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setDataAndType(Uri.fromFile(downloadFile),
                            "application/vnd.android.package-archive");
                }

                Notification n = new Notification(R.drawable.stat_sys_download, stringId,
                        System.currentTimeMillis());

                // FLAG_AUTO_CANCEL removes the end notification once it is tapped.
                n.flags |= Notification.FLAG_AUTO_CANCEL;

                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, i, 0);

                n.setLatestEventInfo(mContext, stringId, mInfo.mAppName, contentIntent);

                NotificationManager nm = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(mNotificationId, n);
            }
        }
    }

    public void updateApkInstall() {
        if (!mStop) {
            // run compares this stored URL to reuse the downloaded file on a later start.
            ConfigManager.putString("apkUpdateUrl", mInfo.mUpdateUrl);
            ConfigManager.putLong("apkUpdateDate", System.currentTimeMillis());
            String messge = null;
            // On mobile data the message is the app name followed by a resource string; otherwise
            // a separate resource string is used.
            if (NetworkManager.isMobileAvailable()) {
                try {
                    messge = mInfo.mAppName
                            + mContext.getResources().getString(R.string.download_apk_toast_message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                messge = mContext.getResources().getString(R.string.update_wifi_messge);
            }
            Bundle download = new Bundle();
            download.putString(BUNDLE_DOWNLOAD_FILENAME, mInfo.mAppName);
            download.putString(BUNDLE_DOWNLOAD_TITLE,
                    mContext.getResources().getString(R.string.update_newVersionDetect));
            // Concatenating with "" turns a null message into the text "null" when building the
            // mobile message threw.
            download.putString(BUNDLE_DOWNLOAD_MESSAGE, messge + "");
            download.putString(BUNDLE_DOWNLOAD_PATH, "memory");
            Intent down = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that is not an
            // Activity.
            down.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            down.putExtra(BUNDLE_DOWNLOAD, download);
            down.setClass(mContext, DownloadApkDialog.class);
            mContext.startActivity(down);
        }
    }

    /**
     * Keys of the Bundle passed to DownloadApkDialog as the BUNDLE_DOWNLOAD extra.
     */
    private final String BUNDLE_DOWNLOAD = "BUNDLE_DOWNLOAD";
    private final String BUNDLE_DOWNLOAD_TITLE = "BUNDLE_DOWNLOAD_TITLE";
    private final String BUNDLE_DOWNLOAD_MESSAGE = "BUNDLE_DOWNLOAD_MESSAGE";
    private final String BUNDLE_DOWNLOAD_FILENAME = "BUNDLE_DOWNLOAD_FILENAME";
    private final String BUNDLE_DOWNLOAD_PATH = "BUNDLE_DOWNLOAD_PATH";

    /**
     * Percent done, 0 to 100, and full package size in bytes; a total of 0 or less leaves
     * mProgress unchanged.
     */
    private int mProgress = 0;
    private long mTotalLength = 0;

    @Override
    public void run() {

        // A null package file means the app name did not resolve inside the update folder, so
        // nothing is downloaded.
        File downloadFile = getFile();
        if (downloadFile == null) {
            return;
        }
        String url = ConfigManager.getString("apkUpdateUrl", null);

        // reuse an already downloaded package for the same update url
        if (url != null && url.equals(mInfo.mUpdateUrl) && downloadFile.exists()) {
            updateApkInstall();
        } else {
            downloadApp();
        }
    }
}
