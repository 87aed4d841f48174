/*
 * Binds a DCP device to the user's cloud account as a chain of Handler messages: each step makes
 * one DcpController or OpenApiHelper call, and that call's callback posts the next step's code.
 * setDeviceInfo must come first. bindDeviceToAccount then loads settings and an API client from
 * the WizardConfig in the host's DataManager and posts step 3. Version "2.0" devices poll the
 * register flag at once, while other devices poll only after setNotifyFlags reports onFailure. The
 * open-API bind follows, then a restart. Failed steps set mode 0 on registered devices, and
 * results reach the BindDeviceListener through notifyResult.
 */
package app.wizard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.host.DataManager;
import app.host.HostActivity;
import app.log.TunnelSettings;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils.ApiResponse;
import app.analytics.AnalyticsHelper;
import dcp.DcpController;
import dcp.DcpController.ModeCallback;
import dcp.DcpController.NotifyCallback;
import dcp.DcpController.RegisterCallback;
import dcp.DcpDevice;

public class BindDeviceController implements ApiCallback {
    /**
     * One shared controller, so the listener, device, clients, polling state and pending response
     * all carry over between bind runs.
     */
    private static BindDeviceController instance = null;
    final String logTag = "BindDeviceController";
    private Context context;
    private DcpDevice deviceInfo;
    private BindDeviceHandler handler;
    private DcpController serverController;
    private BindDeviceListener callback;
    private OpenApiHelper openApiClient = null;
    /**
     * Cloud token seen when polling began; the empty start value makes the first poll adopt the
     * current token as the baseline.
     */
    private String lastRegisterValue = "";
    /**
     * Number of consecutive polls that saw the baseline token; only step 3's "2.0" branch resets
     * it to 0.
     */
    private int sameValueCount;
    private SetupLogger accountLogger;
    private WizardConfig.Settings2 libData;
    /**
     * Named forms of notifyResult's action codes.
     */
    private final int resultSuccess = 1;
    private final int resultFailure = 2;
    private final int resultBind = 3;
    /**
     * Values 2 to 9 match the message codes BindDeviceHandler switches on, from the mode-0 retry
     * (2) to the final success report (9); 1 and 10 have no case there.
     */
    private final int actionSuccess = 1;
    private final int actionRetry = 2;
    private final int actionRestart = 3;
    private final int actionSetFlag = 4;
    private final int actionBind = 5;
    private final int actionRestarted = 6;
    private final int actionBindFailed = 7;
    private final int actionFallback = 8;
    private final int actionFinish = 9;
    private final int actionNone = 10;

    /**
     * Receives the outcome of a run: onBindResult gets the non-200 API response, or null when the
     * settings or device info are missing.
     */
    public interface BindDeviceListener {
        void onSuccess();

        void onBindResult(ApiResponse errorResponse);

        void onFailure();
    }

    private BindDeviceController(Context context) {
        this.context = context;
        this.handler = new BindDeviceHandler();
    }

    /**
     * The context from the first call is kept for every later caller, and bindDeviceToAccount
     * casts it to HostActivity, so the first caller must pass one.
     */
    public static BindDeviceController getInstance(Context context) {
        if (instance == null) {
            instance = new BindDeviceController(context);
        }
        return instance;
    }

    /**
     * Handles only action 1004, the code startOpenApiBind gives bindDevice. URL and body are
     * logged first; status 200 posts step 6 (restart), and any other status posts step 7 carrying
     * the response so it can reach onBindResult.
     */
    @Override
    public void onApiResult(int action, Object response) {
        if (action == 1004) {
            ApiResponse res = (ApiResponse) response;
            accountLogger.logConnection(res.getRequestUrl());
            accountLogger.writeEntry(res.getBody(), true);
            if (res.getStatusCode().intValue() == 200) {
                TunnelSettings.logStageA(logTag, "onOpenApiRcv", " id_bindDevice Success");
                this.handler.sendMessage(this.handler.obtainMessage(6, null));
            } else {
                this.handler.sendMessage(this.handler.obtainMessage(7, response));
            }
        }
    }

    /**
     * Detaches from the API client and disconnects the device controller before calling the
     * listener.
     */
    private void notifyResult(int action, ApiResponse errorResponse) {
        if (this.openApiClient != null) {
            this.openApiClient.removeCallback(this);
        }
        if (this.serverController != null) {
            this.serverController.disconnect();
        }
        // Action 1 reports onSuccess, 2 onFailure and 3 onBindResult with errorResponse; any other
        // value reports nothing.
        if (action == 1) {
            this.callback.onSuccess();
        } else if (action == 2) {
            this.callback.onFailure();
        } else if (action == 3) {
            this.callback.onBindResult(errorResponse);
        }
    }

