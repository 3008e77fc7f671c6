/*
 * Turns each incoming push message into a status-bar notification that opens MainActivity when
 * tapped. onMessageReceived passes every message to showNotification, which builds the launch
 * intent, wraps it in a PendingIntent, makes sure the notification channel exists and then posts
 * the notification. A message whose notification part is null, or whose a() value is null, posts
 * nothing.
 */
package com.beltavio.christmassparks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Shared by createNotificationChannel and the builder in showNotification, so the posted
     * notification goes to the channel that was registered.
     */
    private String channelId = "default";

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            // High importance must be set here, because the existing comment below notes it is
            // fixed once the channel is registered.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification(RemoteMessage msg) {
        RemoteMessage.Notification notifInfo = msg.getNotification();
        Map<String, String> dataInfo = msg.getData();

        Intent intent = new Intent(this, MainActivity.class);
        // The service has no activity task of its own, so the launched activity needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With an empty data map, MainActivity starts without extras; otherwise only one key/value
        // pair is copied, the first that the map's key and value views yield.
        if (!dataInfo.isEmpty()) {
            intent.putExtra((String) dataInfo.keySet().toArray()[0], (String) dataInfo.values().toArray()[0]);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.b(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with those of the latest message.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel is only created when there is something to show; registering an existing
        // channel id again does not fail, so this runs for every such message.
        if (notifInfo != null && notifInfo.a() != null) {
            createNotificationChannel();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.c(R.mipmap.ic_launcher);
            builder.a(notifInfo.a());
            builder.a(pendingIntent);
            // First value is the delay before vibrating, then on/off times alternate: wait 100 ms,
            // buzz 200, pause 100, buzz 200, pause 100, 700 ms in all.
            long[] pattern = {100, 200, 100, 200, 100};
            builder.setVibrate(pattern);
            builder.a(false);
            builder.b(Notification.PRIORITY_HIGH);

            if (notifInfo.b() != null) {
                builder.b(notifInfo.b());
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Fixed id 0, so each new notification replaces the one already shown instead of
            // stacking.
            notificationManager.notify(0, builder.a());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        showNotification(msg);
    }
}
