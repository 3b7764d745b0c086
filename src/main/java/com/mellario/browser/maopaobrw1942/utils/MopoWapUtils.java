/*
 * Checks whether one fixed package is installed by asking the package manager for its info.
 */
package com.mellario.browser.maopaobrw1942.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class MopoWapUtils {

    /** Package of the maker's app store. */
    private static final String APP_STORE_PACKAGE = "com.mellario.mopowap";

    public static boolean checkMopoAppStoreExist(Context context) {
        try {
            context.getPackageManager().getPackageInfo(APP_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
