/*
 * Tests the messaging service under Robolectric by building a RemoteMessage from a Bundle and
 * passing it to onMessageReceived. Each test checks the posted notification, the intent that runs
 * on tap, and the badge count, which is kept in PropertyManager and also broadcast. Data messages
 * use plain keys, notification messages use gcm.n.* keys, and both are expected to give the same
 * result.
 */
package com.zenvovex.tongtongmarket.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvovex.tongtongmarket.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppFirebaseMessagingServiceTest {

    private static void receive(Bundle message) {
        // Creates a new service instance for each message through Robolectric's setupService.
        Robolectric.setupService(AppFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
    }

    private static void assertNotifiedAndCounted(String title, String body, String link, int badge) {
        NotificationManager notificationManager =
                (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each test receives exactly one message, so the first notification posted is the one
        // under test.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, notification.extras.getString(Notification.EXTRA_TEXT));
        // The pending intent must open MainActivity and carry the link in the "url" extra. The
        // extra is null when the message had no link.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(link, tap.getStringExtra("url"));

        assertEquals(badge, PropertyManager.getInstance().get_badge_number());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast carries the current count, because each message sends a count update.
        Intent count = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", count.getAction());
        assertEquals(badge, count.getIntExtra("badge_count", 0));
    }

    @Test
    public void dataMessageNotifiesAndCountsTheBadge() {
        Bundle data = new Bundle();
        data.putString("title", "Sale");
        data.putString("body", "Today only");
        data.putString("link", MainActivity.APP_URL + "event/1");
        receive(data);

        assertNotifiedAndCounted("Sale", "Today only", MainActivity.APP_URL + "event/1", 1);
    }

    @Test
    public void dataMessageWithoutALinkNotifiesToo() {
        Bundle data = new Bundle();
        data.putString("title", "Sale");
        data.putString("body", "Today only");
        receive(data);

        assertNotifiedAndCounted("Sale", "Today only", null, 1);
    }

    @Test
    public void notificationMessageNotifiesAndAddsToTheSavedBadge() {
        // A saved count of 4 plus one message must give 5, so the service adds to the stored value
        // rather than starting from zero.
        PropertyManager.getInstance().setBadge_number(4);
        Bundle notification = new Bundle();
        // The "gcm.n.e" flag marks the bundle as a notification message, whose title, body and
        // Android link are read from the gcm.n.* keys.
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.title", "Order");
        notification.putString("gcm.n.body", "Shipped");
        notification.putString("gcm.n.link_android", MainActivity.APP_URL + "order/2");
        receive(notification);

        assertNotifiedAndCounted("Order", "Shipped", MainActivity.APP_URL + "order/2", 5);
    }
}
