// Stand-in for Firebase Instance ID's FirebaseInstanceIdService (legacy API): a plain Android Service
// whose onTokenRefresh is overridden by the app. Nothing refreshes the token by itself; a caller (the
// start program, a test) creates the service and calls onTokenRefresh.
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
