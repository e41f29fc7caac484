/*
 * Registers a new account, then reuses Login's flow to finish. A click runs validate, which
 * combines Login.validate with a name check. signup creates the Firebase user and, inside the
 * completion callback, writes the user's node and calls Login.startSession. That opens
 * MainActivity with role "user" and no photo.
 */
package com.elderex.shayaribazar;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.marcinorlowski.fonty.Fonty;
import com.elderex.shayaribazar.managers.AppData;
import com.elderex.shayaribazar.managers.AppUtils;

/**
 * Creates an email and password account, writes the user's node (name, email, role "user"),
 * stores the session and the messaging token, then opens MainActivity.
 */
public class Signup extends AppCompatActivity {

    private EditText inputName, inputEmail, inputPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Fonty.setFonts(this);
        setTitle("Sign up");

        inputName = (EditText) findViewById(R.id.input_name);
        inputEmail = (EditText) findViewById(R.id.input_email);
        inputPassword = (EditText) findViewById(R.id.input_password);
        Button signupButton = (Button) findViewById(R.id.signupButton);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent unless all three fields pass.
                if (validate()) {
                    signup(inputName.getText().toString().trim(), inputEmail.getText().toString().trim(),
                            inputPassword.getText().toString());
                }
            }
        });
    }

    private void signup(final String name, final String mail, final String pwd) {
        // Offline, only a toast appears and the account creation still goes ahead.
        AppUtils.showProgressDialog(this, "Signing up..");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mail, pwd)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Closed before the node is written, since those writes are not awaited.
                        AppUtils.dismissProgressDialog();
                        if (task.isSuccessful()) {
                            String uid = task.getResult().getUser().getUid();
                            // Node path is AppData.prefix, then "/users/" and the new uid, the
                            // same path that Login's readUser and MainActivity read back.
                            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/" + uid);
                            // The three writes go out without completion listeners, and the
                            // session is started at once with the same values rather than waiting
                            // for the database.
                            userRef.child("name").setValue(name);
                            userRef.child("email").setValue(mail);
                            userRef.child("role").setValue("user");

                            Toast.makeText(Signup.this, "Signed up successfully", Toast.LENGTH_SHORT).show();
                            // A new account has no photo yet; "" is neither "storage" nor a URL.
                            Login.startSession(Signup.this, uid, name, mail, pwd, "user", "");
                        } else {
                            // Firebase's message is shown as it is, for example for an address
                            // already in use.
                            AppUtils.showDialog(Signup.this, "Sign up failed", task.getException().getMessage());
                        }
                    }
                });
    }

    private boolean validate() {
        // Login.validate runs first and is not skipped, so email, password and name errors can all
        // appear together.
        boolean valid = Login.validate(inputEmail, inputPassword);

        // Trimmed, so a name of only spaces counts as empty.
        if (inputName.getText().toString().trim().isEmpty()) {
            inputName.setError("enter a valid name");
            valid = false;
        } else {
            inputName.setError(null);
        }
        return valid;
    }
}
