// Stand-in for com.google.android.gms.gcm.GcmListenerService (play-services-gcm), which no registry serves.
// A started Service: each Intent delivered to it (e.g. by startService) is one push message, with the
// sender in the extra "from" and the message data as the other extras. It calls
// onMessageReceived(from, data) on the main thread, then stops itself for that start.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
