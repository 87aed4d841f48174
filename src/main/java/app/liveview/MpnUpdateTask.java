/*
 * Resets the state of the push entries that match one device token: the task reads the user
 * service data and writes back a filtered mpn batch, then reports the result through Callback. The
 * constructor registers the task as an ApiCallback on the controller. canStart validates the
 * fields and, when all are set, issues request 1204, and onApiResult turns a successful 1204 reply
 * into request 1205 and reports the outcome of 1205. A status of 533 or 431 in any reply is
 * instead forwarded to the HostActivity as a maintenance or service-shutdown event.
 */
package app.liveview;

import android.content.Context;

import app.host.HostActivity;
import app.model.ItemBatch;
import app.model.ItemQueue;
import app.model.Telemetry;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.push.PushTokenListener;

import java.util.ArrayList;
import java.util.List;

public class MpnUpdateTask implements ApiCallback {
    public static int STATE_SUCCESS = 1;
    public static int STATE_FAILURE = 2;
    public static int STATE_ERROR = 3;
    Callback callback;
    Context context;
    String deviceId;
    OpenApiHelper controller;
    /**
     * Same object as this, kept so that the anonymous listener can unregister the task.
     */
    MpnUpdateTask self;
    ItemQueue queue;
    PushTokenListener listener;

    public MpnUpdateTask(Context context, String deviceId, OpenApiHelper controller, Callback callback) {
        this.controller = controller;
        if (controller != null) {
            controller.registerCallback(this);
        }
        this.deviceId = deviceId;
        this.callback = callback;
        this.context = context;
        this.self = this;
        // Maps a push-token result to STATE_SUCCESS or STATE_ERROR, then detaches the task from
        // the controller.
        this.listener = new PushTokenListener() {
            @Override
            public void onResult(boolean isSuccess) {
                if (isSuccess) {
                    MpnUpdateTask.this.callback.onResult(MpnUpdateTask.STATE_SUCCESS);
                } else {
                    MpnUpdateTask.this.callback.onResult(MpnUpdateTask.STATE_ERROR);
                }
                if (MpnUpdateTask.this.controller != null) {
                    MpnUpdateTask.this.controller.unregisterCallback(MpnUpdateTask.this.self);
                }
            }

            @Override
            public void onToken(String message) {
            }
        };
    }

    /**
     * Only detaches this task from the controller; the request itself is issued by canStart.
     */
    public void start() {
        this.controller.unregisterCallback(this);
    }

    public boolean canStart() {
        // All four fields must be set; otherwise false is returned and no request is made.
        if (this.controller == null || this.deviceId == null || this.callback == null || this.context == null) {
            return false;
        }
        this.controller.getUserService(1204);
        return true;
    }

    @Override
    public void onApiResult(int what, Object result) {
        // The 533 and 431 checks run before the request code is looked at, and they cast context
        // to HostActivity.
        OpenApiUtils.ApiResponse apiResponse = (OpenApiUtils.ApiResponse) result;
        if (apiResponse != null && apiResponse.getStatusCode().intValue() == 533) {
            ((HostActivity) this.context).handleEvent("id_maintenance", null);
        } else if (apiResponse != null && apiResponse.getStatusCode().intValue() == 431) {
            ((HostActivity) this.context).handleEvent("id_service_shutdown", null);
        } else if (what == 1204) {
            if (apiResponse.getStatusCode().intValue() == 200) {
                this.queue = (ItemQueue) apiResponse.getData();
                List<ItemBatch> batchList = this.queue.getPending();
                ItemBatch batch = new ItemBatch();
                batch.setBatchId("mpn");
                List items = batch.getItems();
                for (ItemBatch b : batchList) {
                    // Example: with pending batches mpn (tokens A and B) and another batch, and
                    // deviceId B, only B's item is set to state 0 and copied into the new mpn
                    // batch.
                    if (b.getBatchId().equals("mpn")) {
                        for (Telemetry item : (List<Telemetry>) b.getItems()) {
                            if (item.session.getPushToken().equals(this.deviceId)) {
                                item.session.setState(0);
                                items.add(item);
                            }
                        }
                    }
                }
                // The request always carries exactly the one new mpn batch, even when no item
                // matched.
                List<ItemBatch> request = new ArrayList<>();
                request.add(batch);
                this.controller.setUserService(request, 1205);
            } else {
                this.callback.onResult(STATE_FAILURE);
                if (this.controller != null) {
                    this.controller.unregisterCallback(this.self);
                }
            }
        } else if (what == 1205) {
            // A 200 reply reports STATE_SUCCESS; any other status reports STATE_FAILURE and
            // detaches the task.
            if (apiResponse.getStatusCode().intValue() == 200) {
                this.callback.onResult(STATE_SUCCESS);
                return;
            }
            this.callback.onResult(STATE_FAILURE);
            if (this.controller != null) {
                this.controller.unregisterCallback(this.self);
            }
        }
    }

    public interface Callback {
        void onResult(int state);
    }
}
