/*
 * Shows a password screen for the camera chosen in the SessionState passed as data, keeps one
 * login per camera name in a persisted list, and connects to the recorder. startConnect either
 * connects straight to a known address through PlaylistManager, or first initializes DeviceManager
 * with the tunnel and device settings; in that case event 1000 triggers the same connect.
 * CameraEventHandler turns listener events into ConnectResult messages for messageHandler, which
 * dismisses the progress dialog and shows the matching error dialog. Event 1 saves the password
 * and opens LiveviewFragment. selectedCamera, selectedNvr and savedNvrs are shared between these
 * paths.
 */
package app.camera.ui;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.rentefen.CameraInfo;
import app.rentefen.EventListener2;
import app.nvr.LoginInfo;
import android.graphics.Color;
import app.nvr.NvrConstants;
import app.nvr.SessionState;
import app.tunnel.TunnelManager;
import app.wifi.WifiUtil;
import app.nvr.PlaylistManager;
import app.analytics.AnalyticsHelper;
import app.device.DeviceInfo;
import app.nvr.DeviceManager;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for handling camera login and connection.
 */
public class CameraLoginFragment extends BottomBarFragment implements DialogFactory.TimeoutCallback {

    SessionState         nvrProvider;
    /**
     * Lets initViews connect once without a tap when a saved password exists; it is cleared after
     * that first attempt and after a successful connect.
     */
    boolean              autoConnect = true;

    FragmentBase.ToolbarConfig headerConfig;

    /**
     * Recorder address once it is known, set by startConnect or by event 1000; event 1 and the
     * retry button read it.
     */
    TunnelManager.ConnInfo selectedCamera;
    CameraInfo           camera;

    /**
     * Entry in savedNvrs for this camera; it is the same object as the list element, so changing
     * its password and then saving the list persists the change.
     */
    LoginInfo            selectedNvr;

    List                 savedNvrs;

    Button               connectButton;
    EditText             passwordInput;

    EventListener2        connectionListener;

    DialogView           progressDialog;
    CustomDialog         wrongPasswordDialog;
    CustomDialog         networkErrorDialog;
    CustomDialog         disconnectDialog;

    enum ConnectResult {
        ERROR_PWD,
        ERROR_DISCONNECT,
        ERROR_NETWORK,
        CLOSE_PROGDLG
    }

