/*
 * Wraps one WebView per browser page and connects it to the app. Loads go through an APN address
 * check. Page start and finish notify MainController, and page finish also updates history.
 * Downloads go to DownloadMgr, and auth, form resubmission and geolocation requests open the app's
 * dialogs. GET requests to http addresses are intercepted. They are served from CustomCacheManager
 * on a hit, otherwise fetched with HttpURLConnection, and small storable 200 replies are buffered
 * and posted to TabWebViewWorker for caching. The tab also tracks whether it shows the start page
 * and whether the current page was reached from it.
 */
package com.mellario.browser.maopaobrw1942.tab;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellario.browser.maopaobrw1942.apnurl.ApnUrlManager;
import com.mellario.browser.maopaobrw1942.download.DownloadMgr;
import com.mellario.browser.maopaobrw1942.history.HistoryManager;
import com.mellario.browser.maopaobrw1942.main.CustomCacheManager;
import com.mellario.browser.maopaobrw1942.main.GeolocationPermissionsPrompt;
import com.mellario.browser.maopaobrw1942.main.Headers;
import com.mellario.browser.maopaobrw1942.main.MainController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One page of the browser: its WebView, with the clients that join it to the app. */
public class Tab {

    private final MainController mController;
    private final WebView mWebView;
    private final boolean mOpenedAsNew;
    /**
     * Set from the APN manager's answer. While true, checkApnUrl lets every address load normally,
     * so no further APN check is made until setAPNDialogShow(false).
     */
    private boolean mAPNDialogShow = false;
    private boolean mStartPage = false;
    private boolean mFromStartPage = false;

