// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Android Service whose
// onMessageReceived is overridden by the app. Nothing delivers messages by itself; a caller (the start
// program, a test) creates the service and hands it a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
