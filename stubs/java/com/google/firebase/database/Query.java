// Stand-in for Firebase Realtime Database's Query: a location in the stand-in FirebaseDatabase's tree
// plus ordering (by key or by a child's value), a string range and a limit, ordered as Firebase orders.
// Each builder method returns a new Query; listeners are called back on the main thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private boolean filtered;
    private String orderByChild;   // null: order by key
    private String startAt;
    private String endAt;
    private int limitToLast;       // 0: no limit

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Calling orderByKey or orderByChild on a query that is already ordered just replaces the
     * ordering here, where the real Query throws IllegalArgumentException for a second orderBy
     * call.
     */
    public Query orderByKey() {
        Query query = copy();
        query.orderByChild = null;
        return query;
    }

    public Query orderByChild(String child) {
        Query query = copy();
        query.orderByChild = child;
        return query;
    }

    /**
     * With no orderBy call this bound is compared with keys, as under orderByKey; the real Query
     * orders by priority by default and compares the bound with priorities, and it throws on a
     * second startAt call, which is allowed here.
     */
    public Query startAt(String value) {
        Query query = copy();
        query.startAt = value;
        return query;
    }

    public Query endAt(String value) {
        Query query = copy();
        query.endAt = value;
        return query;
    }

    /**
     * A limit of zero or less is stored and then read as no limit by visibleChildren; the real
     * limitToLast throws IllegalArgumentException for a limit that is not positive and for a
     * second limit call.
     */
    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitToLast = limit;
        return query;
    }

    /** Nothing to keep in sync: the whole tree is in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Calls back once, on the main thread, with the data as it is now. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        if (database.denies(path)) {
            database.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(DatabaseError.permissionDenied());
                }
            });
            return;
        }
        final DataSnapshot snapshot;
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        if (filtered) {
            LinkedHashMap<String, Object> children = visibleChildren();
            snapshot = new DataSnapshot(key, children.isEmpty() ? null : children, new ArrayList<>(children.keySet()));
        } else {
            snapshot = new DataSnapshot(key, database.read(path), null);
        }
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** onChildAdded for each present child first, then for every change until removed. */
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        if (database.denies(path)) {
            database.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(DatabaseError.permissionDenied());
                }
            });
            return listener;
        }
        database.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(this, listener);
    }

    /** The children this query sees now, in its order. */
    LinkedHashMap<String, Object> visibleChildren() {
        LinkedHashMap<String, Object> visible = new LinkedHashMap<>();
        Object node = database.read(path);
        if (!(node instanceof Map)) {
            return visible;
        }
        final Map<?, ?> children = (Map<?, ?>) node;
        List<String> keys = sortedKeys(children);
        if (orderByChild != null) {
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return compareValues(childValue(children.get(a)), childValue(children.get(b)));
                }
            });
        }
        List<String> inRange = new ArrayList<>();
        for (String key : keys) {
            Object sortValue = orderByChild != null ? childValue(children.get(key)) : null;
            if (startAt != null && (orderByChild != null ? compareValues(sortValue, startAt) : compareKeys(key, startAt)) < 0) {
                continue;
            }
            if (endAt != null && (orderByChild != null ? compareValues(sortValue, endAt) : compareKeys(key, endAt)) > 0) {
                continue;
            }
            inRange.add(key);
        }
        if (limitToLast > 0 && inRange.size() > limitToLast) {
            inRange = inRange.subList(inRange.size() - limitToLast, inRange.size());
        }
        for (String key : inRange) {
            visible.put(key, children.get(key));
        }
        return visible;
    }

    /** Identifies what the query selects; listeners are removed by query and listener. */
    String spec() {
        return path + "|" + filtered + "|" + orderByChild + "|" + startAt + "|" + endAt + "|" + limitToLast;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.filtered = true;
        query.orderByChild = orderByChild;
        query.startAt = startAt;
        query.endAt = endAt;
        query.limitToLast = limitToLast;
        return query;
    }

    private Object childValue(Object node) {
        for (String segment : FirebaseDatabase.segments(orderByChild)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** Keys in Firebase order: 32-bit integer keys first, numerically, then the rest as strings. */
    static List<String> sortedKeys(Map<?, ?> map) {
        List<String> keys = new ArrayList<>();
        for (Object key : map.keySet()) {
            keys.add((String) key);
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return compareKeys(a, b);
            }
        });
        return keys;
    }

    private static int compareKeys(String a, String b) {
        Integer intA = asInt(a);
        Integer intB = asInt(b);
        if (intA != null && intB != null) {
            return intA.compareTo(intB);
        }
        if (intA != null || intB != null) {
            return intA != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /** Values in Firebase order: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }
}