    /**
     * Must be called before bindDeviceToAccount; the handler steps read version, registration and
     * cloud token from this object.
     */
    public void setDeviceInfo(DcpDevice info) {
        this.deviceInfo = info;
    }

    /**
     * Replaces the listener, then reads libData, openApiClient and productType from the
     * "WizardLIBDataDef" entry when both the data manager and the entry exist.
     */
    public void bindDeviceToAccount(BindDeviceListener listener) {
        this.callback = listener;
        String productType = "";
        DataManager dataManager = ((HostActivity) this.context).getDataManager();
        if (dataManager != null) {
            WizardConfig wizardConfig = (WizardConfig) dataManager.getData("WizardLIBDataDef");
            if (wizardConfig != null) {
                this.libData = wizardConfig.getSettings();
                this.openApiClient = wizardConfig.getClient();
                productType = wizardConfig.getProductType();
            }
        }
        // Without settings or a device there is nothing to bind, so the run ends at once with
        // onBindResult(null).
        if (this.libData == null || this.deviceInfo == null) {
            notifyResult(3, null);
            return;
        }
        this.accountLogger = new SetupLogger(this.context, this.openApiClient, productType);
        TunnelSettings.logStageA(logTag, "bindDeviceToAccount", " forceRestartDevice");
        // The shared DcpController is pointed at this device before any step talks to it.
        this.serverController = DcpController.getInstance(this.context);
        this.serverController.setDevice(this.deviceInfo);
        this.handler.sendMessage(this.handler.obtainMessage(3, null));
    }

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that first created the
     * controller, one step at a time.
     */
    private class BindDeviceHandler extends Handler {
        /**
         * API response kept by step 7 while mode 0 is set, so step 8 can still report it through
         * onBindResult.
         */
        private ApiResponse pendingResponse;

