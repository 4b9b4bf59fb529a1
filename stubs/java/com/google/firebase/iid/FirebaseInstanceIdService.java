/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: a plain replacement
 * so the app builds and runs; not the real library. Starting the service delivers one token
 * refresh to onTokenRefresh.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the token is (re)made; the base makes sure a token exists. */
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
