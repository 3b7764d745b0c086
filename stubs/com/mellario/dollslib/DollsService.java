/*
 * Stand-in for the maker's dollslib library, which is not available: a plain service that starts
 * and stops itself, so that EntryActivity's startService has a target.
 */
package com.mellario.dollslib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DollsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
