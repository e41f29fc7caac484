// Stand-in for Firebase Authentication's FirebaseUser: one e-mail account kept by FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    boolean hasPassword(String password) {
        return this.password.equals(password);
    }

    /** Fails unless the credential names this account and its current password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!email.equals(credential.email) || !hasPassword(credential.password)) {
            return Tasks.forException(new Exception(
                    "The password is invalid or the user does not have a password."));
        }
        return Tasks.forResult(null);
    }

    /**
     * Takes any password, even one under six characters, and needs no recent sign-in, where
     * Firebase can refuse on either ground.
     */
    public Task<Void> updatePassword(String password) {
        this.password = password;
        return Tasks.forResult(null);
    }
}
