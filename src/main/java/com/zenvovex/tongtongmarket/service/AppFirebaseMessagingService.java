/*
 * Turns each incoming push message into a system notification and then raises the stored app badge
 * count. Title, body and link come from the data payload first, and the notification payload then
 * overwrites them when it is present. The screen is woken briefly, a notification that opens
 * MainActivity is posted, and set_alarm_badge reads, increments, saves and broadcasts the count
 * kept by PropertyManager. A new registration token is only logged.
 */
package com.zenvovex.tongtongmarket.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvovex.tongtongmarket.MainActivity;
import com.zenvovex.tongtongmarket.R;

import java.util.Objects;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Holds the count last computed by set_alarm_badge, which is the stored number plus one, not a
     * running total of this instance.
     */
    int badge_count; // 아이콘에 부착될 뱃지 카운트

    @Override
    public void onNewToken(String token) {
        Log.e("NEW_TOKEN", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String strTitle = "";
        String strBody = "";
        String strLink = "";

        // When a key is absent from the data map, get returns null, so a field can end up null
        // rather than the empty default.
        if (remoteMessage.getData().size() > 0) {
            System.out.println("Data Recevied " + remoteMessage.getData());
            strTitle = remoteMessage.getData().get("title");
            strBody = remoteMessage.getData().get("body");
            strLink = remoteMessage.getData().get("link");

        }
        // Runs after the data block, so notification title, body and link win over data values; a
        // missing notification link becomes "" through Objects.toString.
        if (remoteMessage.getNotification() != null) {
            strTitle = remoteMessage.getNotification().getTitle();
            strBody = remoteMessage.getNotification().getBody();
            strLink = Objects.toString(remoteMessage.getNotification().getLink(), "");
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on, and acquire with a 3000 ms timeout lets the
        // lock lapse on its own after three seconds.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire(3000);


        sendNotification(strTitle, strBody, strLink);
        set_alarm_badge();
    }

    /**
     * Builds an intent for MainActivity, wraps it in a PendingIntent and posts a high-priority
     * notification through a channel on Android O and later.
     */
    private void sendNotification(String title, String body, String strLink) {
        Intent intent = new Intent(this, MainActivity.class);
        // The "url" extra is attached only for a non-null, non-empty link, so a bare tap just
        // opens MainActivity.
        if (strLink != null && !strLink.equals("")) {
            Bundle bundle = new Bundle();
            bundle.putString("url", strLink);
            intent.putExtras(bundle);
        }
        // CLEAR_TOP brings an existing MainActivity forward and removes the activities stacked
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;

        // From Android S a PendingIntent must state its mutability, hence FLAG_MUTABLE there. The
        // request code is epoch seconds, e.g. 1700000000123 ms gives 1700000000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() / 1000), intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() / 1000), intent,
                    PendingIntent.FLAG_ONE_SHOT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;

        // Channels exist only from O. Creating one with an id that already exists does not add a
        // second channel, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channnel_id", "channel_name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new NotificationCompat.Builder(this, notificationChannel.getId());

        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        notificationBuilder.setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_MAX);

        // The id is also epoch seconds, so messages in different seconds show as separate
        // notifications, while a second one within the same second replaces the first.
        notificationManager.notify((int) (System.currentTimeMillis() / 1000), notificationBuilder.build());
    }

    /**
     * Reads the saved number, adds one, saves it and broadcasts it with this package and
     * MainActivity's class name; a stored 4 is broadcast and saved as 5.
     */
    public void set_alarm_badge() {
        final String BADGE_COUNT_UPDATE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
        final String BADGE_COUNT_PACKAGE_NAME = "badge_count_package_name";

        final String BADGE_COUNT_CLASS_NAME = "badge_count_class_name";

        Intent intent = new Intent(BADGE_COUNT_UPDATE_ACTION);
        badge_count = PropertyManager.getInstance().get_badge_number() + 1;

        intent.putExtra("badge_count", badge_count);
        intent.putExtra(BADGE_COUNT_PACKAGE_NAME, getApplicationContext().getPackageName());
        intent.putExtra(BADGE_COUNT_CLASS_NAME, MainActivity.class.getName());
        PropertyManager.getInstance().setBadge_number(badge_count);

        sendBroadcast(intent);
    }
}
