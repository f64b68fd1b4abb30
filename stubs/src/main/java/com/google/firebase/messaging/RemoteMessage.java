// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): not the real
// library. A push message a test builds: its data payload and, if given, a notification body.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** notificationBody null means a data-only message (getNotification() answers null). */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() { return body; }
    }
}
