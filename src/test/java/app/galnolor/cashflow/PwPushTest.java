/*
 * Feeds PwPushService made-up FCM messages and checks which notifications it posts. The texts, the
 * closed list and the tap queue are set or read through PwAlarm plugin calls on a Page. shown
 * finds a notification by the id PwPush.idOf gives for workspace w1 and a key, and reads null when
 * none was posted. Messages the service does not handle itself are expected to reach
 * PushNotificationsPlugin.last, and a new token to reach PushNotificationsPlugin.token.
 */
package app.galnolor.cashflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PwPushTest {
    static void push(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Arguments pair up as key, value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        // Each message goes to a freshly created service.
        Robolectric.buildService(PwPushService.class).create().get().onMessageReceived(new RemoteMessage(m));
    }

    /**
     * A reminder for workspace w1 and oid o1 whose own title is "Payload", so that title shows
     * only when no stored text applies.
     */
    static void reminder(String key) { push("n431", "1", "key", key, "ws", "w1", "oid", "o1", "kind", "pay", "title", "Payload", "body", "b"); }

    static Notification shown(String key) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(PwPush.idOf("w1", key));
    }

    static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

    @Test public void pageTextsShowOnceAndTheTapIsTakenOnce() throws Exception {
        Page p = new Page();
        p.call("PwAlarm", "texts", "{\"ws\":\"w1\",\"texts\":[{\"k\":\"k1\",\"t\":\"Rent due\",\"b\":\"Pay it\",\"a\":\"pay\",\"l1\":\"Paid\",\"l2\":\"Later\"}]}");
        reminder("k1");
        Notification n = shown("k1");
        assertEquals("Rent due", title(n));
        // The stored text's l1 and l2 labels become two action buttons.
        assertEquals(2, n.actions.length);
        ((NotificationManager) p.act.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        reminder("k1");
        assertNull("shown once per workspace and key", shown("k1"));

        // getSavedIntent returns the intent inside the first action's PendingIntent; handing it to
        // onNewIntent stands for the user's tap.
        Intent tap = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        p.act.onNewIntent(tap);
        p.call("PwAlarm", "takeTap", "{}");
        JSONObject t = p.data.getJSONObject("tap");
        assertEquals("k1", t.getString("key"));
        assertEquals("pay", t.getString("act"));
        p.call("PwAlarm", "takeTap", "{}");
        // takeTap hands a tap over only once; the second call gets null.
        assertTrue(p.data.isNull("tap"));
    }

    @Test public void textRules() throws Exception {
        Page p = new Page();
        p.call("PwAlarm", "texts", "{\"ws\":\"w1\",\"texts\":[{\"k\":\"k2\",\"t\":\"Cached\"}]}");
        reminder("k2|snz415");
        // "k2|snz415" finds no texts of its own and is expected to use those stored under "k2".
        assertEquals("a snoozed key reads its base key's texts", "Cached", title(shown("k2|snz415")));
        p.call("PwAlarm", "forgetTexts", "{}");
        reminder("k2");
        assertEquals("Payload", title(shown("k2")));
        // After forgetTexts the payload's own title is used and no action buttons are added.
        assertEquals(0, shown("k2").actions == null ? 0 : shown("k2").actions.length);
    }

    @Test public void closedIsQuietOthersAreForwarded() throws Exception {
        Page p = new Page();
        // Marks oid o1 of workspace w1 as closed, and reminder() sends exactly that pair.
        p.call("PwAlarm", "closed", "{\"closed\":{\"w1\":[\"o1\"]}}");
        PushNotificationsPlugin.last = null;
        reminder("k3");
        assertNull(shown("k3"));
        assertNull("a closed reminder is handled, not forwarded", PushNotificationsPlugin.last);
        // This message carries only a title, so the service is expected to pass it on unchanged.
        push("title", "news");
        assertEquals("news", PushNotificationsPlugin.last.getData().get("title"));
        Robolectric.buildService(PwPushService.class).create().get().onNewToken("tk");
        assertEquals("tk", PushNotificationsPlugin.token);
    }
}