    /**
     * Created with no Looper argument, so messages run on the thread that built the fragment;
     * listener events reach the dialogs only through this handler.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if (msg.obj instanceof ConnectResult) {

                // Every ConnectResult, CLOSE_PROGDLG included, first dismisses the progress
                // dialog.
                progressDialog.dismiss();

                switch ((ConnectResult)msg.obj) {
                    case ERROR_PWD:
                        wrongPasswordDialog.show();
                        // Blanks the stored password and saves the list, so the next visit finds
                        // an empty password and does not auto-connect with it.
                        selectedNvr.setPassword("");
                        passwordInput.setText("");
                        nvrProvider.getListener().saveObject(getActivity(), nvrProvider.getSubtitle(), (Serializable)savedNvrs);
                        break;
                    case ERROR_DISCONNECT:
                        disconnectDialog.show();
                        break;
                    case ERROR_NETWORK:
                        networkErrorDialog.show();
                        break;
                    case CLOSE_PROGDLG:
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return LayoutIds.camera_login;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        headerConfig = new FragmentBase.ToolbarConfig();
        headerConfig.titleColor = Color.WHITE;
        // Opaque ARGB header colour; LiveviewFragment uses the same value.
        headerConfig.backgroundColor = 0xff00b0d0;

        return headerConfig;
    }

    @Override
    public void onDestroyView() {
        // Releases the shared DeviceManager whenever the view goes away, not only on back
        // navigation.
        DeviceManager.getInstance().release();

        super.onDestroyView();
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected void onLeftButtonClick2() {

    }

    @Override
    protected void onOkClick() {

    }

    @Override
    protected void onRightButtonClick2() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The SessionState must be present under this key; initViews uses it without a null check.
        nvrProvider = (SessionState) getData(NvrConstants.infoDataKey);

        initViews(view);
    }

    @Override
    public void navigateBack() {
        // Disconnects and resets DeviceManager before leaving, then tells the host activity to
        // clear its selection.
        DeviceManager.getInstance().disconnect();
        DeviceManager.getInstance().reset();
        ((HostActivity) getActivity()).sendEvent("id_clearselection", null);

        super.navigateBack();
    }

    @Override
    public void onBackKey() {
        super.onBackKey();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void initViews(View view) {
        // NVR Login
        connectButton        = view.findViewById(ViewIds.connect_button);

        passwordInput        = view.findViewById(ViewIds.password_input);
        // The watcher is added before saved passwords are filled in below, so setting a saved
        // password also enables the connect button.
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // log only the length, the text is a password
                Log.d("KEY", String.valueOf(editable.length()));
                if (editable.toString().length() > 0) connectButton.setEnabled(true);
                else connectButton.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        connectionListener = new CameraEventHandler();

        camera = nvrProvider.getSelectedItem();

        String key = nvrProvider.getSubtitle();
        Object obj = nvrProvider.getListener().loadObject(getActivity(), key);

        if (obj != null) {
            savedNvrs = (List)obj;

            boolean matched = false;
            // Entries match by user name against the camera name, and the loop has no break, so
            // with duplicate names the last match wins.
            for (LoginInfo nvr : (List<LoginInfo>)savedNvrs) {
                if (nvr.getUserName().equals(camera.getName())) {
                    selectedNvr = nvr;
                    passwordInput.setText(nvr.getPassword());
                    matched = true;
                }
            }

            // A new entry with an empty password is appended and is written out with the list on
            // the next save.
            if (!matched) {
                selectedNvr = new LoginInfo();
                selectedNvr.setUserName(camera.getName());
                selectedNvr.setPassword("");
                savedNvrs.add(selectedNvr);
            }
        }
        else {
            // Nothing is stored under the subtitle key, so a fresh list is started that holds only
            // this camera's entry.
            savedNvrs = new ArrayList();
            selectedNvr = new LoginInfo();
            selectedNvr.setUserName(camera.getName());
            selectedNvr.setPassword("");
            savedNvrs.add(selectedNvr);
        }

        CameraLoginFragment.DialogButtonHandler listener = new CameraLoginFragment.DialogButtonHandler();
        wrongPasswordDialog = ((HostActivity)getActivity())
                .createDialog(getResources().getString(StringIds.dialog_title),
                        getResources().getString(StringIds.wrong_password_message),
                        getResources().getString(StringIds.wrong_password_button),
                        listener, false);
        networkErrorDialog = ((HostActivity)getActivity())
                .createDialog(getResources().getString(StringIds.dialog_title),
                        getResources().getString(StringIds.network_error_message),
                        getResources().getString(StringIds.network_error_button),
                        listener, false);
        disconnectDialog = ((HostActivity)getActivity())
                .createDialog(getResources().getString(StringIds.dialog_title),
                        getResources().getString(StringIds.disconnect_message),
                        getResources().getString(StringIds.disconnect_button),
                        listener, false);

        // Passes this fragment as the TimeoutCallback; onTimeout below takes no action.
        progressDialog = ((HostActivity)getActivity()).createProgressDialog("", 0, this);

        // headerConfig is created in createBarConfig, which must have run before this line or it
        // is null.
        headerConfig.title = camera.getStreamName();
        setBarConfig(headerConfig);

        // Camera login
        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startConnect();
            }
        });

        // Auto-connect needs a non-empty saved password; autoConnect is cleared first so a later
        // initViews on this instance does not repeat it.
        if (autoConnect &&
            !selectedNvr.getPassword().isEmpty()) {

            autoConnect = false;

            startConnect();
        }
    }

    /**
     * Takes the direct path only when DeviceManager has both a current device and connection info;
     * otherwise the device is set up first and the connect follows from event 1000.
     */
    private void startConnect() {
        progressDialog.showProgress();

        AnalyticsHelper.report(getActivity());

        if (DeviceManager.getInstance().getCurrentDevice() != null) {
            selectedCamera = DeviceManager.getInstance().getConnInfo();
            if (selectedCamera == null)
                saveCameraSettings(camera);
            else
                connectCamera(selectedCamera.getIp(), selectedCamera.getRemotePort(4));
        }
        else{
            saveCameraSettings(camera);
        }
    }

    class DialogButtonHandler implements CustomDialog.DialogActionListener {

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

        }

        @Override
        public void onViewClick(View v) {

            // Retry reconnects directly when an address is known and otherwise rebuilds the device
            // connection, the same choice startConnect makes.
            if (((Integer) v.getTag() == CustomDialog.TAG_RETRY)) {

                disconnectDialog.dismiss();
                progressDialog.showProgress();

                if (selectedCamera != null) connectCamera(selectedCamera.getIp(), selectedCamera.getRemotePort(4));
                else saveCameraSettings(camera);
            }
            else if (((Integer) v.getTag() == CustomDialog.TAG_CANCEL)) {

                disconnectDialog.dismiss();
            }
            else if (((Integer) v.getTag() == CustomDialog.TAG_CLOSE)) {

                // Close dismisses all three error dialogs, since the same handler serves each of
                // them.
                disconnectDialog.dismiss();
                wrongPasswordDialog.dismiss();
                networkErrorDialog.dismiss();
            }
        }

