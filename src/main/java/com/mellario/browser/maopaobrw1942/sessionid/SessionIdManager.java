/*
 * Supplies the session id sent with other requests. getSessionId returns the id kept under
 * "sessionid" in ConfigManager. Only when that id is missing or empty does it ask the server named
 * by the sessionid_server meta-data, and it keeps any non-null answer. Both public id methods are
 * synchronized on the instance, so concurrent callers of one instance don't send two requests at
 * once.
 */
package com.mellario.browser.maopaobrw1942.sessionid;

import android.content.Context;

import com.mellario.browser.maopaobrw1942.config.ConfigManager;
import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;
import com.mellario.browser.maopaobrw1942.utils.RemoteService;

import org.json.JSONObject;

/** Keeps the session id the session server hands out; asks for a new one when none is kept. */
public class SessionIdManager {

    private static final String KEY_SESSION_ID = "sessionid";
    private static final String TAG = "SDFQ34RKL";

    private static SessionIdManager mInstance = null;

    private final Context mContext;

    public static SessionIdManager createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SessionIdManager(context);
        }
        return mInstance;
    }

    public static SessionIdManager getInstance() {
        return createInstance(ApplicationUtils.Context);
    }

    public static void destroy() {
        mInstance = null;
    }

    private SessionIdManager(Context context) {
        mContext = context;
    }

    /** The kept id; when none is kept, the session server's answer, kept for next time. */
    public synchronized String getSessionId() {
        String sessionId = ConfigManager.getString(KEY_SESSION_ID, null);
        // An empty string counts as no id, so a stored "" also triggers a request.
        if (sessionId == null || sessionId.length() == 0) {
            sessionId = requestSessionId();
            // A failed request returns null and is not kept, so the next call asks again.
            if (sessionId != null) {
                ConfigManager.putString(KEY_SESSION_ID, sessionId);
            }
        }
        return sessionId;
    }

    /** Forgets the kept id, as when the server answered 491. */
    public synchronized void destorySessionId() {
        ConfigManager.putString(KEY_SESSION_ID, null);
    }

    private String requestSessionId() {
        try {
            String reply = RemoteService.getInstant(ConfigManager.getMetaDataString("sessionid_server"))
                    .invoke(new RequestData(), String.class, mContext);
            JSONObject object = new JSONObject(reply);
            // The reply is accepted only when its tag equals TAG and its code is 200. Otherwise,
            // or on any exception, null is returned.
            if (TAG.equals(object.getString("tag")) && object.getInt("code") == 200) {
                return object.getString("sessionid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("unused")
    private static class RequestData {
        /**
         * Values are captured when the object is made, so each request carries the browser id and
         * version current at that moment.
         */
        private String tag = TAG;
        private String optype = "sessionid";
        private String browserid = ConfigManager.getBrowserId();
        private String version = ConfigManager.getVersion();
    }
}
