package com.elderex.shayaribazar.managers;

import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Stores the refreshed messaging token under the signed-in user's database entry.
 */
public class FirebaseInstanceID extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseSBService";
    private DatabaseReference databaseReference;
    private UserSessionManager session;
    private String uid;

    /**
     * Called if InstanceID token is updated. This is also called
     * when the InstanceID token is initially generated so this is where
     * you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        session =new UserSessionManager(getApplicationContext());
        uid=session.getUserDetails().get("uuid");

        // With no stored "uuid", the token is not saved anywhere.
        if(uid!=null) {
            // Set InstanceID token
            sendRegistrationToServer(refreshedToken);
        }
    }

    /**
     * Persist InstanceID token to the user's database entry.
     *
     * @param token The updated InstanceID token
     */
    private void sendRegistrationToServer(String token) {

        databaseReference= FirebaseDatabase.getInstance().getReference(AppData.prefix + "/users/"+uid);
        databaseReference.child("fcm").setValue(token);

    }
}
