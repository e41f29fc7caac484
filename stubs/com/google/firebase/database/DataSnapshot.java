// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging view of a node of the
// local tree (or of the children a query selected, in the query's order).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    final Object node;
    private final List<String> order;

    DataSnapshot(String key, Object node, List<String> order) {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    /** null, String, Long, Double, Boolean, HashMap or (for children "0".."n-1") ArrayList; a fresh copy. */
    public Object getValue() {
        // Only keys exactly "0".."n-1" give a list; Firebase also gives one, filling gaps with
        // null, when over half the indices are present.
        return Store.toJava(node);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            for (String k : order != null ? order : map.keySet()) {
                children.add(new DataSnapshot(k, map.get(k), null));
            }
        }
        return children;
    }
}
