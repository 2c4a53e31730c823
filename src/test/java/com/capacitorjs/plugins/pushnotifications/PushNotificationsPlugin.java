package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.RemoteMessage;

/** Test helper in the place of the page's push plugin: records what PwPushService forwards to it. */
public class PushNotificationsPlugin {
    public static RemoteMessage last;
    public static String token;

    public static void sendRemoteMessage(RemoteMessage m) { last = m; }

    public static void onNewToken(String t) { token = t; }
}
