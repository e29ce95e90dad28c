/*
 * Stand-in for Google Play services' GcmListenerService, which cannot be had here:
 * a Service whose onMessageReceived the push host (Google's GCM, not rebuilt here) calls.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
