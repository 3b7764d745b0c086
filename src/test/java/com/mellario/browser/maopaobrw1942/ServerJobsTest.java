/*
 * Runs the browser's background server jobs against the local test server at BASE and checks what
 * each one stores. The stored results are hot words and recommended addresses in the input
 * provider, page info and logos in ConfigManager and the files directory, the session id, the
 * statistics upload, and the APN and video address lists. Each test first starts SystemManager at
 * step 0, then triggers one job and waits for its stored effect rather than reading it at once.
 * The helpers read that state back: input rows of one type, server requests of one optype, and
 * unsent statistics rows.
 */
package com.mellario.browser.maopaobrw1942;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.mellario.browser.maopaobrw1942.apnurl.ApnUrlDatabase;
import com.mellario.browser.maopaobrw1942.apnurl.ApnUrlManager;
import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.input.InputContentProvider;
import com.mellario.browser.maopaobrw1942.input.InputContentProviderProxy;
import com.mellario.browser.maopaobrw1942.main.SystemManager;
import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;
import com.mellario.browser.maopaobrw1942.statistics.StatisticsManager;
import com.mellario.browser.maopaobrw1942.update.UpdateManager;
import com.mellario.browser.maopaobrw1942.utils.Constants;
import com.mellario.browser.maopaobrw1942.videourl.VideoUrlDbAdaper;
import com.mellario.browser.maopaobrw1942.videourl.VideoUrlManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends BrowserTestSupport {

    /**
     * The page-info assertions expect the stored search, home and logo addresses to begin with
     * this server address.
     */
    private static final String BASE = "http://127.0.0.1:8642";

    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // initStep0 runs before every test; initStep1 is called only in the unreachable-server
        // test.
        SystemManager.createInstance(app).initStep0();
    }

    private List<String> titles(int type) {
        List<String> titles = new ArrayList<String>();
        // The filter compares COLUMN_ORIGINAL with the int type, and ordering by _id keeps titles
        // in insertion order; in these tests type 3 holds hot words and type 2 recommended
        // addresses.
        Cursor c = app.getContentResolver().query(InputContentProviderProxy.CONTENT_URI, null,
                InputContentProvider.COLUMN_ORIGINAL + " = " + type, null, "_id");
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex(InputContentProvider.COLUMN_TITTLE)));
        }
        c.close();
        return titles;
    }

    private long requests(String optype) {
        // Matches the raw request text for "optype":"<name>", so it counts one kind of request
        // whatever the order in which requests arrived.
        return server.getRequests().stream().filter(r -> r.contains("\"optype\":\"" + optype + "\"")).count();
    }

    @Test
    public void hotWordsReplaceTheStoredHotWords() throws Exception {
        // A stale hot word is stored first, so the exact two-item result shows the old list was
        // replaced rather than added to.
        InputContentProviderProxy.addHotWOrReUrl(app.getContentResolver(), "Old", "http://old.example/", 3);
        UpdateManager.updateHotWord();
        waitFor(() -> titles(3).equals(List.of("Weather", "Dictionary")));
    }

    @Test
    public void recommendedAddressesReplaceTheStoredOnes() throws Exception {
        InputContentProviderProxy.addHotWOrReUrl(app.getContentResolver(), "Old", "http://old.example/", 2);
        UpdateManager.updateRecommendedUrl();
        waitFor(() -> titles(2).equals(List.of("Debian", "GNU")));
        // The recommended-address update also leaves type 3 empty, so it does not fill the
        // hot-word list.
        assertTrue(titles(3).isEmpty());
    }

    @Test
    public void pageInfoStoresTheAddressesAndSavesTheLogos() throws Exception {
        UpdateManager.updateOtherUrl();
        File logo = new File(app.getFilesDir(), "maopaobrw1942/logo/" + Constants.APPINFO_LOGOFILENAME);
        File welcome = new File(app.getFilesDir(), "maopaobrw1942/logo/" + Constants.APPINFO_LIMITLOGOFILENAME);
        // A nonzero pageinfoupdata time together with the saved welcome logo is taken as the sign
        // that the page-info job has finished.
        waitFor(() -> ConfigManager.getLong("pageinfoupdata", 0) > 0 && welcome.exists());
        assertEquals(BASE + "/search?q=", ConfigManager.getSearchEngine());
        assertEquals(BASE + "/files/page.html", ConfigManager.getHomeWebUrl());
        assertEquals(BASE + "/files/logo.png", ConfigManager.getLogoUrl());
        // The limited-logo start and end times are stored as the plain millisecond values the
        // server sends.
        assertEquals(1767225600000L, ConfigManager.getLong(Constants.LIMITLOGOSTARTTIME, 0));
        assertEquals(1798761600000L, ConfigManager.getLong(Constants.LIMITLOGOENDTIME, 0));
        // The saved logo's decoded width equals the screen's widthPixels, so it is stored scaled
        // to the screen width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels,
                BitmapFactory.decodeFile(logo.getPath()).getWidth());
    }

    @Test
    public void pageInfoAnswered491ForgetsTheSessionId() throws Exception {
        // This session id is expected to draw a 491 reply; the id is then removed and
        // pageinfoupdata stays 0, so nothing from that reply is stored.
        ConfigManager.putString("sessionid", "expired");
        UpdateManager.updateOtherUrl();
        waitFor(() -> ConfigManager.getString("sessionid", null) == null);
        assertEquals(0, ConfigManager.getLong("pageinfoupdata", 0));
    }

    @Test
    public void sessionIdIsFetchedOnceSentAndFetchedAnewWhenForgotten() throws Exception {
        // The second getSessionId returns the same id without asking again, leaving exactly one
        // sessionid request; the hot-word request, recorded second, carries that id.
        String id = SessionIdManager.getInstance().getSessionId();
        assertNotNull(id);
        assertEquals(id, SessionIdManager.getInstance().getSessionId());
        assertEquals(1, requests("sessionid"));
        UpdateManager.updateHotWord();
        waitFor(() -> requests("hotWords") == 1);
        assertTrue(server.getRequests().get(1).contains("\"sessionid\":\"" + id + "\""));
        // After destorySessionId, the next getSessionId asks the server again and gets a different
        // id, so there are now two sessionid requests.
        SessionIdManager.getInstance().destorySessionId();
        String next = SessionIdManager.getInstance().getSessionId();
        assertNotEquals(id, next);
        assertEquals(2, requests("sessionid"));
    }

    private int keptEvents() {
        // Opens statistics.db read-only from its file, so the count shows what is stored on the
        // device without going through StatisticsManager.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("statistics.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select count(*) from statistics", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        db.close();
        return count;
    }

    @Test
    public void statisticsReachTheServerWhileTheSwitchIsOn() throws Exception {
        // The event is kept on the device first; with the switch on, the update uploads it to
        // statistics.log and the local row count falls to 0.
        StatisticsManager.getInstance().addStatistic(9, 3, "http://example.com/", 1);
        assertEquals(1, keptEvents());
        File report = new File(serverData, "statistics.log");
        UpdateManager.updateStatisticsSwitch();
        waitFor(() -> report.exists() && keptEvents() == 0);
        assertTrue(new String(Files.readAllBytes(report.toPath())).contains("\"sourcedata\":\"http://example.com/\""));
    }

    @Test
    public void statisticsStayOnTheDeviceWhileTheSwitchIsOff() throws Exception {
        // Writing a switch of 0 into the server data makes the next reply turn statistics off; a
        // stored KEY_SWITCH of 0 shows that the reply was taken.
        Files.write(new File(serverData, "statisticsswitch.json").toPath(), "{\"switch\":0}".getBytes());
        UpdateManager.updateStatisticsSwitch();
        waitFor(() -> requests("statisticsswitch") == 1 && ConfigManager.getLong(StatisticsManager.KEY_SWITCH, -1) == 0);
        StatisticsManager.getInstance().addStatistic(8, 0, "http://example.com/", 1);
        // The sleep gives any upload time to happen, so a count still at 1 and no log file show
        // that none did.
        Thread.sleep(300);
        assertEquals(1, keptEvents());
        assertFalse(new File(serverData, "statistics.log").exists());
    }

    @Test
    public void apnAddressesAreTakenFromTheServerStoredAndAllLoadedAgain() throws Exception {
        ApnUrlManager manager = ApnUrlManager.createInstance(app);
        // checkUrl is expected to accept a full url with a path for an address the server sent.
        waitFor(() -> manager.checkUrl("http://wap.cmread.com/book"));
        assertTrue(manager.checkUrl("http://wap.monternet.com/"));
        assertFalse(manager.checkUrl("http://example.com/"));
        manager.destroy();
        // With the old instance destroyed and the server stopped, a new instance can get the
        // addresses only from what was stored.
        server.stop();
        ApnUrlManager again = ApnUrlManager.createInstance(app);
        waitFor(() -> again.checkUrl("http://wap.monternet.com/"));
        assertTrue(again.checkUrl("http://wap.cmread.com/book"));
    }

    @Test
    public void videoAddressesAreTakenFromTheServerStoredAndLoadedAgain() throws Exception {
        VideoUrlManager manager = VideoUrlManager.createInstance(app);
        waitFor(() -> manager.checkUrl("http://v.example.cn/play?id=1"));
        assertTrue(manager.checkUrl("http://video.example.com/watch/2"));
        manager.destroy();
        server.stop();
        VideoUrlManager again = VideoUrlManager.createInstance(app);
        waitFor(() -> again.checkUrl("http://video.example.com/watch/2") && again.checkUrl("http://v.example.cn/play"));
    }

    @Test
    public void anAddressBothListsKeepIsFoundWhileTheServerRefillsThem() throws Exception {
        // Each store is seeded with an address that the server's new list also holds, so that
        // address is present both before and after the refill.
        ApnUrlDatabase apnStore = new ApnUrlDatabase(app);
        apnStore.insertRow("wap.monternet.com");
        apnStore.close();
        VideoUrlDbAdaper videoStore = new VideoUrlDbAdaper(app);
        videoStore.insertRow("video.example.com/watch");
        videoStore.close();
        StringBuilder links = new StringBuilder("[");
        // 3000 filler entries make each refill long, so the loop below can check the shared
        // address while the lists are being replaced.
        for (int i = 0; i < 3000; i++) {
            links.append("{\"url\":\"filler").append(i).append(".example\"},");
        }
        Files.write(new File(serverData, "apnurl.json").toPath(), (links + "{\"url\":\"wap.monternet.com\"}]").getBytes());
        Files.write(new File(serverData, "videourl.json").toPath(), (links + "{\"url\":\"video.example.com/watch\"}]").getBytes());
        ApnUrlManager apn = ApnUrlManager.createInstance(app);
        VideoUrlManager video = VideoUrlManager.createInstance(app);
        waitFor(() -> apn.checkUrl("http://wap.monternet.com/") && video.checkUrl("http://video.example.com/watch/1"));
        // The loop runs until filler2999 is found in both lists and fails after 30 seconds; on
        // every pass the shared address must still match, so no point in the refill leaves it
        // missing.
        long end = System.currentTimeMillis() + 30000;
        while (!apn.checkUrl("http://filler2999.example/") || !video.checkUrl("http://filler2999.example/")) {
            assertTrue(apn.checkUrl("http://wap.monternet.com/"));
            assertTrue(video.checkUrl("http://video.example.com/watch/1"));
            assertTrue("the lists were not refilled in time", System.currentTimeMillis() < end);
        }
        assertTrue(apn.checkUrl("http://wap.monternet.com/") && video.checkUrl("http://video.example.com/watch/1"));
    }

    @Test
    public void aReplyWithAnotherTagChangesNoAddressList() throws Exception {
        // The reply carries the tag OTHER; waiting for at least two requests covers both managers'
        // fetches, and then neither list may hold changed.example.
        AtomicInteger asked = replyWith("{\"tag\":\"OTHER\",\"code\":200,\"sessionid\":\"s\","
                + "\"links\":[{\"id\":\"9\",\"url\":\"changed.example\"}]}");
        ApnUrlManager apn = ApnUrlManager.createInstance(app);
        VideoUrlManager video = VideoUrlManager.createInstance(app);
        waitFor(() -> asked.get() >= 2);
        Thread.sleep(300);
        assertFalse(apn.checkUrl("http://changed.example/"));
        assertFalse(video.checkUrl("http://changed.example/"));
    }

    @Test
    public void anUnreachableServerLeavesEverythingAsItWas() throws Exception {
        // The server is stopped before any data is seeded, so jobs started by initStep1 cannot
        // reach it.
        server.stop();
        InputContentProviderProxy.addHotWOrReUrl(app.getContentResolver(), "Kept", "http://kept.example/", 3);
        InputContentProviderProxy.addHotWOrReUrl(app.getContentResolver(), "Kept", "http://kept.example/", 2);
        ConfigManager.putString("sessionid", "kept");
        SystemManager.getInstance().initStep1();
        // A fixed sleep and then idle let the failed jobs and any posted work finish before
        // checking that hot words, recommended addresses, session id, page-info time and the APN
        // list are unchanged.
        Thread.sleep(1500);
        idle();
        assertEquals(List.of("Kept"), titles(3));
        assertEquals(List.of("Kept"), titles(2));
        assertEquals("kept", ConfigManager.getString("sessionid", null));
        assertEquals(0, ConfigManager.getLong("pageinfoupdata", 0));
        assertFalse(ApnUrlManager.getInstance().checkUrl("http://wap.monternet.com/"));
    }
}
