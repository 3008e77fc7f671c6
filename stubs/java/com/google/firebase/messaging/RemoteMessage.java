// Plain stand-in for Firebase Cloud Messaging (RemoteMessage), not the real library.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data;

    /**
     * Unlike the real class, which is built from a Bundle, this stub takes a ready notification
     * and data map.
     */
    RemoteMessage(Notification notification, Map<String, String> data) {
        this.notification = notification;
        this.data = data;
    }

    /** The notification payload, or null when the message has none. */
    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        /** The title. */
        public String a() {
            return title;
        }

        /** The body. */
        public String b() {
            return body;
        }
    }
}
