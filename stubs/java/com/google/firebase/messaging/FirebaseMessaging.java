// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (2017-18 API): no server to subscribe
// with, so topic subscriptions are only recorded; getSubscribedTopics() reads them back.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        // Any string is recorded, null included; the real method throws IllegalArgumentException
        // for an invalid topic name.
        topics.add(topic);
    }

    /** Not in the real SDK: the topics subscribed so far, in order. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }

    /** For tests: forgets every subscription. */
    public static void resetForTests() {
        synchronized (instance) {
            instance.topics.clear();
        }
    }
}
