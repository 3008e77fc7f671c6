// Plain stand-in for Firebase Cloud Messaging (FirebaseMessagingService), not the real library.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;
import java.util.TreeMap;

/**
 * There is no push server: a message arrives as the service's start intent, action
 * com.google.firebase.MESSAGING_EVENT, with String extras:
 *   "title" and "body"  the notification payload (the message has one when either is given);
 *   every other extra   a data entry, key = extra name, value = extra value; the data map is
 *                       ordered by key, so its first entry is the alphabetically first key.
 * Each such intent becomes a RemoteMessage handed to onMessageReceived; then the service stops.
 * Example: adb-like start with extras title=Hi, body=Open me, link=https://example.org/.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Other actions are dropped, and unlike the real service this stub has no onNewToken
        // callback.
        if (intent != null && ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String title = extras.getString("title");
            String body = extras.getString("body");
            Map<String, String> data = new TreeMap<>();
            for (String key : extras.keySet()) {
                if (!key.equals("title") && !key.equals("body") && extras.get(key) != null) {
                    data.put(key, String.valueOf(extras.get(key)));
                }
            }
            RemoteMessage.Notification notification =
                    title != null || body != null ? new RemoteMessage.Notification(title, body) : null;
            // Called synchronously on the main thread, whereas the real service calls
            // onMessageReceived on a background thread.
            onMessageReceived(new RemoteMessage(notification, data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
