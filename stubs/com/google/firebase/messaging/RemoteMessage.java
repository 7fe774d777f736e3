// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a pushed
// message built from a Bundle of its keys (as FCM delivers it) or with the Builder from a data map.
// Keys "from", "collapse_key", "message_type" and those starting with "google." or "gcm." are not
// data; "gcm.notification.*" (or "gcm.n.*") keys make the notification part.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /**
     * The data payload, as an android.support.v4.util.ArrayMap (the app casts it).
     */
    public Map<String, String> getData() {
        if (data == null) {
            ArrayMap<String, String> map = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = map;
        }
        return data;
    }

    /**
     * The notification part, or null for a data-only message.
     */
    public Notification getNotification() {
        if (notification == null) {
            for (String key : bundle.keySet()) {
                if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                    notification = new Notification(bundle);
                    break;
                }
            }
        }
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(Bundle bundle) {
            String value = bundle.getString("gcm.n.body");
            body = value != null ? value : bundle.getString("gcm.notification.body");
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new ArrayMap<>();

        public Builder(String to) {
            // An empty or null "to" is stored as given in this stub, while Firebase's Builder
            // throws IllegalArgumentException for it.
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            Bundle result = new Bundle(bundle);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                result.putString(entry.getKey(), entry.getValue());
            }
            return new RemoteMessage(result);
        }
    }
}
