/*
 * Signs an existing user in with email and password, then finishes on MainActivity. A click first
 * passes validate, then login starts the Firebase sign-in. On success, readUser fetches the user's
 * database node once, and startSession stores it and hands over. Each step runs inside the
 * previous step's callback, so the order is fixed, and the progress dialog opened in login is
 * closed in whichever callback ends the chain. startSession and validate are static so that Signup
 * can reuse them.
 */
package com.elderex.shayaribazar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.marcinorlowski.fonty.Fonty;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;
import com.elderex.shayaribazar.managers.UserSessionManager;

import java.util.Map;

/**
 * Signs in with email and password, reads the user's node once for name, role and photo, stores
 * the session and the messaging token, then opens MainActivity.
 */
public class Login extends AppCompatActivity {

    /**
     * Kept as fields because the click listener reads them on every click, not only when onCreate
     * runs.
     */
    private EditText inputEmail, inputPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Fonty.setFonts(this);
        setTitle("Login");

        inputEmail = (EditText) findViewById(R.id.input_email);
        inputPassword = (EditText) findViewById(R.id.input_password);
        Button loginButton = (Button) findViewById(R.id.loginButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate sets an error on each bad field, so a failing click shows every problem
                // at once.
                if (validate(inputEmail, inputPassword)) {
                    // The email is trimmed, matching what validate checked. The password is passed
                    // as typed, spaces included.
                    login(inputEmail.getText().toString().trim(), inputPassword.getText().toString());
                }
            }
        });
    }

    private void login(final String mail, final String pwd) {
        // When offline, this shows only a toast and the sign-in is still attempted. The later
        // dismissProgressDialog calls then do nothing.
        AppUtils.showProgressDialog(this, "Logging in..");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(mail, pwd)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The dialog stays open through the database read and is closed in
                            // readUser's callbacks.
                            readUser(task.getResult().getUser().getUid(), mail, pwd);
                        } else {
                            AppUtils.dismissProgressDialog();
                            // The failure text is Firebase's own exception message, shown as it
                            // is.
                            AppUtils.showDialog(Login.this, "Login failed", task.getException().getMessage());
                        }
                    }
                });
    }

    // A missing node or child leaves the defaults: empty name, role "user" and no photo ("").
    private void readUser(final String uid, final String mail, final String pwd) {
        // Reads the node once, with no lasting listener, so later changes to the node do not reach
        // this screen.
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Closed before any branch, so both the success path and the error path
                        // leave no dialog behind.
                        AppUtils.dismissProgressDialog();
                        String name = "", role = "user", purl = "";
                        if (dataSnapshot.getValue() != null) {
                            // A non-null value at a user node is read as a map of child names to
                            // values. toString turns a non-string child, such as a number, into
                            // text.
                            Map<String, Object> obj = (Map<String, Object>) dataSnapshot.getValue();
                            if (obj.get("name") != null) name = obj.get("name").toString();
                            if (obj.get("role") != null) role = obj.get("role").toString();
                            if (obj.get("purl") != null) purl = obj.get("purl").toString();
                        }
                        Toast.makeText(Login.this, "Logged in successfully", Toast.LENGTH_SHORT).show();
                        // Passes the password given at sign-in along with the node's values. Any
                        // other children of the node are ignored.
                        startSession(Login.this, uid, name, mail, pwd, role, purl);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // No session is created, so the screen stays open for another try even
                        // though Firebase has already signed the user in.
                        AppUtils.dismissProgressDialog();
                        Toast.makeText(Login.this, "Some error, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Creates the session that the rest of the app reads, stores the messaging token where the
     * app reads it, then opens MainActivity in place of the screen.
     */
    static void startSession(Activity activity, String uid, String name, String mail, String pwd, String role, String purl) {
        UserSessionManager sessionManager = new UserSessionManager(activity.getApplicationContext());
        // These are two overloads of UserSessionManager. The first gets the account values and the
        // login type "email", the second the name, the role and 0.
        sessionManager.createUserLoginSession(uid, name, mail, pwd, "email", purl);
        sessionManager.createUserLoginSession(name, role, 0);
        // getToken can return null before a token exists. Writing null to the fcm child removes
        // it.
        FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + uid + "/fcm")
                .setValue(FirebaseInstanceId.getInstance().getToken());

        Intent intent = new Intent(activity, MainActivity.class);
        // Clearing the task means Back from MainActivity does not return here or to an older
        // MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Shared with Signup. It returns false when either field fails and clears an earlier error on
     * a field that now passes.
     */
    static boolean validate(EditText inputEmail, EditText inputPassword) {
        boolean valid = true;

        if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail.getText().toString().trim()).matches()) {
            inputEmail.setError("enter a valid email address");
            valid = false;
        } else {
            inputEmail.setError(null);
        }

        // The profile screen's rule: it only takes passwords of 6 to 12 characters.
        if (inputPassword.getText().toString().length() < 6 || inputPassword.getText().toString().length() > 12) {
            inputPassword.setError("between 6 and 12 alphanumeric characters");
            valid = false;
        } else {
            inputPassword.setError(null);
        }
        return valid;
    }
}
