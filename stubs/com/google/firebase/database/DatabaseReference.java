// Stand-in for Firebase Realtime Database's DatabaseReference: a normalised path into the local
// tree (Store). Writes replace the value at the path, null deletes it; push() makes a key that
// sorts after every earlier pushed key; transactions run at once on the local data.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    // Push keys: the time in milliseconds, then a sequence number, in base 64 over an alphabet in
    // ASCII order, so keys sort by creation and after keys made at an earlier time.
    private static final String ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime, pushSequence;

    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(this.path + "/" + path);
    }

    /** A new child whose key sorts after every earlier pushed key; nothing is written yet. */
    public DatabaseReference push() {
        long time, sequence;
        synchronized (DatabaseReference.class) {
            time = System.currentTimeMillis();
            if (time <= lastPushTime) {
                time = lastPushTime;
                pushSequence++;
            } else {
                pushSequence = 0;
            }
            lastPushTime = time;
            sequence = pushSequence;
        }
        // Keys here are 12 characters and end in a sequence number, where Firebase push IDs have
        // 20 characters, the last 12 random.
        return child(encode(time, 8) + encode(sequence, 4));
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--, value /= 64)
            chars[i] = ALPHABET.charAt((int) (value % 64));
        return new String(chars);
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
            // The handler runs once, on the calling thread, with the current data, where Firebase
            // may run it again, starting from a cached or null value.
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
