/*
 * Stand-in for Firebase Cloud Messaging's service (its AAR is served, but not the Play services
 * AARs that it needs): the service that a push message and a new token are handed to.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}
}
