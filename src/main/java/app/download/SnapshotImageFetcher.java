/*
 * Fetches the snapshot image for the moment stored in DownloadParams.name. start registers this
 * object as the session callback and queries storyboard info for the five minutes ending at that
 * moment, remembering the returned task. onApiResult accepts only responses for remembered tasks.
 * On code 1212 it starts an ImageDownloadTask on the thread pool with the returned Journal, and
 * the same timestamp and listener. It then calls stop, which forgets the tasks and unregisters.
 * start assumes setParams accepted valid parameters.
 */
package app.download;

import app.log.AppLog;
import app.model.Journal;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class SnapshotImageFetcher
        implements ApiCallback {
    /**
     * Query tasks still waiting for a response.
     */
    public List tasks = new ArrayList();
    DownloadParams params;
    boolean started;
    int attempts = 0;
    BitmapCallback listener;

    public SnapshotImageFetcher(DownloadParams downloadParams, BitmapCallback bitmapCallback) {
        setParams(downloadParams);
        listener = bitmapCallback;
    }

    /**
     * The session, URL and name must all be present, and the URL and name must be non-empty.
     */
    private boolean isValid(DownloadParams downloadParams) {
        if (downloadParams == null) return false;
        if (downloadParams.session == null) return false;
        if (downloadParams.url == null) return false;
        if (downloadParams.name == null) return false;
        if (downloadParams.url.isEmpty()) return false;
        if (downloadParams.name.isEmpty()) return false;
        return true;
    }

    /**
     * The search uses equals and removes only the first matching task.
     */
    boolean removeTask(Object e) {
        if (e == null) return false;
        for (int i = 0; i < tasks.size(); i++) {
            if (!tasks.get(i).equals(e)) continue;
            tasks.remove(i);
            return true;
        }
        return false;
    }

    public void requestSnapshot() {
        AppLog.logInfo("GetSnapshotImage", "getImageURL", "========>>>>>>>>>" + params.name);
        // The name must be a decimal number, or a NumberFormatException is thrown. For "1000000"
        // the query covers 700000 to 1000000.
        long l = Long.valueOf("" + params.name);
        // Query the five minutes before the timestamp
        AsyncTask task = params.session.queryStoryboardInfo(params.url, l - 300000L, l, OpenApiHelper.SortOrder.DESC, 1212);
        tasks.add(task);
    }

    public void setParams(DownloadParams downloadParams) {
        // Invalid parameters are ignored, so params keeps its previous value, which is null right
        // after construction.
        if (!isValid(downloadParams)) {
            return;
        }
        params = downloadParams;
    }

    public void setListener(BitmapCallback bitmapCallback) {
        listener = bitmapCallback;
    }

    @Override
    public void onApiResult(int n, Object object) {
        AppLog.logInfo("GetSnapshotImage", "GetSnapshotImage -- onOpenApiRcv", "----------------GetEventService---GetSNAPSHOT--onEventRcv");
        OpenApiUtils.ApiResponse apiResponse = (OpenApiUtils.ApiResponse) object;
        // Responses for tasks this fetcher did not start, for example from other users of the
        // shared session, are ignored.
        if (removeTask(apiResponse.getTask())) {
            n = apiResponse.getErrorCode();
            if (n == 1212) {
                Journal journal = (Journal) apiResponse.getData();
                try {
                    ImageDownloadTask downloadTask = new ImageDownloadTask();
                    // The tile is chosen for the same instant that ended the query range.
                    downloadTask.setTimestamp(Long.valueOf(params.name));
                    downloadTask.setListener(listener);
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Journal[]{journal});
                } catch (Exception exception) {
                    AppLog.logError("GetSnapshotImage", "DownloadImagesTask", exception.getMessage());
                }
                // This runs after the first matching response even if starting the download task
                // threw.
                stop();
            }
        }
    }

    public boolean start() {
        params.session.registerCallback(this);
        requestSnapshot();
        started = true;
        return true;
    }

    public void stop() {
        // With invalid params this returns without clearing tasks or unregistering.
        if (!isValid(params)) {
            return;
        }
        tasks.clear();
        started = false;
        params.session.unregisterCallback(this);
    }
}
