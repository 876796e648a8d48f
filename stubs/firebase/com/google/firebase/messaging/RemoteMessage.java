// Stand-in for Firebase's RemoteMessage, made from a start intent's extras: "from" is the
// sender, "body" and "click_action" make the notification part (absent without "body"), and
// every other string extra is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        // Only a plain "body" extra yields a notification, while Firebase reads its own prefixed
        // notification keys.
        notification = extras.getString("body") == null ? null
                : new Notification(extras.getString("body"), extras.getString("click_action"));
        for (String key : extras.keySet()) {
            // Firebase also leaves out "google." and "gcm." keys from data.
            if (!key.equals("from") && !key.equals("body") && !key.equals("click_action")
                    && extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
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

    public static class Notification {
        private final String body;
        private final String clickAction;

        Notification(String body, String clickAction) {
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
