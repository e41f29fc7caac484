// Stand-in for Firebase Realtime Database's ValueEventListener: told the data at a reference or
// query, on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
