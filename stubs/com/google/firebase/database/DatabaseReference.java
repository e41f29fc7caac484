// Stand-in for Firebase Realtime Database's DatabaseReference: a normalised path into the local
// tree (Store). Writes replace the value at the path, null deletes it; push() makes a key that
// sorts after every earlier pushed key; transactions run at once on the local data.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    private static long lastPushId;

    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(this.path + "/" + path);
    }

    /** A new child whose key sorts after every earlier pushed key; nothing is written yet. */
    public DatabaseReference push() {
        long id;
        synchronized (DatabaseReference.class) {
            lastPushId = id = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
        }
        return child(String.format("-%019d", id));
    }

    /** The last path segment, or null for the root. */
    public String getKey() {
        return Store.key(path);
    }

    public void setValue(Object value) {
        Store.current().set(path, value);
    }

    public void removeValue() {
        Store.current().set(path, null);
    }

    /**
     * Runs the handler on the current value and writes the value it returns; a throwing handler
     * writes nothing and gets a DatabaseError. onComplete is posted to the main thread.
     */
    public void runTransaction(final Transaction.Handler handler) {
        final Store store = Store.current();
        DatabaseError error = null;
        try {
            store.set(path, handler.doTransaction(new MutableData(store.get(path))).data.value);
        } catch (RuntimeException e) {
            error = new DatabaseError(e.toString());
        }
        final DatabaseError finalError = error;
        final DataSnapshot snapshot = error == null ? new DataSnapshot(getKey(), store.get(path), null) : null;
        store.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(finalError, finalError == null, snapshot);
            }
        });
    }
}
