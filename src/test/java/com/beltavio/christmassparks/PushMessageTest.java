/*
 * Runs the messaging service under Robolectric and checks what it posts to the notification
 * manager. Each test hands deliver an intent whose extras act as the message. deliver adds the
 * messaging event action and runs one start command, and the test then reads the manager's shadow.
 * A message with title, body and link must give exactly one notification on the "default" channel
 * that opens MainActivity with the link. A message with only a link must give none.
 */
package com.beltavio.christmassparks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message, delivered as the messaging service's start intent, becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    static NotificationManager deliver(Intent message) {
        // setAction returns the same intent, so the caller's extras go with it; startCommand
        // passes flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, message.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
        // The manager is fetched from the application after the command has run, so it already
        // holds whatever the service posted.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageWithNotificationPostsOneThatOpensMainActivityWithTheDataEntry() {
        NotificationManager manager = deliver(new Intent()
                .putExtra("title", "Hello").putExtra("body", "New scenes").putExtra("link", "https://example.org/"));
        assertEquals(1, shadowOf(manager).size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("default", n.getChannelId());
        // The channel must also be registered with the manager, not just named on the
        // notification.
        assertTrue(manager.getNotificationChannel("default") != null);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New scenes", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content PendingIntent may hold several intents; the test takes the last one and
        // expects it to target MainActivity with the link extra.
        Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
        Intent last = opened[opened.length - 1];
        assertEquals(MainActivity.class.getName(), last.getComponent().getClassName());
        assertEquals("https://example.org/", last.getStringExtra("link"));
    }

    @Test
    public void messageWithoutNotificationPayloadPostsNothing() {
        // There are no title or body extras here, so a link alone must not produce a notification.
        NotificationManager manager = deliver(new Intent().putExtra("link", "https://example.org/"));
        assertEquals(0, shadowOf(manager).size());
    }
}
