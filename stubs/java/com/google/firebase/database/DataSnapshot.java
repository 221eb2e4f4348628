// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable view of one node of the
// in-memory tree kept by the stand-in FirebaseDatabase, with its children in query order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    // Tree form (see FirebaseDatabase.normalize): a map, String, Long, Double, Boolean, or null.
    private final Object node;
    // Child keys in query order; null means key order.
    private final List<String> order;

    DataSnapshot(String key, Object node, List<String> order) {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            for (String childKey : order != null ? order : Query.sortedKeys(map)) {
                children.add(new DataSnapshot(childKey, map.get(childKey), null));
            }
        }
        return children;
    }

    /**
     * As the real SDK: HashMap for objects, ArrayList for array-like objects, Long, Double, String,
     * Boolean, or null when the node does not exist. The result is a fresh copy.
     */
    public Object getValue() {
        return FirebaseDatabase.export(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> type) {
        // Only an unchecked cast of getValue(): unlike the real SDK, nothing is converted to the
        // indicated type and nothing is checked, so a mismatch fails only where the result is
        // used.
        return (T) getValue();
    }
}
