package app.openapi;

public interface ApiCallback {
    void onApiResult(int requestId, Object result);
}