    public Tab(MainController controller, boolean openedAsNew) {
        mController = controller;
        mOpenedAsNew = openedAsNew;
        mWebView = new WebView(controller);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new TabWebViewClient());
        mWebView.setWebChromeClient(new TabWebChromeClient());
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                DownloadMgr.getInstance().download(url, contentDisposition, mimetype);
            }
        });
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void setAPNDialogShow(boolean show) {
        mAPNDialogShow = show;
    }

    public boolean isAPNDialogShow() {
        return mAPNDialogShow;
    }

    public boolean isOpenedAsNew() {
        return mOpenedAsNew;
    }

    public boolean isStartPage() {
        return mStartPage;
    }

    /** Whether the page shown was opened from the start page, which Back returns to. */
    public boolean isFromStartPage() {
        return mFromStartPage;
    }

    public void setStartPage(boolean startPage) {
        // Leaving the start page sets the flag, later non-start pages keep it, and showing the
        // start page clears it. Example: on the start page (start true, from false),
        // setStartPage(false) gives from true; another setStartPage(false) keeps it true;
        // setStartPage(true) makes it false.
        mFromStartPage = !startPage && (mStartPage || mFromStartPage);
        mStartPage = startPage;
    }

    /** Loads url, or shows CMCCUrlAlert instead for an address on the APN list. */
    public void loadUrl(String url) {
        if (!checkApnUrl(url)) {
            mWebView.loadUrl(url);
        }
    }

    private boolean checkApnUrl(String url) {
        ApnUrlManager apnUrlManager = ApnUrlManager.getInstance();
        // A null manager means no address is checked and every load goes ahead.
        if (!mAPNDialogShow && apnUrlManager != null && apnUrlManager.checkUrl(url)) {
            // The flag takes whatever onLoadSpecificURL returns; when that is false the address is
            // not held back and loads normally.
            mAPNDialogShow = apnUrlManager.onLoadSpecificURL(url, this);
            return mAPNDialogShow;
        }
        return false;
    }

    /**
     * Serves a fresh cached GET from the web cache; otherwise fetches it, and hands a response
     * small enough to TabWebViewWorker to be cached.
     */
    WebResourceResponse fetchThroughCache(String url, Map<String, String> requestHeaders) throws Exception {
        // A cache hit is returned as a bare stream with type and charset, without a status or
        // headers from the original reply.
        CustomCacheManager.CacheResult cached = CustomCacheManager.getCacheFile(url, 0);
        if (cached != null) {
            return new WebResourceResponse(mimeTypeOf(cached.mimeType), charsetOf(cached.mimeType),
                    new FileInputStream(cached.file));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        int status = connection.getResponseCode();
        Headers headers = new Headers(connection.getHeaderFields(), System.currentTimeMillis());
        String contentType = connection.getContentType();
        // getInputStream throws for status 400 and above, so the error body is read for those
        // instead.
        InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // Only a 200 with a known length no larger than CACHE_MAX_SIZE is buffered; a negative
        // length fails the first test and the body streams straight to WebView.
        if (status == 200 && headers.isStorable() && headers.getContentLength() >= 0
                && headers.getContentLength() <= CustomCacheManager.CACHE_MAX_SIZE) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream, which ends the copy.
            while ((read = body.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            body.close();
            byte[] content = bytes.toByteArray();
            TabWebViewWorker.CacheAddData data = new TabWebViewWorker.CacheAddData();
            data.mUrl = url;
            data.mHeaders = headers;
            data.mMimeType = contentType;
            data.mStatusCode = status;
            // The worker and WebView each get their own ByteArrayInputStream over the same bytes,
            // so reading one does not move the other.
            data.is = new ByteArrayInputStream(content);
            // The add and the trim are sent to the same handler in this order, so the trim runs
            // after the new entry is added.
            TabWebViewWorker.getHandler().obtainMessage(TabWebViewWorker.MSG_ADD_CACHE, data).sendToTarget();
            TabWebViewWorker.getHandler().sendEmptyMessage(TabWebViewWorker.MSG_TRIM_CACHE);
            body = new ByteArrayInputStream(content);
        }
        Map<String, String> responseHeaders = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line comes back under a null key and is dropped; for a header sent
            // several times only its first value is kept.
            if (field.getKey() != null && !field.getValue().isEmpty()) {
                responseHeaders.put(field.getKey(), field.getValue().get(0));
            }
        }
        String reason = connection.getResponseMessage();
        // WebResourceResponse rejects an empty reason phrase, so OK is used when the server sends
        // none.
        return new WebResourceResponse(mimeTypeOf(contentType), charsetOf(contentType), status,
                reason == null || reason.length() == 0 ? "OK" : reason, responseHeaders, body);
    }

    private static String mimeTypeOf(String contentType) {
        // Keeps the part before any parameters: "text/html; charset=UTF-8" gives "text/html"; a
        // missing type gives application/octet-stream.
        return contentType == null ? "application/octet-stream" : contentType.split(";")[0].trim();
    }

    private static String charsetOf(String contentType) {
        // Matches charset= in any case and takes everything after it: "text/html; Charset=gbk"
        // gives "gbk"; no charset gives null.
        int i = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
        return i < 0 ? null : contentType.substring(i + 8).trim();
    }

    private class TabWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops WebView loading the address itself, which happens only when the
            // APN manager took it.
            return checkApnUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The controller hears of the page twice, here at start and again at finish.
            mController.onPageChanged(Tab.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            String title = view.getTitle();
            // History gets the title, or the address when the page has none, plus the address
            // first requested before any redirect.
            HistoryManager.update(title != null && title.length() > 0 ? title : url, url, view.getOriginalUrl());
            mController.onPageChanged(Tab.this, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials saved for this host and realm prefill the dialog: index 0 is the
            // username, 1 the password.
            @SuppressWarnings("deprecation")
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            new TabWebViewHttpAuthAlert(view, handler, host, realm, credentials == null ? null : credentials[0],
                    credentials == null ? null : credentials[1]).show();
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            new TabWebViewResubmissionAlert(mController, dontResend, resend).show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning null lets WebView load the request itself, as it does for every method but
            // GET and for addresses not starting with http.
            if (!"GET".equals(request.getMethod()) || !url.startsWith("http")) {
                return null;
            }
            try {
                return fetchThroughCache(url, request.getRequestHeaders());
            } catch (Exception e) {
                // Any failure in the fetch also falls back to WebView's own loading.
                e.printStackTrace();
                return null;
            }
        }
    }

    private class TabWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            new GeolocationPermissionsPrompt(mController).show(origin, callback);
        }
    }
}
