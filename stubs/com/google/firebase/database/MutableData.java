// Stand-in for Firebase Realtime Database's MutableData: the value a transaction reads and
// replaces, held as a node of the local tree.
package com.google.firebase.database;

import java.util.Map;

public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** Numbers convert to Integer; any plain value converts to String; otherwise the Java value is cast. */
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if (type == Integer.class) return type.cast(((Number) value).intValue());
        // Turns any leaf, numbers and booleans included, into its text, where Firebase fails to
        // convert a non-string to String.
        if (type == String.class && !(value instanceof Map)) return type.cast(value.toString());
        return type.cast(Store.toJava(value));
    }

    public void setValue(Object value) {
        this.value = Store.toNode(value);
    }
}
