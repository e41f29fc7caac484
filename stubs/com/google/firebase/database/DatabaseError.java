// Stand-in for Firebase Realtime Database's DatabaseError: the reason a transaction failed.
package com.google.firebase.database;

/**
 * Has no getMessage, getCode or toException, unlike Firebase's DatabaseError.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
