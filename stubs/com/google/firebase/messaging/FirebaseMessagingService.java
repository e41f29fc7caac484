// Stand-in for Firebase Cloud Messaging's service: a plain Service whose onMessageReceived gets
// each incoming data message. Nothing arrives from a server here; a caller hands it messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
