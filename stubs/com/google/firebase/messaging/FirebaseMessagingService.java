// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging).
// A push reaches the app by calling onMessageReceived(RemoteMessage) of the app's service, or by
// starting the service with the MESSAGING_EVENT (or c2dm RECEIVE) action and the message's keys
// as extras, which are turned into a RemoteMessage as the real library does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null
                && ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())
                || "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))) {
            // This stub calls onMessageReceived on the thread that runs onStartCommand, while
            // Firebase calls it on a background thread.
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
