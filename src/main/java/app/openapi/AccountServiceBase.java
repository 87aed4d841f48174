package app.openapi;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.AppLog;

/**
 * Transport of the cloud API: sends one JSON request per call on a background task and hands the
 * answer to every registered ApiCallback on the main thread, as (API id, ApiResponse).
 * The API site is the account's site; the app setting "id_api_server" (preferences "dlink_lite20")
 * overrides it with a base URL, which is how the app is pointed at another server.
 */
public abstract class AccountServiceBase extends OpenApiHttpHelper {
    protected static final Gson GSON = new Gson();
    /** Base URL of the API site the last request went to (news are read there). */
    public static volatile String lastBaseUrl = "";
    protected final List<ApiCallback> callbacks = new CopyOnWriteArrayList<>();
    protected Context context;
    protected UserAccount account;
    protected String clientId = "";
    protected String clientModel = "";

    public void registerCallback(ApiCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(ApiCallback callback) {
        callbacks.remove(callback);
    }

    public void registerListener(ApiCallback callback) { registerCallback(callback); }
    public void unregisterListener(ApiCallback callback) { unregisterCallback(callback); }
    public void addCallback(ApiCallback callback) { registerCallback(callback); }
    public void removeCallback(ApiCallback callback) { unregisterCallback(callback); }
    public void addApiCallback(ApiCallback callback) { registerCallback(callback); }
    public void removeApiCallback(ApiCallback callback) { unregisterCallback(callback); }
    public void addListener(ApiCallback callback) { registerCallback(callback); }
    public void removeListener(ApiCallback callback) { unregisterCallback(callback); }
    public void setCallback(ApiCallback callback) { registerCallback(callback); }
    public void register(ApiCallback callback) { registerCallback(callback); }
    public void unregister(ApiCallback callback) { unregisterCallback(callback); }

    public void setClientKeys(String clientId, String clientModel) {
        this.clientId = clientId;
        this.clientModel = clientModel;
    }

    protected String baseUrl(String site) {
        String server = context == null ? "" : context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).getString("id_api_server", "");
        if (server != null && !server.isEmpty()) {
            return server;
        }
        if (site == null || site.isEmpty()) {
            site = account == null ? "" : account.getSite();
        }
        return site.contains("://") ? site : "https://" + site;
    }

    /** Posts params as JSON to path on the site; the answer's "data" is decoded as dataType (null: none). */
    protected AsyncTask send(final int apiId, final int requestCode, final String site, final String path,
                             final Object params, final Type dataType) {
        lastBaseUrl = baseUrl(site);
        final String url = lastBaseUrl + path;
        final String token = account == null ? "" : account.getAccessToken();
        AsyncTask<Object, Void, OpenApiUtils.ApiResponse> task = new AsyncTask<Object, Void, OpenApiUtils.ApiResponse>() {
            @Override
            protected OpenApiUtils.ApiResponse doInBackground(Object... unused) {
                OpenApiUtils.ApiResponse r = new OpenApiUtils.ApiResponse();
                r.errorCode = requestCode;
                r.actionId = apiId;
                r.requestUrl = url;
                try {
                    HttpURLConnection c = openConnection2(url);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("x-md-client", clientId + ";" + clientModel);
                    if (token != null && !token.isEmpty()) {
                        c.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(GSON.toJson(params == null ? new JsonObject() : params).getBytes(StandardCharsets.UTF_8));
                    }
                    int code = c.getResponseCode();
                    r.body = readResponseString(c, code);
                    JsonObject json = JsonParser.parseString(r.body).getAsJsonObject();
                    r.statusCode = json.has("status") ? json.get("status").getAsInt() : code;
                    r.errorMessage = json.has("message") ? json.get("message").getAsString() : "";
                    JsonElement data = json.get("data");
                    if (dataType != null && data != null && !data.isJsonNull()) {
                        r.data = GSON.fromJson(data, dataType);
                    }
                } catch (Exception e) {
                    AppLog.logStageB("AccountServiceBase", path, String.valueOf(e));
                    r.statusCode = -1;
                    r.errorMessage = String.valueOf(e.getMessage());
                }
                return r;
            }

            @Override
            protected void onPostExecute(OpenApiUtils.ApiResponse r) {
                r.task = this;
                onAnswer(apiId, r);
                for (ApiCallback callback : callbacks) {
                    callback.onApiResult(apiId, r);
                }
            }
        };
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Runs before the callbacks see an answer (keeps the account up to date). */
    protected void onAnswer(int apiId, OpenApiUtils.ApiResponse r) {
    }
}
