// Stand-in for Firebase Instance ID's service: a plain Service told by onTokenRefresh when the
// messaging token changes. Nothing calls it here but a caller that wants to.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
