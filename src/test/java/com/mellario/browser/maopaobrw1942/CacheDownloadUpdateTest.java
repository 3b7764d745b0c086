/*
 * Robolectric tests of the browser's web cache, file downloads and app update flow, run against
 * the stub server and per-test reset that BrowserTestSupport provides. Most tests start
 * MainController and reach its WebView, download listener or options menu directly. Cache tests
 * send messages to TabWebViewWorker's handler and use drainWorker to wait until that looper has
 * handled them. Update tests count the stub server's recorded apkupdate requests and read the
 * dialogs, notifications and activity intents that Robolectric records.
 */
package com.mellario.browser.maopaobrw1942;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.download.DownloadApkDialog;
import com.mellario.browser.maopaobrw1942.download.DownloadMgr;
import com.mellario.browser.maopaobrw1942.main.CustomCacheManager;
import com.mellario.browser.maopaobrw1942.main.Headers;
import com.mellario.browser.maopaobrw1942.main.MainController;
import com.mellario.browser.maopaobrw1942.main.SystemManager;
import com.mellario.browser.maopaobrw1942.tab.TabWebViewWorker;
import com.mellario.browser.maopaobrw1942.update.UpdateAppDownloadRequest;
import com.mellario.browser.maopaobrw1942.update.UpdateAppResponseInfo;
import com.mellario.browser.maopaobrw1942.update.UpdateManager;
import com.mellario.browser.maopaobrw1942.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CacheDownloadUpdateTest.PostedNotifications.class)
public class CacheDownloadUpdateTest extends BrowserTestSupport {