        private BindDeviceHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Step 2: a registered device gets mode 0, and its listener leads to step 8, or
                // back here on error. An unregistered device ends with onFailure.
                case 2:
                    if (BindDeviceController.this.deviceInfo.isRegistered()) {
                        TunnelSettings.logStageA(BindDeviceController.this.logTag, "BindDeviceHandler", " setRegisterFlag 0");
                        BindDeviceController.this.serverController.setMode(0, new SetRegisterFlagListener(2));
                        BindDeviceController.this.accountLogger.logConnection(BindDeviceController.this.serverController.getDeviceAddress());
                        return;
                    }
                    BindDeviceController.this.notifyResult(2, (ApiResponse) null);
                    return;
                case 3:
                    // Step 3: "2.0" devices reset the poll counter, take the current token as
                    // baseline and queue step 4 after 1 ms. Other devices run setNotifyFlags,
                    // whose listener posts step 4 after 30 s on onFailure and step 2 otherwise.
                    if ("2.0".equals(BindDeviceController.this.deviceInfo.getVersion())) {
                        BindDeviceController.this.sameValueCount = 0;
                        BindDeviceController.this.lastRegisterValue = BindDeviceController.this.deviceInfo.getCloudToken();
                        BindDeviceController.this.handler.sendMessageDelayed(BindDeviceController.this.handler.obtainMessage(4, null), 1);
                        return;
                    }
                    TunnelSettings.logStageA(BindDeviceController.this.logTag, "BindDeviceHandler", " restartServer");
                    BindDeviceController.this.serverController.setNotifyFlags(false, true, new RestartServerListener(3));
                    BindDeviceController.this.accountLogger.logConnection(BindDeviceController.this.serverController.getDeviceAddress());
                    return;
                // Step 4 is one poll: setMode(1) reports through SetRegisterFlagListener stage 4,
                // which compares the cloud token with the baseline.
                case 4:
                    TunnelSettings.logStageA(BindDeviceController.this.logTag, "BindDeviceHandler", " setRegisterFlag 1");
                    BindDeviceController.this.serverController.setMode(1, new SetRegisterFlagListener(4));
                    BindDeviceController.this.accountLogger.logConnection(BindDeviceController.this.serverController.getDeviceAddress());
                    return;
                case 5:
                    TunnelSettings.logStageA(BindDeviceController.this.logTag, "BindDeviceHandler", " bindDeviceToAccountByOpenapi");
                    BindDeviceController.this.startOpenApiBind();
                    return;
                // Step 6 follows a 200 bind reply: the device is restarted by setNotifyFlags for
                // "2.0" or by setOperationMode otherwise, and every outcome of either listener at
                // stage 6 posts step 9.
                case 6:
                    if ("2.0".equals(BindDeviceController.this.deviceInfo.getVersion())) {
                        TunnelSettings.logStageA(BindDeviceController.this.logTag, "BindDeviceHandler", " restartServer");
                        BindDeviceController.this.serverController.setNotifyFlags(false, true, new RestartServerListener(6));
                        BindDeviceController.this.accountLogger.logConnection(BindDeviceController.this.serverController.getDeviceAddress());
                        return;
                    }
                    TunnelSettings.logStageA(BindDeviceController.this.logTag, "BindDeviceHandler", " forceRestartDevice");
                    BindDeviceController.this.serverController.setOperationMode(new ForceRestartListener(6));
                    BindDeviceController.this.accountLogger.logConnection(BindDeviceController.this.serverController.getDeviceAddress());
                    return;
                // Step 7 follows a non-200 reply: a registered device first gets mode 0 and the
                // response is kept for step 8; otherwise the response is reported now.
                case 7:
                    if (BindDeviceController.this.deviceInfo.isRegistered()) {
                        TunnelSettings.logStageA(BindDeviceController.this.logTag, "BindDeviceHandler", " setRegisterFlag 0");
                        BindDeviceController.this.serverController.setMode(0, new SetRegisterFlagListener(7));
                        BindDeviceController.this.accountLogger.logConnection(BindDeviceController.this.serverController.getDeviceAddress());
                        // Setting this after setMode still works, because the listener only posts
                        // step 8, which this handler handles after the current case returns.
                        this.pendingResponse = (ApiResponse) msg.obj;
                        return;
                    }
                    BindDeviceController.this.notifyResult(3, (ApiResponse) msg.obj);
                    return;
                // Step 8 reports the kept API response through onBindResult when step 7 stored
                // one, and onFailure otherwise.
                case 8:
                    if (this.pendingResponse != null) {
                        BindDeviceController.this.notifyResult(3, this.pendingResponse);
                        return;
                    } else {
                        BindDeviceController.this.notifyResult(2, (ApiResponse) null);
                        return;
                    }
                // Step 9 means the run finished its restart step, so onSuccess is reported.
                case 9:
                    BindDeviceController.this.notifyResult(1, (ApiResponse) null);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Sends the bind request with the cloud token, device name and encoded account of the
     * controller's device; the reply comes back to onApiResult as action 1004.
     */
    private void startOpenApiBind() {
        String token = this.serverController.getDevice().getCloudToken();
        String friendlyName = this.serverController.getDevice().getName();
        String owner = AnalyticsHelper.encode(this.serverController.getDevice().getAccount());
        if (this.openApiClient == null) {
            // A client is created from the settings' tier only when the wizard config supplied
            // none.
            this.openApiClient = new OpenApiHelper(this.context, this.libData.tier);
        }
        this.openApiClient.setCallback(this);
        OpenApiHelper readyClient = this.openApiClient;
        readyClient.getAccount();
        readyClient.bindDevice(friendlyName, owner, token, 1004);
    }

    /**
     * Handles setMode replies; stage records which step issued the call: 2 (mode 0 retry), 4
     * (poll) or 7 (mode 0 after a failed bind).
     */
    private class SetRegisterFlagListener implements ModeCallback {
        private int stage;

        public SetRegisterFlagListener(int stage) {
            this.stage = stage;
        }

