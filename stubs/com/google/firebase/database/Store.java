// Stand-in for Firebase Realtime Database's local data: one JSON-like tree per app process, kept
// in memory and tied to the current Application (a new Application starts an empty tree with no
// listeners). Inner nodes are TreeMaps sorted by Firebase key order and are never changed once in
// the tree (writes copy the maps along the path), so snapshots can keep them. Leaves are String,
// Long, Double or Boolean. Events are posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

class Store {

    /** Keys that are 32-bit integers come first, numerically; then the rest as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = intKey(a), y = intKey(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private static Store current;
    private static Object owner;

    private Object root;
    private final List<Registration> listeners = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;
        boolean removed;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    /** The store of the current Application; a new one when the Application has changed. */
    static synchronized Store current() {
        Object app = currentApplication();
        if (current == null || app != owner) {
            current = new Store();
            owner = app;
        }
        return current;
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    static Integer intKey(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    static String[] segments(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) parts.add(s);
        }
        return parts.toArray(new String[0]);
    }

    static String normalize(String path) {
        return String.join("/", segments(path));
    }

    static String key(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    static Object get(Object node, String path) {
        for (String s : segments(path)) {
            node = node instanceof Map ? ((Map) node).get(s) : null;
        }
        return node;
    }

    synchronized Object get(String path) {
        return get(root, path);
    }

    synchronized void set(String path, Object value) {
        root = put(root, segments(path), 0, toNode(value));
        for (Registration r : listeners) {
            String p = r.query.path;
            if (p.isEmpty() || path.isEmpty() || p.equals(path) || p.startsWith(path + "/") || path.startsWith(p + "/")) {
                DataSnapshot snapshot = snapshot(r.query);
                if (!Objects.equals(snapshot.node, r.last)) {
                    r.last = snapshot.node;
                    deliver(r, snapshot);
                }
            }
        }
    }

    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> map = node instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>(KEYS);
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]);
        else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean once) {
        DataSnapshot snapshot = snapshot(query);
        Registration r = new Registration(query, listener);
        if (!once) {
            r.last = snapshot.node;
            listeners.add(r);
        }
        deliver(r, snapshot);
    }

    /** Removes the listener's registrations at the query's path; their events not yet delivered are dropped, as Firebase does. */
    synchronized void removeListener(Query query, ValueEventListener listener) {
        for (Iterator<Registration> i = listeners.iterator(); i.hasNext(); ) {
            Registration r = i.next();
            if (r.listener == listener && r.query.path.equals(query.path)) {
                r.removed = true;
                i.remove();
            }
        }
    }

    private void deliver(final Registration r, final DataSnapshot snapshot) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!r.removed) r.listener.onDataChange(snapshot);
            }
        });
    }

    /** Runs the task later on the main thread, unless this store has been replaced by then. */
    void post(final Runnable task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (current() == Store.this) task.run();
            }
        });
    }

    /** The data a query sees: the whole node, or only the children it selects, in its order. */
    synchronized DataSnapshot snapshot(Query q) {
        Object node = get(q.path);
        String key = key(q.path);
        if (!q.isFiltered()) return new DataSnapshot(key, node, null);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof TreeMap) children.addAll(((TreeMap<String, Object>) node).entrySet());
        Collections.sort(children, q.comparator());
        TreeMap<String, Object> selected = new TreeMap<>(KEYS);
        List<String> order = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            if (q.accepts(child)) order.add(child.getKey());
        }
        if (q.limit >= 0 && order.size() > q.limit) {
            order = q.fromLast ? order.subList(order.size() - q.limit, order.size()) : order.subList(0, q.limit);
        }
        for (String k : order) selected.put(k, ((TreeMap) node).get(k));
        return new DataSnapshot(key, selected.isEmpty() ? null : selected, order);
    }

    /** Firebase's order of values: none, booleans, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    /** Converts a value given to setValue into a tree node (null when there is nothing to store). */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Map keys are not checked, where Firebase rejects keys containing . # $ / [ or ].
                putNode(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) putNode(map, String.valueOf(i), list.get(i));
        } else {
            // Any other object is read only through its public instance fields, so an array or an
            // enum stores nothing; Firebase's mapper also uses getters, writes an enum as its name
            // and throws on an array.
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    putNode(map, f.getName(), f.get(value));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putNode(TreeMap<String, Object> map, String key, Object value) {
        Object node = toNode(value);
        if (node != null) map.put(key, node);
    }

    /** A fresh Java value for a node: leaves as they are, children keyed "0".."n-1" as an ArrayList. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        boolean isList = true;
        int i = 0;
        for (String key : map.keySet()) {
            isList &= key.equals(String.valueOf(i++));
        }
        if (isList) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object child : map.values()) list.add(toJava(child));
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) result.put(e.getKey(), toJava(e.getValue()));
        return result;
    }
}
