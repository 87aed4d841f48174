package app.push;

/** Answers of PushTokenManager: whether a push registration step worked, and the push token. */
public interface PushTokenListener {
    void onResult(boolean success);

    void onToken(String token);
}