        @Override
        public void onSuccess() {
            TunnelSettings.logStageA(BindDeviceController.this.logTag, "myOnSetRegisterFlagListener", " onSetRegisterFlagSuccess");
            BindDeviceController.this.accountLogger.log(BindDeviceController.this.serverController.getUrlInfo());
            if (this.stage == 4) {
                // Poll the register flag until the cloud token changes, at most 10 times
                String token = BindDeviceController.this.deviceInfo.getCloudToken();
                // An empty or null baseline is replaced by the token just read, so this poll
                // counts as unchanged.
                if (BindDeviceController.this.lastRegisterValue == null || BindDeviceController.this.lastRegisterValue.length() == 0) {
                    BindDeviceController.this.lastRegisterValue = token;
                }
                if (!token.equalsIgnoreCase(BindDeviceController.this.lastRegisterValue)) {
                    String oldToken = BindDeviceController.this.lastRegisterValue;
                    BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(5, null));
                    return;
                }
                // Example: if the token never changes, polls 1 to 9 raise the count to 9 and
                // repost step 4; the tenth poll makes it 10 and binds anyway through step 5.
                BindDeviceController.this.sameValueCount++;
                if (BindDeviceController.this.sameValueCount < 10) {
                    BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(4, null));
                    return;
                } else {
                    String oldToken2 = BindDeviceController.this.lastRegisterValue;
                    BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(5, null));
                    return;
                }
            }
            // Stages 2 and 7 both continue at step 8 after mode 0 succeeds.
            BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(8, null));
        }

        /**
         * Stage 2 reposts step 2, which repeats setMode(0) while the device is registered; stages
         * 4 and 7 go to step 8.
         */
        @Override
        public void onError() {
            TunnelSettings.logStageA(BindDeviceController.this.logTag, "myOnSetRegisterFlagListener", " onSetRegisterFlagTimeout");
            BindDeviceController.this.accountLogger.log("TIMEOUT");
            if (this.stage == 2) {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(2, null));
            } else {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(8, null));
            }
        }

        /**
         * Any stage goes to step 8, so a failed poll ends the run instead of binding.
         */
        @Override
        public void onFailure() {
            BindDeviceController.this.accountLogger.log(BindDeviceController.this.serverController.getUrlInfo());
            BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(8, null));
        }
    }

    /**
     * Handles setNotifyFlags replies for step 3 (stage 3, before polling) or step 6 (stage 6,
     * after binding). At stage 3 only onFailure continues to polling, after a 30000 ms delay;
     * onSuccess and onTimeout post step 2. At stage 6 all three post step 9.
     */
    private class RestartServerListener implements NotifyCallback {
        private int stage;

        public RestartServerListener(int stage) {
            this.stage = stage;
        }

        @Override
        public void onSuccess() {
            TunnelSettings.logStageA(BindDeviceController.this.logTag, "myOnRestartServerListener", "onRestartServerTimeout");
            BindDeviceController.this.accountLogger.log("TIMEOUT");
            if (this.stage == 3) {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(2, null));
            } else {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(9, null));
            }
        }

        @Override
        public void onFailure() {
            TunnelSettings.logStageA(BindDeviceController.this.logTag, "myOnRestartServerListener", " onRestartServerSuccess");
            BindDeviceController.this.accountLogger.log(BindDeviceController.this.serverController.getUrlInfo());
            if (this.stage == 3) {
                BindDeviceController.this.handler.sendMessageDelayed(BindDeviceController.this.handler.obtainMessage(4, null), 30000);
            } else {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(9, null));
            }
        }

        @Override
        public void onTimeout() {
            TunnelSettings.logStageA(BindDeviceController.this.logTag, "myOnRestartServerListener", " onRestartServerFail");
            BindDeviceController.this.accountLogger.log(BindDeviceController.this.serverController.getUrlInfo());
            if (this.stage == 3) {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(2, null));
            } else {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(9, null));
            }
        }
    }

    /**
     * Handles setOperationMode replies. It is only built with stage 6 here, so both onSuccess and
     * onFailure post step 9; stage 1 would repost step 3 or step 2.
     */
    private class ForceRestartListener implements RegisterCallback {
        private int stage;

        public ForceRestartListener(int stage) {
            this.stage = stage;
        }

        @Override
        public void onSuccess() {
            TunnelSettings.logStageA(BindDeviceController.this.logTag, "myOnForceRestartListener", " onFinish");
            BindDeviceController.this.accountLogger.log(BindDeviceController.this.serverController.getUrlInfo());
            if (this.stage == 1) {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(3, null));
            } else {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(9, null));
            }
        }

        @Override
        public void onFailure() {
            TunnelSettings.logStageA(BindDeviceController.this.logTag, "myOnForceRestartListener", " onForceRestartTimeout");
            BindDeviceController.this.accountLogger.log("TIMEOUT");
            if (this.stage == 1) {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(2, null));
            } else {
                BindDeviceController.this.handler.sendMessage(BindDeviceController.this.handler.obtainMessage(9, null));
            }
        }
    }
}
