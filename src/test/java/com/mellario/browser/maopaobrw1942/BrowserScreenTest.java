/*
 * Drives MainController end to end under Robolectric: it opens the browser from launcher, view and
 * shortcut intents, feeds the address bar and bookmark picker results, walks the options menu,
 * checks for updates, and exits. It also answers page prompts and checks the alert for listed
 * addresses. The inherited setup starts the stub server before each test and, afterwards, waits
 * for the app's worker threads and resets its singletons. Because page loads, history writes,
 * toasts and network replies arrive on other threads or as posted work, assertions on them go
 * through waitFor or idle rather than being checked at once.
 */
package com.mellario.browser.maopaobrw1942;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mellario.browser.maopaobrw1942.advertisement.AdvertisementManager;
import com.mellario.browser.maopaobrw1942.apnurl.ApnUrlManager;
import com.mellario.browser.maopaobrw1942.bookmark.BookmarksProviderWrapper;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.download.DownloadMgr;
import com.mellario.browser.maopaobrw1942.input.InputActivity;
import com.mellario.browser.maopaobrw1942.main.AddWebPageToShortcut;
import com.mellario.browser.maopaobrw1942.main.EntryActivity;
import com.mellario.browser.maopaobrw1942.main.MainController;
import com.mellario.browser.maopaobrw1942.systemsetting.AdjustBrightnessDialog;
import com.mellario.browser.maopaobrw1942.systemsetting.BrightnessManager;
import com.mellario.browser.maopaobrw1942.systemsetting.DefaultBrowserDialog;
import com.mellario.browser.maopaobrw1942.systemsetting.HomepagePreferenceActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest extends BrowserTestSupport {

    private Application app;

    @Before
    public void home() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString("GeneralHomePage", "http://example.com/home").commit();
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so menus
     * and tabs exist when this returns.
     */
    private static MainController open(Intent intent) {
        return Robolectric.buildActivity(MainController.class, intent).setup().get();
    }

    /**
     * The content container's first child is the shown tab's WebView; tests compare it by identity
     * to tell tabs apart.
     */
    private static WebView webView(MainController main) {
        return (WebView) ((android.view.ViewGroup) main.findViewById(R.id.MainController_Content)).getChildAt(0);
    }

    private static String title(MainController main) {
        return ((TextView) main.findViewById(R.id.MainController_Title)).getText().toString();
    }

    /**
     * Counts the stock history rows and closes the cursor each time, so repeated polling in
     * waitFor does not leak cursors.
     */
    private int history() {
        Cursor c = BookmarksProviderWrapper.getStockHistory(app.getContentResolver());
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void opensTheHomePageAViewIntentAndAShortcutAndRecordsFinishedPages() throws Exception {
        // The launcher entry only starts MainController, so the test builds that activity from the
        // intent EntryActivity started.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        MainController main = open(shadowOf(entry).getNextStartedActivity());
        assertEquals("http://example.com/home", shadowOf(webView(main)).getLastLoadedUrl());
        assertEquals("http://example.com/home", title(main));
        // The shadow WebView loads nothing, so the finished callback is raised by hand; history is
        // written off the main thread, hence the wait.
        shadowOf(webView(main)).getWebViewClient().onPageFinished(webView(main), "http://example.com/home");
        waitFor(() -> history() == 1);

        // A view intent's data replaces the home page as the first load.
        main = open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/view")));
        assertEquals("https://example.org/view", shadowOf(webView(main)).getLastLoadedUrl());
        // The shortcut action sets both the title bar and the loaded URL from the intent's data.
        main = open(new Intent("mellario.intent.action.OPENSHORTCUT", android.net.Uri.parse("http://example.net/s")));
        assertEquals("http://example.net/s", title(main));
        assertEquals("http://example.net/s", shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void theAddressBarLoadsAnAddressOrSearchesForWords() {
        MainController main = open(new Intent());
        main.findViewById(R.id.MainController_Title).performClick();
        Intent input = shadowOf(main).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), input.getComponent().getClassName());
        assertEquals("http://example.com/home", input.getStringExtra("currentTabUrl"));
        shadowOf(main).receiveResult(input, -1, new Intent().putExtra("EXTRA_ID_URL", "example.org/page"));
        assertEquals("http://example.org/page", shadowOf(webView(main)).getLastLoadedUrl());
        // Text with a space is searched instead: "free software" is appended to the engine prefix
        // with the space encoded as '+'.
        shadowOf(main).receiveResult(input, -1, new Intent().putExtra("EXTRA_ID_URL", "free software"));
        assertEquals(ConfigManager.getSearchEngine() + "free+software", shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void bookmarkResultsLoadInTheTabOrInANewTabThatBackCloses() {
        MainController main = open(new Intent());
        WebView first = webView(main);
        // Menu item 1 starts the picker; its captured intent is reused to deliver two different
        // results.
        shadowOf(main).clickMenuItem(1);
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, -1, new Intent().putExtra("EXTRA_ID_URL", "http://www.gnu.org/"));
        assertSame(first, webView(main));
        assertEquals("http://www.gnu.org/", shadowOf(first).getLastLoadedUrl());
        // With result code 5 the address opens in a new tab, and back then closes that tab,
        // returning to the first without finishing the activity.
        shadowOf(main).receiveResult(picker, 5, new Intent().putExtra("EXTRA_ID_URL", "http://www.debian.org/"));
        assertNotSame(first, webView(main));
        assertEquals("http://www.debian.org/", shadowOf(webView(main)).getLastLoadedUrl());
        main.onBackPressed();
        assertSame(first, webView(main));
        assertFalse(main.isFinishing());
    }

    /**
     * Selects a menu item, runs posted work, and returns the class name of any started activity,
     * or null when none started.
     */
    private static String started(MainController main, int item) {
        main.onOptionsItemSelected(new RoboMenuItem(item));
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theMenuReachesTheOtherScreensAndAddsBookmarks() throws Exception {
        MainController main = open(new Intent());
        // Menu item 2 adds a bookmark; its success toast appears after background work, so the
        // test polls for it.
        main.onOptionsItemSelected(new RoboMenuItem(2));
        waitFor(() -> app.getString(R.string.bookmark_add_success).equals(ShadowToast.getTextOfLatestToast()));
        main.onOptionsItemSelected(new RoboMenuItem(3));
        Intent shortcut = shadowOf(main).getNextStartedActivity();
        assertEquals(AddWebPageToShortcut.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("http://example.com/home", shortcut.getStringExtra("EXTRA_ID_BOOKMARK_URL"));
        assertEquals(AdjustBrightnessDialog.class.getName(), started(main, 4));
        // Brightness is on a 0–255 scale: 100 gives a window brightness of 100 / 255, about 0.392.
        BrightnessManager.getInstance().onBrightnessChange(100);
        assertEquals(100 / 255f, main.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(DefaultBrowserDialog.class.getName(), started(main, 5));
        assertEquals(HomepagePreferenceActivity.class.getName(), started(main, 6));
        // An internal page gets bookmarked too, stored with its address as the title.
        main.loadUrl("about:start");
        // Clearing the toast keeps the next wait from passing on the earlier bookmark toast.
        ShadowToast.reset();
        main.onOptionsItemSelected(new RoboMenuItem(2));
        waitFor(() -> app.getString(R.string.bookmark_add_success).equals(ShadowToast.getTextOfLatestToast()));
        Cursor start = app.getContentResolver().query(com.mellario.browser.maopaobrw1942.bookmark.BookmarksProvider.CONTENT_URI,
                new String[] {"title"}, "url = ?", new String[] {"about:start"}, null);
        assertTrue(start.moveToFirst());
        assertEquals("about:start", start.getString(0));
        start.close();
        // Item 8 starts no activity the test checks; it is expected to show a dialog.
        started(main, 8);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkingForUpdatesShowsThatItChecksThenTheUpdateOrSaysLatest() throws Exception {
        MainController main = open(new Intent());
        // Clearing the dialog list makes index 0 this check's progress dialog.
        ShadowDialog.reset();
        main.onOptionsItemSelected(new RoboMenuItem(7));
        // Two dialogs: the progress dialog, dismissed once the reply arrives, then the alert built
        // from the stub's update data.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        ProgressDialog checking = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.update_checking), shadowOf(checking).getMessage().toString());
        assertFalse(checking.isShowing());
        assertEquals("Version 11 opens pages faster.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Rewriting the stub's update data with version 10 makes the next check end in the
        // latest-version toast, with the progress dialog closed.
        Files.write(serverData.toPath().resolve("apk.json"), ("{\"browserver\":10,\"browsername\":\"maopaobrw1942\","
                + "\"updatetype\":0,\"updatemsg\":\"\",\"file\":\"maopaobrw1942-11.apk\"}").getBytes());
        main.onOptionsItemSelected(new RoboMenuItem(7));
        waitFor(() -> app.getString(R.string.update_latestVersion).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the server stopped the request fails, giving the data error toast; the progress
        // dialog is still dismissed.
        server.stop();
        main.onOptionsItemSelected(new RoboMenuItem(7));
        waitFor(() -> app.getString(R.string.update_data_err).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCheckWhileTheStartUpCheckWaitsForItsReplyOffersTheUpdateOnce() throws Exception {
        // The start-up check's reply is held until the menu's check has asked too.
        server.stop();
        // Counts update requests; the latch lets the first one wait until the second has been
        // received.
        AtomicInteger checks = new AtomicInteger();
        CountDownLatch menuAsked = new CountDownLatch(1);
        // Takes the stub server's port, so the app's requests reach this server instead.
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", StubServer.DEFAULT_PORT), 0);
        held.setExecutor(Executors.newCachedThreadPool());
        held.createContext("/", exchange -> {
            // Only bodies containing "apkupdate" are counted or held; any other request is
            // answered at once.
            if (new String(exchange.getRequestBody().readAllBytes(), "UTF-8").contains("apkupdate")) {
                // The second update request releases the first, which waits up to ten seconds
                // otherwise.
                if (checks.incrementAndGet() > 1) {
                    menuAsked.countDown();
                } else try {
                    menuAsked.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Every request gets the same reply, offering version 11 with the message "New".
            byte[] reply = ("{\"tag\":\"TDFM34SFL\",\"code\":\"200\",\"browserver\":11,\"browsername\":\"maopaobrw1942\","
                    + "\"updatetype\":0,\"updatemsg\":\"New\",\"updateurl\":\"http://127.0.0.1/x.apk\",\"servertime\":1}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        held.start();
        try {
            MainController main = open(new Intent());
            // One update request has arrived and is now held, so the start-up check is still
            // waiting.
            waitFor(() -> checks.get() == 1);
            ShadowDialog.reset();
            main.onOptionsItemSelected(new RoboMenuItem(7));
            // The sleep gives the released start-up reply time to arrive and be posted; idle then
            // runs it, and two dialogs (progress plus one "New" alert) show the update was offered
            // once.
            waitFor(() -> ShadowDialog.getShownDialogs().size() >= 2);
            Thread.sleep(500);
            idle();
            assertEquals("New", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            assertEquals(2, ShadowDialog.getShownDialogs().size());
        } finally {
            // Stopping the server and its executor keeps its threads from outliving the test,
            // which the base class would otherwise wait on and fail.
            held.stop(0);
            ((ExecutorService) held.getExecutor()).shutdown();
        }
    }

    /**
     * Back on the main screen opens the exit dialog, returned as the latest shown dialog.
     */
    private static android.app.Dialog exitDialog(MainController main) {
        main.onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitAsksWithTheDownloadTipClearsThisSessionAndCanStopAsking() throws Exception {
        // One history row is added and, with no selection, every row's date is set to 1000 ms, so
        // it counts as older than this session.
        BookmarksProviderWrapper.updateHistory(app.getContentResolver(), "Before", "http://before.example/", null);
        android.content.ContentValues old = new android.content.ContentValues();
        old.put("date", 1000L);
        app.getContentResolver().update(com.mellario.browser.maopaobrw1942.bookmark.BookmarksProvider.CONTENT_URI, old,
                null, null);
        MainController main = open(new Intent());
        shadowOf(webView(main)).getWebViewClient().onPageFinished(webView(main), "http://example.com/home");
        // Two rows: the older one plus the home page just finished.
        waitFor(() -> history() == 2);

        // The stalling server keeps this download in progress, so the exit dialog shows the
        // download tip.
        DownloadMgr.getInstance().download(stallingUrl(), null, "application/zip");
        android.app.Dialog dialog = exitDialog(main);
        assertEquals(app.getString(R.string.exitBrowserWhenDownloadingTip),
                ((TextView) dialog.findViewById(R.id.exit_diglog_title)).getText().toString());
        dialog.findViewById(R.id.exit_diglog_cancel).performClick();
        assertFalse(main.isFinishing());
        // Ending the download makes the next exit dialog show the plain tip.
        DownloadMgr.getInstance().DownloadDestroy();

        dialog = exitDialog(main);
        assertEquals(app.getString(R.string.exitBrowserTip),
                ((TextView) dialog.findViewById(R.id.exit_diglog_title)).getText().toString());
        // Ticking the clear box removes this session's history, leaving only the older row (2 rows
        // become 1); the other box stops the dialog being asked again.
        dialog.findViewById(R.id.exit_clear_check).performClick();
        dialog.findViewById(R.id.exit_check).performClick();
        dialog.findViewById(R.id.exit_diglog_ok).performClick();
        assertTrue(main.isFinishing());
        assertEquals(1, history());
        // Confirming the exit also clears the advertisement manager's instance.
        assertNull(AdvertisementManager.getInstance());

        ShadowDialog.reset();
        // After choosing not to be asked, back finishes a fresh activity straight away with no
        // dialog shown.
        MainController again = open(new Intent());
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pagePromptsAnswerTheirCallers() {
        MainController main = open(new Intent());
        WebView view = webView(main);
        List<String> answers = new ArrayList<String>();
        // The handler records what the login dialog answers: the typed user and password, or
        // "cancel".
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, "example.com", "Members");
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) auth.findViewById(R.id.username_edit)).setText("ann");
        ((EditText) auth.findViewById(R.id.password_edit)).setText("secret");
        click(auth, DialogInterface.BUTTON_POSITIVE);

        // The handler records which message the resubmission dialog sends: message 1, passed as
        // resend, gives "resend", any other gives "dont".
        Handler target = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.what == 1 ? "resend" : "dont");
            }
        };
        shadowOf(view).getWebViewClient().onFormResubmission(view, target.obtainMessage(0), target.obtainMessage(1));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The callback records origin and permission; cancelling the prompt denies, giving
        // "=false".
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps.example",
                (origin, allow, retain) -> answers.add(origin + "=" + allow));
        android.app.Dialog geo = ShadowDialog.getLatestDialog();
        // A type below FIRST_SYSTEM_WINDOW means the prompt is an application window, not a system
        // one.
        assertTrue(geo.getWindow().getAttributes().type < android.view.WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW);
        // The message names the origin's host, without the scheme.
        assertEquals(app.getString(R.string.geolocation_permissions_prompt_message, "maps.example"),
                ((TextView) geo.findViewById(R.id.common_dialog_message)).getText().toString());
        geo.findViewById(R.id.common_dialog_cancel).performClick();
        assertEquals(List.of("ann:secret", "resend", "http://maps.example=false"), answers);
    }

    @Test
    public void anAddressOnTheApnListShowsTheAlertAndEitherButtonLoadsIt() throws Exception {
        MainController main = open(new Intent());
        // The address list loads in the background; the test waits until this address is on it.
        waitFor(() -> ApnUrlManager.getInstance().checkUrl("http://wap.monternet.com/a"));
        main.loadUrl("http://wap.monternet.com/a");
        // A listed address is not loaded at once: the view still shows the home page while the
        // alert is up.
        assertEquals("http://example.com/home", shadowOf(webView(main)).getLastLoadedUrl());
        // The negative button also loads the address.
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://wap.monternet.com/a", shadowOf(webView(main)).getLastLoadedUrl());

        // A connected mobile network is made active before the second listed address.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        main.loadUrl("http://wap.cmread.com/b");
        // The proxy property is set only for the positive click and cleared in finally, so later
        // tests never see it.
        System.setProperty("http.proxyHost", "localhost");
        try {
            click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        } finally {
            System.clearProperty("http.proxyHost");
        }
        assertEquals("http://wap.cmread.com/b", shadowOf(webView(main)).getLastLoadedUrl());
    }
}
