// Stand-in for Firebase Realtime Database's entry point: hands out references into the local,
// in-memory tree (see Store); there is no server.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Leading, trailing and doubled slashes in the path do not matter. */
    public DatabaseReference getReference(String path) {
        // Any characters are accepted, where Firebase rejects paths containing . # $ [ or ].
        return new DatabaseReference(path);
    }
}
