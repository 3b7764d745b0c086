package com.mellario.browser.maopaobrw1942;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubserver.StubServer;

/**
 * Starts the stub server on the port the manifest names, with a fresh copy of its data, and puts
 * the app's process-wide singletons back to their first state after each test.
 */
public abstract class BrowserTestSupport {

    private static final String[] SINGLETONS = {"main.SystemManager", "main.MainController", "config.ConfigManager",
            "utils.ApplicationUtils", "utils.DeviceInfoUtil", "network.NetworkManager", "sessionid.SessionIdManager",
            "update.UpdateManager", "update.UpdateAppDownloadRequest", "skin.SkinManager", "download.DownloadMgr",
            "history.HistoryManager", "bookmark.BookmarkManager", "advertisement.AdvertisementManager",
            "videourl.VideoUrlManager", "apnurl.ApnUrlManager", "apnurl.CMCCUrlAlert", "systemsetting.BrightnessManager",
            "tab.WebViewPageAdvertDao", "navigation.NavCacheMgr", "main.CustomCacheManager", "input.InputActivity",
            "statistics.StatisticsManager", "tab.TabWebViewWorker"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected StubServer server;
    protected File serverData;

    /** The threads that ran before the test: what the test starts beyond them is awaited at its end. */
    private java.util.Set<Thread> mThreadsBefore;

    @Before
    public void startServer() throws Exception {
        mThreadsBefore = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
        serverData = temp.newFolder("data");
        copy(new File("stubs/stubserver/data"), serverData);
        server = StubServer.start(StubServer.DEFAULT_PORT, serverData);
        // WebViewPageAdvertDao reads its settings once, when first loaded, as the app loads it
        // after ConfigManager; the reset below reaches its fields and so may be what loads it.
        com.mellario.browser.maopaobrw1942.config.ConfigManager.createInstance(
                org.robolectric.RuntimeEnvironment.getApplication());
        Class.forName("com.mellario.browser.maopaobrw1942.tab.WebViewPageAdvertDao", true, getClass().getClassLoader());
    }

    /**
     * Lets the app's workers finish before the servers stop and the singletons are reset: a worker
     * that outlived its test would reach the next test's server and state, or the reset ones.
     */
    @After
    public void stopServerAndReset() throws Exception {
        try {
            stopStalling();
            awaitWorkers();
        } finally {
            server.stop();
            stopOther();
            reset();
        }
    }

    /** The framework's long-lived threads and the servers' own, which no test waits for. */
    private static final java.util.regex.Pattern NOT_WORKERS = java.util.regex.Pattern.compile(
            "HTTP-Dispatcher|AsyncTask #\\d+|SharedPreferences|queued-work-looper");

    private void awaitWorkers() throws Exception {
        Field worker = com.mellario.browser.maopaobrw1942.tab.TabWebViewWorker.class.getDeclaredField("sWorkerHandler");
        worker.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        boolean waited;
        do {
            // The two workers that wait for more work until they are told to stop; a worker may
            // start them again after they were told, so each round tells them and waits for each
            // thread only a little before it tells them again.
            com.mellario.browser.maopaobrw1942.statistics.StatisticsManager.destroy();
            if (worker.get(null) != null) {
                ((android.os.Handler) worker.get(null)).getLooper().quitSafely();
            }
            waited = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (mThreadsBefore.contains(t) || t.isDaemon() || NOT_WORKERS.matcher(t.getName()).matches()) {
                    continue;
                }
                t.join(100);
                if (t.isAlive() && System.currentTimeMillis() > end) {
                    AssertionError where = new AssertionError("thread \"" + t.getName() + "\" outlived its test");
                    where.setStackTrace(t.getStackTrace());
                    throw where;
                }
                waited = true;
            }
        } while (waited);
    }

    private static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName("com.mellario.browser.maopaobrw1942." + name);
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(null);
                if (value instanceof android.os.Handler) {
                    ((android.os.Handler) value).getLooper().quit();
                }
                if (value instanceof java.util.concurrent.ExecutorService) {
                    ((java.util.concurrent.ExecutorService) value).shutdownNow();
                }
                if (Modifier.isFinal(f.getModifiers())) {
                    if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    }
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(null, f.getName().equals("mCacheTickersBlocked"));
                } else if (!f.getType().isPrimitive()) {
                    f.set(null, null);
                }
            }
        }
    }

    private static void copy(File from, File to) throws Exception {
        for (File f : from.listFiles()) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                target.mkdirs();
                copy(f, target);
            } else if (!f.getName().equals("statistics.log")) {
                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a dialog's button and runs what it posts. */
    protected static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Stops the stub server and answers every request on its port with the given reply instead. */
    protected java.util.concurrent.atomic.AtomicInteger replyWith(String reply) throws Exception {
        server.stop();
        java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
        com.sun.net.httpserver.HttpServer other = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", StubServer.DEFAULT_PORT), 0);
        other.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            requests.incrementAndGet();
        });
        other.start();
        mOther = other;
        return requests;
    }

    private com.sun.net.httpserver.HttpServer mOther;

    private void stopOther() {
        if (mOther != null) {
            mOther.stop(0);
        }
    }

    /** A local address whose server sends the start of a large body and then stalls until closed. */
    protected String stallingUrl() throws Exception {
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        mStalling = socket;
        new Thread(() -> {
            try {
                java.net.Socket client = socket.accept();
                mStalled = client;
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/zip\r\n"
                        + "Content-Length: 1000000\r\n\r\nPK").getBytes("UTF-8"));
                client.getOutputStream().flush();
                while (client.getInputStream().read() >= 0) {
                    // holds the connection open until the client or the test closes it
                }
            } catch (java.io.IOException e) {
                // closed by the test
            }
            stallEnded.countDown();
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/big.zip";
    }

    /** Counted down when the stalled connection ends, closed by the app or by the test. */
    protected final java.util.concurrent.CountDownLatch stallEnded = new java.util.concurrent.CountDownLatch(1);

    private java.net.ServerSocket mStalling;
    private volatile java.net.Socket mStalled;

    private void stopStalling() throws Exception {
        if (mStalling != null) {
            mStalling.close();
        }
        if (mStalled != null) {
            mStalled.close();
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
