// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received push message (sender, optional
// notification title and body, data map). The public constructor lets callers make one.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Notification notification;
    private final Map<String, String> data;

    /** title and body both null make a data-only message (getNotification() returns null). */
    public RemoteMessage(String from, String title, String body, Map<String, String> data) {
        this.from = from;
        this.notification = title == null && body == null ? null : new Notification(title, body);
        this.data = data == null ? Collections.emptyMap() : new HashMap<>(data);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
