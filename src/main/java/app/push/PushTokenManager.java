package app.push;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The phone's push token: asks Firebase Messaging for it, keeps the last one and drops it on
 * sign-out.
 */
public class PushTokenManager {
    private static final PushTokenManager instance = new PushTokenManager();
    private String token = "";

    public static PushTokenManager getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void saveToken(String token) {
        this.token = token == null ? "" : token;
    }

    public void saveToken(Context context, String token) {
        saveToken(token);
    }

    /** Fetches the current token; the listener gets it (empty when push is unavailable). */
    public void requestToken(Context context, final PushTokenListener listener) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String result = task.isSuccessful() && task.getResult() != null ? task.getResult() : "";
            if (listener != null) {
                listener.onResult(!result.isEmpty());
                listener.onToken(result);
            }
        });
    }

    public void register(Context context, PushTokenListener listener) {
        requestToken(context, listener);
    }

    /** Deletes the token at Firebase and forgets it. */
    public void unregister(Context context, final PushTokenListener listener) {
        token = "";
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
            if (listener != null) {
                listener.onResult(task.isSuccessful());
            }
        });
    }

    public void unregisterPush(Context context, PushTokenListener listener) {
        unregister(context, listener);
    }
}
