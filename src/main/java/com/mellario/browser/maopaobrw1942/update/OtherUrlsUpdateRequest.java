/*
 * Asks the server at the pageinfo_server metadata address for page settings and stores the changed
 * values through ConfigManager. receiveResponse acts only when the reply echoes the fixed tag sent
 * in RequestData: code 500 saves nothing, 491 drops the session id, and any other code saves the
 * home web URL, search engine, logo and welcome image URLs, two time bounds and a refresh
 * timestamp. A changed image URL triggers downloadLogo, which fetches a PNG or JPEG into the app's
 * files directory through a .dt temp file, moves it into place and has adjustLogoImage rescale it
 * to the device size.
 */
package com.mellario.browser.maopaobrw1942.update;

import android.content.Context;
import android.graphics.Bitmap;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;
import com.mellario.browser.maopaobrw1942.utils.Constants;
import com.mellario.browser.maopaobrw1942.utils.DeviceInfoUtil;
import com.mellario.browser.maopaobrw1942.utils.IOUtils;
import com.mellario.browser.maopaobrw1942.utils.ImageUtils;
import com.mellario.browser.maopaobrw1942.utils.RemoteService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.json.JSONObject;

public class OtherUrlsUpdateRequest {

    private Context mContext;
    /**
     * Built once per instance, so the session id sent is the one current at construction.
     */
    private RequestData mData;

    public OtherUrlsUpdateRequest(Context context) {
        mContext = context;
        mData = new RequestData();
    }

