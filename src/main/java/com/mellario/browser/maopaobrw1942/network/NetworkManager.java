/*
 * Tells whether a Wi-Fi or mobile network is connected. The static checks use the context of the
 * instance made by createInstance. When no instance exists, or destroy has cleared it, they use
 * ApplicationUtils.Context instead.
 */
package com.mellario.browser.maopaobrw1942.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mellario.browser.maopaobrw1942.utils.ApplicationUtils;

public class NetworkManager {

    private static NetworkManager mInstance = null;

    private final Context mContext;

    /**
     * Not synchronized. The first context given is kept until destroy, and later contexts are
     * ignored.
     */
    public static NetworkManager createInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkManager(context);
        }
        return mInstance;
    }

    public static void destroy() {
        mInstance = null;
    }

    private NetworkManager(Context context) {
        mContext = context;
    }

    public static boolean isWifiAvailable() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileAvailable() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected(int type) {
        Context context = mInstance != null ? mInstance.mContext : ApplicationUtils.Context;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, or no info for the type, counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }
}
