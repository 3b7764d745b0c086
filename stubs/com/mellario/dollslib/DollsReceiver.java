/*
 * Stand-in for the maker's dollslib library, which is not available: a plain receiver that lets
 * the browser's code run. It counts as enabled once it has received a broadcast (the boot).
 */
package com.mellario.dollslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DollsReceiver extends BroadcastReceiver {

    private static boolean sEnabled = false;

    public static boolean getEnabled() {
        return sEnabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sEnabled = true;
    }
}
