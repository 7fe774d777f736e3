// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging). The
// served versions need Google Play services; this keeps the topic subscriptions of the app on the
// device (private preferences), where a test reads them with getSubscribedTopics().
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final String PREFS = "com.google.firebase.messaging";
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging instance;

    private final Context context;
    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging(Context context) {
        this.context = context;
        if (context != null) {
            topics.addAll(prefs().getStringSet("topics", new TreeSet<String>()));
        }
    }

    /**
     * One instance per running application.
     */
    public static synchronized FirebaseMessaging getInstance() {
        // The real getInstance throws IllegalStateException when no default FirebaseApp is
        // initialized, while here a missing application only stops the topics from being saved.
        Context app = currentApplication();
        if (instance == null || instance.context != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topic = checkTopic(topic);
        synchronized (topics) {
            // The topic is recorded at once and only on the device; the real call sends the
            // subscription to the FCM servers in the background.
            topics.add(topic);
            save();
        }
    }

    public void unsubscribeFromTopic(String topic) {
        topic = checkTopic(topic);
        synchronized (topics) {
            topics.remove(topic);
            save();
        }
    }

    /**
     * Stand-in only (not in the real API): the topics this app is subscribed to, sorted.
     */
    public Set<String> getSubscribedTopics() {
        synchronized (topics) {
            return new TreeSet<>(topics);
        }
    }

    // Same rule as the real library: an optional "/topics/" prefix, then 1-900 allowed characters.
    private static String checkTopic(String topic) {
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic
                    + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}");
        }
        return topic;
    }

    private void save() {
        if (context != null) {
            prefs().edit().putStringSet("topics", new TreeSet<>(topics)).commit();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
