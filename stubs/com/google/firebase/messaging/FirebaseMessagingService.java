// Stand-in for Firebase Messaging (not served here): the service base class its callers extend.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    /** A new token of this installation; FirebaseMessaging.getToken() answers it from now on. */
    public void onNewToken(String token) {
        FirebaseMessaging.getInstance().token = token;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
