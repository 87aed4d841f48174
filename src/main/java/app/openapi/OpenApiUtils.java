package app.openapi;

import android.os.AsyncTask;

/** Result holders of the cloud API (OpenApiHelper). */
public class OpenApiUtils {

    /**
     * One answer of the cloud API. getErrorCode() carries the request code the caller passed with the
     * call, getStatusCode() the API status (200 success, else the server's error code), getData()
     * the decoded "data" of the answer and getTask() the task that sent the request.
     */
    public static class ApiResponse {
        Integer statusCode;
        Integer errorCode;
        int actionId;
        Object data;
        String body = "";
        String errorMessage = "";
        String requestUrl = "";
        AsyncTask task;

        public Integer getStatusCode() { return statusCode; }
        public Integer getErrorCode() { return errorCode; }
        public int getActionId() { return actionId; }
        public Object getData() { return data; }
        public String getBody() { return body; }
        public String getErrorMessage() { return errorMessage; }
        public String getRequestUrl() { return requestUrl; }
        public AsyncTask getTask() { return task; }
    }

    /** Sub-access token of the single-sign-on site, kept by SessionManager after sign-in. */
    public static class SubAccessTokenResult {
        String accessToken = "";
        String expiresIn = "";
        String subAccessToken = "";

        public String getAccessToken() { return accessToken; }
        public String getExpiresIn() { return expiresIn; }
        public String getSubAccessToken() { return subAccessToken; }
        public void setSubAccessToken(String subAccessToken) { this.subAccessToken = subAccessToken; }
    }
}
