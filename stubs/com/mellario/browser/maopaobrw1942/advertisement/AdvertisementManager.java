/*
 * Stand-in for the maker's advertisement service, which is not rebuilt: it only keeps what
 * SystemManager hands it, so that start-up and shutdown run.
 */
package com.mellario.browser.maopaobrw1942.advertisement;

import android.content.Context;

import com.mellario.browser.maopaobrw1942.sessionid.SessionIdManager;

public class AdvertisementManager {

    private static AdvertisementManager mInstance = null;

    private final Context mContext;
    private final int mBrowserId;
    private final String mDeviceInfo;
    private final SessionIdManager mSessionIdManager;

    public static AdvertisementManager createInstance(Context context, int browserId, String deviceInfo,
            SessionIdManager sessionIdManager) {
        if (mInstance == null) {
            mInstance = new AdvertisementManager(context, browserId, deviceInfo, sessionIdManager);
        }
        return mInstance;
    }

    public static AdvertisementManager getInstance() {
        return mInstance;
    }

    private AdvertisementManager(Context context, int browserId, String deviceInfo,
            SessionIdManager sessionIdManager) {
        mContext = context;
        mBrowserId = browserId;
        mDeviceInfo = deviceInfo;
        mSessionIdManager = sessionIdManager;
    }

    public void destroy() {
        mInstance = null;
    }
}
