// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service that hands each
// RemoteMessage it is started with (Intent extra EXTRA_REMOTE_MESSAGE) to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String EXTRA_REMOTE_MESSAGE = "remoteMessage";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RemoteMessage remoteMessage = intent == null ? null : (RemoteMessage) intent.getParcelableExtra(EXTRA_REMOTE_MESSAGE);
        if (remoteMessage != null) {
            onMessageReceived(remoteMessage);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
