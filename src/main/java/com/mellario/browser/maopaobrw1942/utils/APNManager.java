package com.mellario.browser.maopaobrw1942.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class APNManager {

    /** 1 when the connection goes through a WAP access point's proxy (mobile with a proxy host), else 0. */
    @SuppressWarnings("deprecation")
    public static int checkApnType(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                && !TextUtils.isEmpty(android.net.Proxy.getDefaultHost())) {
            return 1;
        }
        return 0;
    }
}