    /** Keeps the title of every notification posted; the manager keeps only the last one of an id. */
    @Implements(NotificationManager.class)
    public static class PostedNotifications extends ShadowNotificationManager {
        /**
         * Static, so it lasts across tests; the test that reads it clears it first. A
         * copy-on-write list lets the assertion stream over it while another thread may still be
         * adding.
         */
        static final List<String> TITLES = new CopyOnWriteArrayList<String>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // String.valueOf records a notification with no title as "null" instead of throwing.
            TITLES.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
            // Passing the call on keeps the default shadow's record, which getAllNotifications
            // reads later in the update test.
            super.notify(tag, id, notification);
        }
    }

    /**
     * Fetched by loopback address; the cache test swaps in "localhost" to reach the same server
     * file under a different URL.
     */
    private static final String PAGE = "http://127.0.0.1:8642/files/page.html";

    private Application app;

    @Before
    public void homePage() {
        app = RuntimeEnvironment.getApplication();
        // Written to the default-preferences file with commit, which writes synchronously, so the
        // home page is about:blank before each test's activity reads it.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString("GeneralHomePage", "about:blank").commit();
    }

    private static WebView webView(MainController main) {
        // The tab's WebView is taken to be the first child of the content container; the cast
        // fails if it isn't.
        return (WebView) ((android.view.ViewGroup) main.findViewById(R.id.MainController_Content)).getChildAt(0);
    }

    private static String fetch(WebView view, String url) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // Calls the app's WebViewClient the way the WebView would for a main-frame GET, so the
        // app's own interception and caching path produces the response.
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
        return new String(response.getData().readAllBytes(), "UTF-8");
    }

    /** Waits until the cache worker has handled what was sent to it. */
    private static void drainWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The worker's looper handles messages in order, so when this posted countDown runs,
        // everything sent to the handler before it has been handled.
        TabWebViewWorker.getHandler().post(done::countDown);
        done.await();
    }

    @Test
    public void aFetchedPageIsServedFromTheCacheWhileFresh() throws Exception {
        MainController main = Robolectric.buildActivity(MainController.class).setup().get();
        String first = fetch(webView(main), PAGE);
        assertTrue(first.contains("Stub page"));
        // The cached copy is written by the worker, so the lookup waits until the worker has
        // handled the add.
        drainWorker();
        assertNotNull(CustomCacheManager.getCacheFile(PAGE, 0));
        Files.write(new File(serverData, "files/page.html").toPath(), "changed".getBytes());
        // The server file changed but the same URL returns the first body, so this fetch came from
        // the cache.
        assertEquals(first, fetch(webView(main), PAGE));
        // The localhost URL matches no cached entry, so it reaches the server and gets the new
        // content.
        assertEquals("changed", fetch(webView(main), PAGE.replace("127.0.0.1", "localhost")));
    }

    /** The bodies handed to the worker that it has not closed. */
    private static final List<String> OPEN = new CopyOnWriteArrayList<String>();

    /**
     * Builds the CacheAddData the worker receives: size is the real body length, declared is the
     * Content-Length header value, and max-age=600 keeps the entry fresh.
     */
    private static void add(String url, int size, long declared, int status) {
        TabWebViewWorker.CacheAddData data = new TabWebViewWorker.CacheAddData();
        data.mUrl = url;
        data.mStatusCode = status;
        data.mMimeType = "text/html";
        data.mHeaders = new Headers(Map.of("Content-Length", List.of(String.valueOf(declared)),
                "Cache-Control", List.of("max-age=600")), System.currentTimeMillis());
        // Recorded before sending, so the entry stays in OPEN until the worker closes the body
        // stream.
        OPEN.add(url);
        data.is = new ByteArrayInputStream(new byte[size]) {
            @Override
            public void close() {
                OPEN.remove(url);
            }
        };
        TabWebViewWorker.getHandler().obtainMessage(TabWebViewWorker.MSG_ADD_CACHE, data).sendToTarget();
    }

    @Test
    public void theCacheDropsOversizedEntriesTrimsAndClears() throws Exception {
        CustomCacheManager.init(app);
        // Byte arrays take an int size, so the per-entry cap is narrowed to int.
        int big = (int) CustomCacheManager.CACHE_MAX_SIZE;
        add("http://a.example/over", big + 1, big + 1, 200);
        // Declares only 10 bytes but sends big+1, so only the body's real size can lead the worker
        // to drop it.
        add("http://a.example/undeclared", big + 1, 10, 200);
        add("http://a.example/missing", 10, 10, 404);
        for (int i = 0; i < 5; i++) {
            add("http://a.example/" + i, big - 1, big - 1, 200);
        }
        drainWorker();
        // Every body, whether dropped, a 404, or stored, must have been closed by the worker.
        assertEquals(List.of(), OPEN);
        assertNull(CustomCacheManager.getCacheFile("http://a.example/over", 0));
        assertNull(CustomCacheManager.getCacheFile("http://a.example/undeclared", 0));
        assertNotNull(CustomCacheManager.getCacheFile("http://a.example/0", 0));
        TabWebViewWorker.getHandler().sendEmptyMessage(TabWebViewWorker.MSG_TRIM_CACHE);
        drainWorker();
        // Entry 0, the first added, is gone after the trim, while entry 4, the last added, stays.
        assertNull(CustomCacheManager.getCacheFile("http://a.example/0", 0));
        assertNotNull(CustomCacheManager.getCacheFile("http://a.example/4", 0));
        long total = 0;
        for (File f : new File(app.getCacheDir(), "webcache").listFiles()) {
            total += f.length();
        }
        // Adds up the file sizes in the webcache folder to check that the trim left it below the
        // total limit.
        assertTrue(total < CustomCacheManager.CACHE_TOTAL_SIZE);
        TabWebViewWorker.getHandler().sendEmptyMessage(TabWebViewWorker.MSG_CLEAR_CACHE);
        drainWorker();
        assertNull(CustomCacheManager.getCacheFile("http://a.example/4", 0));
        assertEquals(0, new File(app.getCacheDir(), "webcache").listFiles().length);
    }

    @Test
    public void theTransactionTickerRunsBetweenResumeAndPause() throws Exception {
        ActivityController<MainController> controller = Robolectric.buildActivity(MainController.class).setup();
        // Resuming sends the ticker to the worker, so the check waits until earlier messages have
        // been handled.
        drainWorker();
        assertTrue(TabWebViewWorker.getHandler().hasMessages(TabWebViewWorker.MSG_CACHE_TRANSACTION_TICKER));
        controller.pause();
        drainWorker();
        // Pausing must leave no ticker queued on the worker.
        assertFalse(TabWebViewWorker.getHandler().hasMessages(TabWebViewWorker.MSG_CACHE_TRANSACTION_TICKER));
    }

    @Test
    public void aDownloadThePageStartsIsSavedAndDestroyStopsOneUnderWay() throws Exception {
        MainController main = Robolectric.buildActivity(MainController.class).setup().get();
        // The filename comes from the Content-Disposition header, and 20157 is the content length
        // the page reports.
        shadowOf(webView(main)).getDownloadListener().onDownloadStart("http://127.0.0.1:8642/files/maopaobrw1942-11.apk",
                "", "attachment; filename=\"update.apk\"", "application/vnd.android.package-archive", 20157);
        File saved = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "update.apk");
        // Done only when no download is under way and the saved file has the full length.
        waitFor(() -> DownloadMgr.getInstance().getDownloadingSize() == 0 && saved.length() == 20157);

        File stalled = DownloadMgr.getInstance().download(stallingUrl(), null, "application/zip");
        assertEquals(1, DownloadMgr.getInstance().getDownloadingSize());
        // The file appears once the stalled download has started writing.
        waitFor(stalled::exists);
        DownloadMgr.getInstance().DownloadDestroy();
        // Destroying the manager removes the partial file of the download that never finished.
        waitFor(() -> !stalled.exists());
        assertEquals(0, DownloadMgr.getInstance().getDownloadingSize());
    }

    @Test
    public void anUpdateDownloadGivesUpOnAServerThatStallsAndRetries() throws Exception {
        SystemManager.createInstance(app).initStep0();
        // A hand-built update response whose update URL is the stalling server.
        UpdateAppDownloadRequest.startDownload(app, new UpdateAppResponseInfo(new org.json.JSONObject(
                "{\"tag\":\"TDFM34SFL\",\"code\":\"200\",\"browserver\":11,\"browsername\":\"stalled\","
                + "\"updatetype\":1,\"updatemsg\":\"\",\"updateurl\":\"" + stallingUrl() + "\",\"servertime\":0}")), null);
        // Until the test ends, the latch only counts down when the connection closes, so this
        // passes only if the app abandons the stalled download within 40 seconds.
        assertTrue("the stalled download still waits", stallEnded.await(40, java.util.concurrent.TimeUnit.SECONDS));
        // ends the wait before the retry
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by name prefix; the base class's teardown would otherwise wait
            // for the retry to finish.
            if (t.getName().startsWith("Update App Thread")) {
                t.interrupt();
            }
        }
    }

    /** The dialog offering the update, which follows the one saying that the check runs. */
    private static AlertDialog updateOffer() throws InterruptedException {
        // ProgressDialog extends AlertDialog, so the progress dialog has to be excluded
        // explicitly.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private long apkRequests() {
        // The server logs each request as text, so each update check counts once.
        return server.getRequests().stream().filter(r -> r.contains("apkupdate")).count();
    }

    @Test
    public void theUpdateDownloadsResumingAPartialFileAndOffersToInstall() throws Exception {
        byte[] apk = Files.readAllBytes(new File(serverData, "files/maopaobrw1942-11.apk").toPath());
        MainController main = Robolectric.buildActivity(MainController.class).setup().get();
        // One request comes from the update check when the activity starts.
        waitFor(() -> apkRequests() == 1);
        File folder = IOUtils.getPackageUpdateFolder();
        // A partial .dt file holding the first 5000 bytes; the byte comparison below shows the
        // download resumed from it and produced the whole file.
        Files.write(new File(folder, "maopaobrw1942.apk.dt").toPath(), Arrays.copyOf(apk, 5000));

        // Clearing the dialogs and titles leaves only those produced by this check.
        ShadowDialog.reset();
        PostedNotifications.TITLES.clear();
        main.onOptionsItemSelected(new RoboMenuItem(7));
        click(updateOffer(), DialogInterface.BUTTON_POSITIVE);
        Intent offer = null;
        long end = System.currentTimeMillis() + 10000;
        // getNextStartedActivity removes the intent it returns, so the loop keeps the result
        // itself instead of calling waitFor.
        while (offer == null && System.currentTimeMillis() < end) {
            idle();
            offer = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(DownloadApkDialog.class.getName(), offer.getComponent().getClassName());
        assertArrayEquals(apk, Files.readAllBytes(new File(folder, "maopaobrw1942.apk").toPath()));
        // The shadow keeps the last notification for each id, so the progress notification ends up
        // showing completion.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.DownloadNotification_DownloadComplete),
                done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The titles are used as the failure message, so a failure shows every title posted.
        assertTrue(PostedNotifications.TITLES.toString(),
                PostedNotifications.TITLES.stream().anyMatch(t -> t.matches("Downloading \\d+%")));
        assertEquals("maopaobrw1942.apk is ready to install.",
                offer.getBundleExtra("BUNDLE_DOWNLOAD").getString("BUNDLE_DOWNLOAD_MESSAGE"));

        DownloadApkDialog dialog = Robolectric.buildActivity(DownloadApkDialog.class, offer).setup().get();
        assertEquals(app.getString(R.string.update_newVersionDetect), dialog.getTitle().toString());
        // The buttons are found by position in the dialog's layout, and the first one starts the
        // install.
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup)
                dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(0).performClick();
        Intent install = shadowOf(dialog).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File(folder, "maopaobrw1942.apk")), install.getData());

        // The server's copy is removed before the next check, yet the offer must still appear.
        new File(serverData, "files/maopaobrw1942-11.apk").delete();
        main.onOptionsItemSelected(new RoboMenuItem(7));
        // the start-up check, the first check from the menu and this one
        waitFor(() -> apkRequests() == 3);
        end = System.currentTimeMillis() + 10000;
        offer = null;
        while (offer == null && System.currentTimeMillis() < end) {
            idle();
            offer = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(DownloadApkDialog.class.getName(), offer.getComponent().getClassName());
    }

    @Test
    public void laterWaitsADayAndTheAutomaticCheckDownloadsOverWifi() throws Exception {
        MainController main = Robolectric.buildActivity(MainController.class).setup().get();
        waitFor(() -> apkRequests() == 1);
        ShadowDialog.reset();
        main.onOptionsItemSelected(new RoboMenuItem(7));
        // The negative button is "later".
        click(updateOffer(), DialogInterface.BUTTON_NEGATIVE);
        UpdateManager.updateApplication(UpdateManager.UPDATE_APP_TYPE_AUTO, null);
        Thread.sleep(500);
        // Sleeping 500 ms lets a request arrive if one were made; the count stays at 2, so the
        // automatic check made none.
        assertEquals(2, apkRequests());

        // 25 hours, 90,000,000 ms, is more than a day's 86,400,000 ms, so the next automatic check
        // is due.
        ConfigManager.putLong("apkUpdateDate", System.currentTimeMillis() - 25 * 3600 * 1000L);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Reports a connected Wi-Fi network so that the automatic check is allowed to download.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UpdateManager.updateApplication(UpdateManager.UPDATE_APP_TYPE_AUTO, null);
        File apk = new File(IOUtils.getPackageUpdateFolder(), "maopaobrw1942.apk");
        // 20157 is the length of the stub server's APK, so the full update has arrived.
        waitFor(() -> apk.length() == 20157);
        assertEquals(3, apkRequests());
    }
}
