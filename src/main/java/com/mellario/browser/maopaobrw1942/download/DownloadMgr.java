/*
 * A process-wide singleton that starts one Download thread per request and tracks the threads in
 * mDownloads, with every access synchronized on that list. download chooses a free file name,
 * lists the thread and starts it. The thread streams the HTTP body to the file and deletes the
 * file unless it finished. It then removes itself from the list and may post a toast to the main
 * thread. DownloadDestroy flags every thread to stop and clears the singleton, so the next
 * getInstance builds a new manager.
 */
package com.mellario.browser.maopaobrw1942.download;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.mellario.browser.maopaobrw1942.R;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Downloads the files pages offer, each in a background thread, into the downloads folder. */
public class DownloadMgr {

    private static DownloadMgr mInstance = null;

    private final Context mContext;
    private final boolean mShowToast;
    private final boolean mOverwrite;
    private final List<Download> mDownloads = new ArrayList<Download>();

    /** showToast: say when a download ends; overwrite: replace a file of the same name. */
    public static DownloadMgr createInstance(Context context, boolean showToast, boolean overwrite) {
        // The flags count only on the first call; later calls return the existing manager whatever
        // they pass. getInstance gives toasts on and overwrite off only when it is the call that
        // creates the manager.
        if (mInstance == null) {
            mInstance = new DownloadMgr(context, showToast, overwrite);
        }
        return mInstance;
    }

    public static DownloadMgr getInstance() {
        return createInstance(ApplicationUtils.Context, true, false);
    }

    private DownloadMgr(Context context, boolean showToast, boolean overwrite) {
        mContext = context;
        mShowToast = showToast;
        mOverwrite = overwrite;
    }

    /** The number of downloads under way. */
    public int getDownloadingSize() {
        synchronized (mDownloads) {
            return mDownloads.size();
        }
    }

    /** Stops every download under way. */
    public void DownloadDestroy() {
        synchronized (mDownloads) {
            for (Download download : mDownloads) {
                download.mStopped = true;
            }
            mDownloads.clear();
        }
        mInstance = null;
    }

    /** Saves the file at url in the background; returns where it goes. */
    public File download(String url, String contentDisposition, String mimeType) {
        // getExternalFilesDir returns null when external storage is unavailable, so an internal
        // "download" folder is used instead.
        File folder = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (folder == null) {
            folder = new File(mContext.getFilesDir(), "download");
        }
        folder.mkdirs();
        // guessFileName builds the name from the Content-Disposition value, the URL path and the
        // MIME type.
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        File file = new File(folder, name);
        // Without overwrite, a numeric prefix counts up until a free name is found. For example,
        // with report.pdf and 1-report.pdf taken, the file becomes 2-report.pdf.
        for (int i = 1; !mOverwrite && file.exists(); i++) {
            file = new File(folder, i + "-" + name);
        }
        Download download = new Download(url, file);
        // The download is listed before it starts, so getDownloadingSize already counts it when
        // this method returns.
        synchronized (mDownloads) {
            mDownloads.add(download);
        }
        download.start();
        return file;
    }

    private class Download extends Thread {
        private final String mUrl;
        private final File mFile;
        /**
         * volatile, so a stop set by DownloadDestroy on another thread is seen by the read loop.
         */
        private volatile boolean mStopped = false;

        Download(String url, File file) {
            super("Download " + file.getName());
            mUrl = url;
            mFile = file;
        }

        @Override
        public void run() {
            boolean done = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                connection.setConnectTimeout(30000);
                // Short reads let a stopped download end at once; 30 in a row without data fail it.
                connection.setReadTimeout(1000);
                InputStream is = connection.getInputStream();
                FileOutputStream fos = new FileOutputStream(mFile);
                byte[] buffer = new byte[8192];
                int read = 0;
                int waits = 0;
                // read starts at 0 so the loop is entered. It ends at -1 (end of stream) or when
                // the download is stopped, and a zero-byte read writes nothing.
                while (!mStopped && read >= 0) {
                    try {
                        read = is.read(buffer);
                        waits = 0;
                    } catch (SocketTimeoutException e) {
                        // The counter resets on every successful read. The rethrown timeout
                        // reaches the outer catch, which leaves done false, so the partial file is
                        // deleted.
                        if (++waits == 30) {
                            throw e;
                        }
                        continue;
                    }
                    if (read > 0) {
                        fos.write(buffer, 0, read);
                    }
                }
                fos.close();
                is.close();
                // A stopped download does not count as done, so its partial file is deleted too.
                done = !mStopped;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!done) {
                    mFile.delete();
                }
                synchronized (mDownloads) {
                    // Removal happens in finally, so the count drops for finished, failed and
                    // stopped downloads alike.
                    mDownloads.remove(this);
                }
            }
            // Stopped downloads, including every one ended by DownloadDestroy, show no toast. A
            // Toast must be shown from the main looper, so it is posted through a Handler.
            if (mShowToast && !mStopped) {
                final String text = mContext.getString(done ? R.string.DownloadNotification_DownloadComplete
                        : R.string.DownloadNotification_DownloadFailed) + ": " + mFile.getName();
                new android.os.Handler(mContext.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
