/*
 * Stand-in for Capacitor's push notifications plugin (not served by any registry): takes the push
 * messages and tokens that PwPushService hands on, keeping the last of each.
 */
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationsPlugin {
    public static RemoteMessage last;
    public static String token;

    public static void sendRemoteMessage(RemoteMessage m) { last = m; }

    public static void onNewToken(String t) { token = t; }
}
