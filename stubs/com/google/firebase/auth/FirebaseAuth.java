// Stand-in for Firebase Authentication's entry point (e-mail and password sign-in only): accounts
// are kept in memory, one set per app process, tied to the current Application (a new
// Application starts with no accounts and nobody signed in). There is no server.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private static Application owner;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            instance = new FirebaseAuth();
            owner = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Errors are plain Exceptions in a task that is already complete, where Firebase fails with
     * FirebaseAuthInvalidUserException or FirebaseAuthInvalidCredentialsException.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return Tasks.forException(new Exception(
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!user.hasPassword(password)) {
            return Tasks.forException(new Exception(
                    "The password is invalid or the user does not have a password."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    /** Like Firebase, a new account is signed in at once. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Any string is taken as an e-mail, where Firebase rejects a malformed address; a clash or
        // a short password fails with a plain Exception, not Firebase's collision or weak-password
        // exception types.
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception(
                    "The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new Exception(
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        accounts.put(email, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
