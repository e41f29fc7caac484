// Stand-in for Firebase Realtime Database's Query: an immutable description (path, order, bounds,
// limit) that Store applies when the data is read, so the calls may come in any order. Children
// are ordered by key unless orderByChild is given; bounds are inclusive; filtering comes before
// the limit.
package com.google.firebase.database;

import java.util.Comparator;
import java.util.Map;

public class Query {

    final String path;
    private String orderChild;
    private Object start, end;
    private String endKey;
    int limit = -1;
    boolean fromLast;

    Query(String path) {
        this.path = Store.normalize(path);
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderChild = orderChild;
        q.start = start;
        q.end = end;
        q.endKey = endKey;
        q.limit = limit;
        q.fromLast = fromLast;
        return q;
    }

    /**
     * A later orderBy call replaces an earlier one, where Firebase throws on a second orderBy.
     */
    public Query orderByKey() {
        Query q = copy();
        q.orderChild = null;
        return q;
    }

    public Query orderByChild(String name) {
        Query q = copy();
        q.orderChild = name;
        return q;
    }

    /**
     * A new limit replaces an earlier one, where Firebase throws if a limit is already set.
     */
    public Query limitToFirst(int n) {
        Query q = copy();
        q.limit = n;
        q.fromLast = false;
        return q;
    }

    public Query limitToLast(int n) {
        Query q = copy();
        q.limit = n;
        q.fromLast = true;
        return q;
    }

    public Query startAt(String value) {
        return bounded(value, end, endKey);
    }

    public Query startAt(double value) {
        return bounded(value, end, endKey);
    }

    public Query endAt(String value) {
        return bounded(start, value, null);
    }

    public Query endAt(double value) {
        return bounded(start, value, null);
    }

    /** Ends at the child with this value and key: of the children with an equal value, those with a greater key are left out. */
    public Query endAt(double value, String key) {
        return bounded(start, value, key);
    }

    public Query equalTo(String value) {
        return bounded(value, value, null);
    }

    /**
     * Bounds are not checked for repeats or against the ordering, unlike Firebase, which throws
     * there; a number bound under key order fails only when read, with a ClassCastException.
     */
    private Query bounded(Object start, Object end, String endKey) {
        Query q = copy();
        q.start = start;
        q.end = end;
        q.endKey = endKey;
        return q;
    }

    /** Ordering and filtering apply to queries made from a reference; the reference reads the whole node. */
    boolean isFiltered() {
        return !(this instanceof DatabaseReference);
    }

    private int compare(Map.Entry<String, Object> child, Object bound) {
        if (orderChild == null) return Store.KEYS.compare(child.getKey(), (String) bound);
        return Store.compareValues(Store.get(child.getValue(), orderChild), bound);
    }

    boolean accepts(Map.Entry<String, Object> child) {
        if (start != null && compare(child, start) < 0) return false;
        int c = end == null ? -1 : compare(child, end);
        return c < 0 || c == 0 && (endKey == null || Store.KEYS.compare(child.getKey(), endKey) <= 0);
    }

    Comparator<Map.Entry<String, Object>> comparator() {
        return new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = orderChild == null ? 0 : Store.compareValues(Store.get(a.getValue(), orderChild), Store.get(b.getValue(), orderChild));
                return c != 0 ? c : Store.KEYS.compare(a.getKey(), b.getKey());
            }
        };
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.current().addListener(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.current().addListener(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.current().removeListener(this, listener);
    }

    /** All data is local, so there is nothing to keep synced. */
    public void keepSynced(boolean keepSynced) {
    }
}
