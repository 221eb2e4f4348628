// Stand-in for Firebase Realtime Database's FirebaseDatabase (2017-18 Android API): one in-memory
// JSON tree, loaded at first use from the seed file /firebase-seed.json on the class path. Writes stay
// in memory. Listeners are called back on the main thread, never inside the call that adds them, and
// child listeners stay attached and see later writes. Tests: resetForTests() starts over, and
// denyReadsForTests(path) makes reads there fail as a security rule's denial does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    // The whole tree in normalized form (see normalize). Written copy-on-write, so a node once read
    // never changes and snapshots can share it.
    private Object root;
    private boolean loaded;
    // Bumped by resetForTests: callbacks posted before a reset are dropped.
    private volatile int generation;
    private final List<ChildRegistration> registrations = new ArrayList<>();
    private final List<String> deniedPaths = new ArrayList<>();

    private FirebaseDatabase() {
    }

    /**
     * Needs no FirebaseApp here, while the real getInstance() throws IllegalStateException if the
     * default FirebaseApp is not initialized.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * For tests: drops the tree, every attached listener and every callback not yet delivered. The
     * next use reloads /firebase-seed.json. References made before the reset keep working.
     */
    public static void resetForTests() {
        synchronized (instance) {
            instance.root = null;
            instance.loaded = false;
            instance.generation++;
            for (ChildRegistration registration : instance.registrations) {
                registration.active = false;
            }
            instance.registrations.clear();
            instance.deniedPaths.clear();
        }
    }

    /** For tests: listeners added later at or below this path are cancelled with a permission error. */
    public static void denyReadsForTests(String path) {
        synchronized (instance) {
            instance.deniedPaths.add(String.join("/", segments(path)));
        }
    }

    synchronized boolean denies(String path) {
        for (String denied : deniedPaths) {
            if (path.equals(denied) || path.startsWith(denied + "/")) {
                return true;
            }
        }
        return false;
    }

    synchronized Object read(String path) {
        if (!loaded) {
            root = loadSeed();
            loaded = true;
        }
        Object node = root;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    synchronized void write(String path, Object value) {
        read("");
        root = put(root, segments(path), 0, normalize(value));
        for (ChildRegistration registration : new ArrayList<>(registrations)) {
            registration.refresh();
        }
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        ChildRegistration registration = new ChildRegistration(query, listener);
        registrations.add(registration);
        registration.refresh();
    }

    synchronized void removeChildListener(Query query, ChildEventListener listener) {
        for (ChildRegistration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.spec().equals(query.spec())) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /** Runs the callback on the main thread later, unless the database is reset first. */
    void post(final Runnable callback) {
        final int postedIn = generation;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (postedIn == generation) {
                    callback.run();
                }
            }
        });
    }

    /** A child listener and the children it last saw, so a write can tell it what changed. */
    private class ChildRegistration {
        final Query query;
        final ChildEventListener listener;
        volatile boolean active = true;
        LinkedHashMap<String, Object> seen = new LinkedHashMap<>();

        ChildRegistration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        /**
         * Children are compared by key and value only. A child that moves in query order without
         * its value changing raises no event here, and onChildMoved is never called, while the
         * real SDK reports such moves through onChildMoved.
         */
        void refresh() {
            LinkedHashMap<String, Object> now = query.visibleChildren();
            for (final Map.Entry<String, Object> old : seen.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildRemoved(new DataSnapshot(old.getKey(), old.getValue(), null));
                        }
                    });
                }
            }
            String previous = null;
            for (final Map.Entry<String, Object> child : now.entrySet()) {
                final String previousKey = previous;
                final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue(), null);
                if (!seen.containsKey(child.getKey())) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildAdded(snapshot, previousKey);
                        }
                    });
                } else if (!Objects.equals(seen.get(child.getKey()), child.getValue())) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildChanged(snapshot, previousKey);
                        }
                    });
                }
                previous = child.getKey();
            }
            seen = now;
        }

        private void deliver(final Runnable event) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        event.run();
                    }
                }
            });
        }
    }

    private static Object loadSeed() {
        InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json");
        if (in == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return normalize(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                    .create().fromJson(reader, Object.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read /firebase-seed.json", e);
        }
    }

    static String[] segments(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    /**
     * The tree form the database stores: objects and lists become HashMaps keyed by name or index,
     * integral numbers Long, other numbers Double; null and empty objects mean "absent".
     */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                return ((Number) value).longValue();
            }
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    // Keys of any type become strings here, while the real SDK rejects a Map whose
                    // keys are not Strings.
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
        } else {
            // Other objects are refused here, while the real SDK also stores plain Java objects by
            // reading their public fields and getters.
            throw new IllegalArgumentException("cannot store " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    private static Object put(Object node, String[] path, int index, Object value) {
        if (index == path.length) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
        }
        Object child = put(copy.get(path[index]), path, index + 1, value);
        if (child == null) {
            copy.remove(path[index]);
        } else {
            copy.put(path[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * What getValue() returns: a fresh HashMap per object, or an ArrayList when every key is an
     * array index and at least half the slots are filled (the real SDK's rule).
     */
    static Object export(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            if (!((String) key).matches("0|[1-9][0-9]{0,8}")) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, Integer.parseInt((String) key));
        }
        if (max < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(export(map.get(String.valueOf(i))));
            }
            return list;
        }
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put((String) entry.getKey(), export(entry.getValue()));
        }
        return copy;
    }
}
