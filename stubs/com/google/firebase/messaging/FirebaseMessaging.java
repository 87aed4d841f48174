// Stand-in for Firebase Messaging (not served here): the installation's token, which no push
// service issues here; it holds only what FirebaseMessagingService.onNewToken delivered.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return token == null ? Task.failed(new Exception("no push token")) : Task.done(token);
    }

    public Task<Void> deleteToken() {
        token = null;
        return Task.done(null);
    }
}