    public void sendRequest() {
        RemoteService service = RemoteService.getInstant(ConfigManager
                .getMetaDataString("pageinfo_server"));
        try {
            // Synchronous network call on the caller's thread; a failure here skips
            // receiveResponse entirely.
            String ret = service.invoke(mData, String.class, mContext);
            receiveResponse(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void receiveResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // A reply without code or tag throws JSONException, caught below, so nothing is saved.
            String code = object.getString("code");

            // Replies carrying any other tag are ignored without saving anything.
            if ("SDFQ34RKL".equals(object.getString("tag"))) {
                if ("500".equals(code)) {
                    // Exception
                } else if ("491".equals(code)) {
                    // With 491 only the session id is dropped; no settings are written.
                    SessionIdManager.getInstance().destorySessionId();
                } else {
                    // The boolean results for home URL and search engine are not needed: each
                    // helper writes only a non-empty value that differs from the current one.
                    saveHomeWebUrl(object, Constants.APPINFO_HOMEWEBURL,
                            ConfigManager.getHomeWebUrl());
                    saveConfig(object, Constants.APPINFO_SEARCHENGINE,
                            ConfigManager.getSearchEngine());
                    // An image that fails to download puts its old address back, so the next
                    // refresh tries again.
                    String logoUrl = ConfigManager.getLogoUrl();
                    // The && makes the download start only when saveConfig returned true, that is
                    // when the URL is present, non-empty and different; an unchanged URL never
                    // re-downloads the image file.
                    if (saveConfig(object, ConfigManager.APP_INFO_NAME_LOGO_URL, logoUrl)
                            && !downloadLogo(object.getString(ConfigManager.APP_INFO_NAME_LOGO_URL),
                                Constants.APPINFO_LOGOFILENAME)) {
                        ConfigManager.putString(ConfigManager.APP_INFO_NAME_LOGO_URL, logoUrl);
                    }
                    // The empty default makes the first non-empty welcome URL count as a change.
                    String welcomeUrl = ConfigManager.getString(ConfigManager.APP_INFO_NAME_WELCOME_URL, "");
                    if (saveConfig(object, ConfigManager.APP_INFO_NAME_WELCOME_URL, welcomeUrl)
                            && !downloadLogo(object.getString(ConfigManager.APP_INFO_NAME_WELCOME_URL),
                                Constants.APPINFO_LIMITLOGOFILENAME)) {
                        ConfigManager.putString(ConfigManager.APP_INFO_NAME_WELCOME_URL, welcomeUrl);
                    }
                    // getLong throws if either time field is missing; the catch below then skips
                    // these and the pageinfoupdata stamp, though the URLs above are already saved.
                    ConfigManager.putLong(Constants.LIMITLOGOSTARTTIME,
                            object.getLong(Constants.LIMITLOGOSTARTTIME));
                    ConfigManager.putLong(Constants.LIMITLOGOENDTIME,
                            object.getLong(Constants.LIMITLOGOENDTIME));
                    // Time of the last fully processed page info reply, in epoch milliseconds.
                    ConfigManager.putLong("pageinfoupdata",
                            System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as saveConfig but stores through ConfigManager.setHomeWebUrl. Example: a reply
     * value of "" or one equal to valueOld returns false and writes nothing; a missing key makes
     * getString throw, which is caught and also returns false.
     */
    private boolean saveHomeWebUrl(JSONObject object, String key, String valueOld) {
        String value;
        try {
            value = object.getString(key);
            if (null != value && !value.equals("") && !value.equals(valueOld)) {
                ConfigManager.setHomeWebUrl(value);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The same key is used to read the JSON reply and to store the value. Returns true only when a
     * new, non-empty value was written, which callers use to decide whether to download.
     */
    private boolean saveConfig(JSONObject object, String key, String valueOld) {
        String value;
        try {
            value = object.getString(key);
            if (null != value && !value.equals("") && !value.equals(valueOld)) {
                ConfigManager.putString(key, value);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean downloadLogo(String urlString, String filename) {

        // Image files live under the app's private files directory; mkdirs creates the folder on
        // first use.
        String path = mContext.getFilesDir().getPath() + "/maopaobrw1942/logo/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The transfer goes into filename.dt first, so a broken download never overwrites the
        // image already stored under filename.
        File tempFile = new File(path + filename + ".dt");

        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HttpURLConnection connection = null;
        BufferedInputStream binputStream = null;
        BufferedOutputStream boutputStream = null;
        try {
            URL url = new URL(urlString);
            // When APNManager reports type 1 the connection goes through the system default HTTP
            // proxy host and port; otherwise it connects directly.
            if (com.mellario.browser.maopaobrw1942.utils.APNManager
                    .checkApnType(ApplicationUtils.Context) == 1) {
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                        new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy
                                .getDefaultPort()));
                connection = (HttpURLConnection) url.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            // Both connect and read wait at most 30 seconds.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.connect();
            String type = connection.getContentType();
            // The content type must equal image/png or image/jpeg ignoring case; any other type,
            // including one with a parameter such as image/png;charset=x, returns false and leaves
            // the old file untouched.
            if (null != type
                    && (type.equalsIgnoreCase("image/png") || type.equalsIgnoreCase("image/jpeg"))) {
                binputStream = new BufferedInputStream(
                        connection.getInputStream());
                boutputStream = new BufferedOutputStream(
                        new FileOutputStream(tempFile));

                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((read = binputStream.read(buffer)) > 0) {
                    boutputStream.write(buffer, 0, read);
                }

                // Closed here so the temp file is complete before the move; the finally block
                // closes them again quietly.
                binputStream.close();
                boutputStream.close();
                connection.disconnect();

                // The previous image is removed before the temp file is renamed onto its name
                // without the .dt suffix.
                File oldfile = new File(path + filename);
                if (oldfile.exists()) {
                    oldfile.delete();
                }

                tempFile.renameTo(oldfile);

                // Rescaling happens after the move, so it works on the final file name.
                adjustLogoImage(oldfile);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(binputStream);
            IOUtils.closeQuietly(boutputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Decodes the stored image, scales it to the width and height from DeviceInfoUtil and rewrites
     * the same file as PNG.
     */
    private void adjustLogoImage(File file) {
        FileInputStream fInputStream = null;
        try {
            fInputStream = new FileInputStream(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap bitmap = ImageUtils.decodeStream(fInputStream);
        // The input stream is closed before the same file is opened for writing.
        IOUtils.closeQuietly(fInputStream);
        int w = DeviceInfoUtil.getInstance().getW();
        int h = DeviceInfoUtil.getInstance().getH();
        bitmap = ImageUtils.resizedBitmap(bitmap, w, h);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect; flush and close run
            // only when compress succeeds, and the finally block closes in every case.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Payload passed to RemoteService.invoke; same tag as the other requests, with optype
     * pageinfo.
     */
    private class RequestData {

        private String tag;
        private String optype;
        private String browserid;
        private String version;
        private String sessionid;

        public RequestData() {
            tag = "SDFQ34RKL";
            optype = "pageinfo";
            browserid = ConfigManager.getBrowserId();
            version = ConfigManager.getVersion();
            sessionid = SessionIdManager.getInstance().getSessionId();
        }
    }
}
