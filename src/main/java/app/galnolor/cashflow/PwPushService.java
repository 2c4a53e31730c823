/*
 * Receives Firebase messages, lets PwPush.show handle its reminder pushes, and passes every other
 * message and each new token to the Capacitor push plugin.
 */
package app.galnolor.cashflow;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Shows our reminder pushes; anything else is forwarded to the Capacitor push plugin through a
 * guarded reflective call.
 */
public class PwPushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            if (PwPush.show(this, message.getData())) return;
        } catch (Exception ignored) {}
        // Also reached when show throws, so a failing reminder falls through to the plugin.
        forward("sendRemoteMessage", RemoteMessage.class, message);
    }

    @Override
    public void onNewToken(String token) {
        forward("onNewToken", String.class, token);
    }

    private static void forward(String method, Class<?> param, Object arg) {
        try {
            Class<?> cls = Class.forName("com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin");
            // Looks up a static method taking exactly param, and invokes it with a null receiver.
            cls.getMethod(method, param).invoke(null, arg);
        } catch (Throwable ignored) {
            // Plugin absent or changed: never let forwarding crash the service.
        }
    }
}