        @Override
        public void onItemClick2(AdapterView parent, View view, int position, long id) {

            System.out.println();
        }
    }

    @Override
    public void onTimeout() {


    }

    private class CameraEventHandler implements EventListener2 {

        @Override
        public void onEvent(int msgId, Object obj) {

            // Each branch except 1000 ends with a ConnectResult posted to messageHandler; codes
            // not listed are treated like a wrong password.
            switch (msgId) {
                case 500:
                case 600:
                    messageHandler.sendMessage(messageHandler.obtainMessage(0, ConnectResult.ERROR_PWD));
                    break;
                case 1000:
                    // connection info is available, connect to the recorder
                    TunnelManager.ConnInfo config = DeviceManager.getInstance().getConnInfo();
                    if (config != null) {
                        selectedCamera = config;
                        // Stores the address on the CameraInfo as title and index before
                        // connecting.
                        camera.setTitle(selectedCamera.getIp());
                        camera.setIndex(selectedCamera.getRemotePort(4));

                        connectCamera(selectedCamera.getIp(), selectedCamera.getRemotePort(4));
                    }
                    break;
                case 1:
                    // connected, open the camera list
                    Bundle bd = new Bundle();
                    // The Landscape and ModelName keys are read by LiveviewFragment for its layout
                    // and toolbar title.
                    bd.putString("IP", selectedCamera.getIp());
                    bd.putInt("PORT", selectedCamera.getRemotePort(4));

                    bd.putString("ModelName", camera.getStreamName());
                    bd.putBoolean("Landscape", nvrProvider.isActive());
                    Fragment fgmt = new LiveviewFragment();
                    fgmt.setArguments(bd);

                    // The typed password is stored only now, after a successful connect, and is
                    // saved together with the list.
                    String passwd = passwordInput.getText().toString();
                    selectedNvr.setPassword(passwd);
                    nvrProvider.getListener().saveObject(getActivity(), nvrProvider.getSubtitle(), (Serializable)savedNvrs);

                    autoConnect = false;
                    openFragment(fgmt, "NvrListFgmt");

                    // The progress dialog is dismissed through the handler after the next fragment
                    // has been opened.
                    messageHandler.sendMessage(messageHandler.obtainMessage(0, ConnectResult.CLOSE_PROGDLG));
                    break;
                case 2:
                case 1001:
                    messageHandler.sendMessage(messageHandler.obtainMessage(0, ConnectResult.ERROR_DISCONNECT));
                    break;
                default:
                    System.out.println(String.format("**********%d********", msgId));
                    messageHandler.sendMessage(messageHandler.obtainMessage(0, ConnectResult.ERROR_PWD));
                    break;
            }
        }
    }

    private void saveCameraSettings(CameraInfo item) {

        // Copies the camera's identity and stream fields into a new DeviceInfo for
        // DeviceManager.init.
        DeviceInfo config = new DeviceInfo();

        config.setChannelId(item.getChannelId());
        config.setName(item.getName());
        config.setAddress(item.getAddress());
        config.setModel(item.getModel());
        config.setVendor(item.getVendor());
        config.setResponse(item.getResponse());
        config.setPlayUrl(item.getPlayUrl());
        config.setStreamName(item.getStreamName());
        config.setName(item.getName());

        // The tunnel is looked up by the session title and must be a TunnelManager, or the cast
        // throws.
        TunnelManager tunnel = (TunnelManager) nvrProvider.getListener().getObject(nvrProvider.getTitle());
        DeviceManager.getInstance().init(tunnel, config);

        // The same listener is registered and passed to connect, so its events drive the flow in
        // CameraEventHandler.
        DeviceManager.getInstance().setEventListener(connectionListener);
        DeviceManager.getInstance().connect(connectionListener);
    }

    private void connectCamera(String ip, int port) {

        // Without a network no connect is attempted, and the network error dialog is shown through
        // the handler.
        if (!app.wifi.WifiUtil.isNetworkAvailable(getActivity())) {
            messageHandler.sendMessage(messageHandler.obtainMessage(0, ConnectResult.ERROR_NETWORK));
            return;
        }

        // Logs in as user admin with the password currently in the field, passing the port as a
        // string; connectionListener receives the resulting events.
        PlaylistManager.getInstance().open(ip, String.valueOf(port), "admin", passwordInput.getEditableText().toString(), connectionListener);
        PlaylistManager.getInstance().start();
    }
}
