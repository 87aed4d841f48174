/*
 * Shows and edits push-notification settings. An on/off toggle and a sound checkbox are kept in
 * the "mydlink_fcm" preferences under "openState" and "openSound", and PushDeviceAdapter draws a
 * device list from the shared "id_getDeviceInfo" and "id_userServiceInfo" data. onCreateView must
 * first create state, fetch the shared OpenApiHelper and build a progress dialog with a 120000 ms
 * timeout, because initView hands these to the adapter and to the token request. initView restores
 * the saved switches, binds listeners only when both shared data sets exist, and fetches a push
 * token if none is stored. onApiResult chains OpenApi replies, and the fragment is registered for
 * them only between onResume and onPause.
 */
package account;

import app.model.ItemBatch;
import app.model.ItemQueue;
import app.model.Telemetry;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.log.AppLog;
import app.push.PushTokenListener;
import app.push.PushTokenManager;
import app.session.SessionManager;
import com.drarano.mydlink.R;
import com.drarano.mydlink.adapter.PushDeviceAdapter;
import com.drarano.mydlink.lite20.LiteUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends BottomBarFragment implements ApiCallback, DialogFactory.TimeoutCallback {

    private ListView listView;
    private ImageView toggleIcon;
    private CheckBox soundCheck;
    private TextView hintOffLabel;
    private TextView hintOnLabel2;
    private TextView hintOnLabel;
    private TextView soundLabel;
    private LinearLayout toggleRow;
    private LinearLayout soundRow;
    private LinearLayout hintDivider;

    /**
     * Devices from shared data, or an empty list when that data is missing.
     */
    List devices;
    /**
     * Current toggle state; it is changed through setOpenState, except that the icon listener
     * flips it just before calling that method.
     */
    private boolean openOn = false;
    /**
     * Snapshot of the saved switches and of the adapter's initially selected devices, taken once
     * in initView.
     */
    NotificationState state;
    private PushDeviceAdapter deviceAdapter;
    private SharedPreferences prefs;
    /**
     * Push token used by the adapter and by hasActiveMpn; when it is null or empty, initView
     * requests a fresh one.
     */
    String gcmToken;
    ItemQueue userServiceInfo;
    /**
     * A separate ItemQueue given the pending list of userServiceInfo; the adapter and hasActiveMpn
     * read this one.
     */
    ItemQueue serviceInfoCopy;
    /**
     * Passed to getUserService after 1015 and 1016 replies, and compared with a 1204 reply's error
     * code to decide whether to leave the screen.
     */
    int lastRequest = 1;
    CustomDialog cancelDialog, errorDialog;
    DialogView progressDialog;
    /**
     * Only 1205 replies that belong to this task are acted on. onPause cancels it.
     */
    AsyncTask pendingTask;
    OpenApiHelper openApiCtrl;
    private final String tag = "Notification";

    class NotificationState {
        boolean pushOn = false;
        boolean soundOn = false;
        List devices = null;
    }

    // True when this device's token is registered and enabled for Android push ("mpn").
    private boolean hasActiveMpn() {
        List arrayList = new ArrayList();
        if (serviceInfoCopy != null) {
            for (ItemBatch itemBatch : (List<ItemBatch>) serviceInfoCopy.getPending()) {
                if (itemBatch.getBatchId().equals("mpn")) {
                    List<Telemetry> items = itemBatch.getItems();
                    if (items != null) {
                        for (Telemetry telemetry : items) {
                            // All three must hold: platform "android", a token equal to this
                            // device's gcmToken, and status 1. A null gcmToken never matches,
                            // since equals(null) is false.
                            if (telemetry.session.getPlatform().equals("android") && telemetry.session.getToken().equals(gcmToken) && telemetry.session.getStatus() == 1) {
                                arrayList.add(telemetry.session.getId());
                            }
                        }
                    }
                }
            }
        }
        // Ids are gathered, but only their count matters: one matching entry is enough.
        return arrayList.size() > 0;
    }

    /**
     * Receives the result of the token request started in initView.
     */
    private class TokenCallback implements PushTokenListener {
        @Override
        public void onResult(boolean z) {
        }

        private TokenCallback() {
        }

        @Override
        public void onToken(String token) {
            gcmToken = token;
            PushTokenManager.getInstance().saveToken(gcmToken);
            progressDialog.dismiss();
            if (gcmToken == null || gcmToken.isEmpty()) {
                errorDialog.show();
            }
        }
    }

    /**
     * Reads the shared data and preferences, builds the adapter, then sets the widgets to match
     * the saved toggle. The flag z records whether both shared data sets were present before the
     * empty fallbacks replace them.
     */
    private void initView(Context context, View view) {
        prefs = context.getSharedPreferences("mydlink_fcm", 0);
        listView = (ListView) view.findViewById(R.id.deviceList);
        toggleIcon = (ImageView) view.findViewById(R.id.toggleIcon);
        soundCheck = (CheckBox) view.findViewById(R.id.soundCheck);
        hintOffLabel = (TextView) view.findViewById(R.id.hint_off);
        hintOnLabel2 = (TextView) view.findViewById(R.id.hint_on_2);
        hintOnLabel = (TextView) view.findViewById(R.id.hint_on);
        soundLabel = (TextView) view.findViewById(R.id.sound_label);
        toggleRow = (LinearLayout) view.findViewById(R.id.top_toggle);
        soundRow = (LinearLayout) view.findViewById(R.id.soundSwitcher);
        devices = (List) getData("id_getDeviceInfo");
        userServiceInfo = (ItemQueue) getData("id_userServiceInfo");
        hintDivider = (LinearLayout) view.findViewById(R.id.hinton_div);
        boolean z = devices != null && userServiceInfo != null;
        if (devices == null) {
            devices = new ArrayList();
        }
        if (userServiceInfo == null) {
            userServiceInfo = new ItemQueue();
        }
        serviceInfoCopy = new ItemQueue();
        serviceInfoCopy.setPending(userServiceInfo.getPending());
        gcmToken = PushTokenManager.getInstance().getToken();
        deviceAdapter = new PushDeviceAdapter(getActivity(), devices, serviceInfoCopy, gcmToken, openApiCtrl, progressDialog);
        listView.setAdapter(deviceAdapter);
        // Saved toggle and sound choice; both default to off when nothing has been stored.
        boolean z2 = prefs.getBoolean("openState", false);
        boolean z3 = prefs.getBoolean("openSound", false);
        state.pushOn = z2;
        state.soundOn = z3;
        state.devices = new ArrayList(deviceAdapter.getSelected());
        // Error dialog: its positive button closes it and leaves the screen (see DialogListener).
        // The abort dialog below is shown when the progress dialog times out.
        errorDialog = ((HostActivity) getActivity()).createMessageDialog(getString(R.string.DIALOG_ACCOUNT_NOTIFICATIONS), getString(R.string.CAPTION_OK), getString(R.string.TEXT_ACCOUNT_NOT_REGISTERED_FOR_NOTIFICATIONS), new DialogListener(), false);
        cancelDialog = ((HostActivity) getActivity()).createMessageDialog(getString(R.string.DIALOG_ABORT), getString(R.string.YES), getString(R.string.YES), new CancelDialogListener(), false);
        // setOpenState(true) also re-enables push in SessionManager and rewrites "openState", so
        // opening the screen with the toggle on re-applies that setting each time.
        if (z2) {
            setOpenState(true);
            soundRow.setVisibility(View.VISIBLE);
            if (LiteUtils.isLandscape(getActivity())) {
                hintOnLabel2.setVisibility(View.GONE);
                if (hintDivider != null) {
                    hintDivider.setVisibility(View.VISIBLE);
                }
            } else {
                hintOnLabel2.setVisibility(View.VISIBLE);
            }
            hintOnLabel.setVisibility(View.GONE);
            hintOffLabel.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // These setChecked calls run before bindListeners, so they do not write "openSound"
            // back.
            if (z3) {
                soundCheck.setChecked(true);
            } else {
                soundCheck.setChecked(false);
            }
        } else {
            setOpenState(false);
            soundRow.setVisibility(View.GONE);
            if (LiteUtils.isLandscape(getActivity()) && hintDivider != null) {
                hintDivider.setVisibility(View.GONE);
            }
            hintOnLabel2.setVisibility(View.GONE);
            hintOnLabel.setVisibility(View.GONE);
            hintOffLabel.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // Without devices or service info the screen stays read-only: the controls are disabled
        // and no listeners are attached.
        if (!z) {
            toggleIcon.setEnabled(false);
            soundRow.setEnabled(false);
            hintOnLabel2.setEnabled(false);
            hintOnLabel.setEnabled(false);
            hintOffLabel.setEnabled(false);
            listView.setEnabled(false);
        } else {
            bindListeners();
        }
        // With no stored token, the progress dialog blocks the screen until TokenCallback receives
        // one; if that takes longer than 120000 ms, onTimeout offers the abort dialog.
        if (gcmToken == null || gcmToken.isEmpty()) {
            AppLog.debug(tag, "initView", "re-get GCM token");
            progressDialog.show();
            PushTokenManager.getInstance().requestToken(getActivity(), new TokenCallback());
        }
    }

    private void bindListeners() {
        // The icon and the row both invert the current state; the icon flips openOn first, which
        // gives the same result.
        toggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOn = !openOn;
                setOpenState(openOn);
            }
        });
        // Writes the choice at once with commit, so the preference is stored before the handler
        // returns.
        soundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                if (z) {
                    prefs.edit().putBoolean("openSound", true).commit();
                } else {
                    prefs.edit().putBoolean("openSound", false).commit();
                }
            }
        });
        toggleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOpenState(!openOn);
            }
        });
        // Tapping anywhere on the row toggles the checkbox, and the checkbox's change listener
        // then saves the value.
        soundRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundCheck.setChecked(!soundCheck.isChecked());
            }
        });
    }

    /**
     * Applies a toggle state to the push flag in SessionManager, to "openState" and to the
     * widgets. When on, the sound row is enabled and synced with the saved sound choice. When off,
     * the result depends on hasActiveMpn. With an active registration, the list and a disabled
     * sound row stay visible under the hint_on text; without one, only the off hint remains.
     */
    private void setOpenState(boolean z) {
        openOn = z;
        if (openOn) {
            toggleIcon.setImageResource(R.drawable.ic_btn_on);
        } else {
            toggleIcon.setImageResource(R.drawable.ic_btn_off);
        }
        if (openOn) {
            SessionManager.setPushEnabled(true);
            prefs.edit().putBoolean("openState", true).commit();
            hintOnLabel2.setVisibility(View.VISIBLE);
            hintOnLabel.setVisibility(View.GONE);
            hintOffLabel.setVisibility(View.GONE);
            // In landscape the divider takes the place of hint_on_2 when the layout has one;
            // without a divider, hint_on_2 stays visible as set above.
            if (LiteUtils.isLandscape(getActivity())) {
                if (!(hintDivider == null)) {
                    hintDivider.setVisibility(View.VISIBLE);
                    hintOnLabel2.setVisibility(View.GONE);
                }
            } else {
                hintOnLabel2.setVisibility(View.VISIBLE);
            }
            listView.setVisibility(View.VISIBLE);

            soundRow.setVisibility(View.VISIBLE);
            soundRow.setEnabled(true);
            soundCheck.setEnabled(true);
            soundCheck.setButtonDrawable(R.drawable.cb_bg);
            soundLabel.setTextColor(getResources().getColor(R.color.LABEL_TITLE));
            // Once bound, the sound listener fires on setChecked and writes the same value back.
            if (prefs.getBoolean("openSound", false)) {
                soundCheck.setChecked(true);
            } else {
                soundCheck.setChecked(false);
            }
            deviceAdapter.notifyDataSetChanged();
            return;
        }
        SessionManager.setPushEnabled(false);
        prefs.edit().putBoolean("openState", false).commit();

        if (hasActiveMpn()) {
            hintOnLabel2.setVisibility(View.GONE);
            hintOnLabel.setVisibility(View.VISIBLE);
            hintOffLabel.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (LiteUtils.isLandscape(getActivity())) {
                if (!(hintDivider == null)) {
                    hintDivider.setVisibility(View.VISIBLE);
                }
            }
            soundRow.setVisibility(View.VISIBLE);

            soundRow.setEnabled(false);
            soundCheck.setEnabled(false);
            // Swaps in the unchecked drawable and a grey label, so the sound option looks inactive
            // while push is off, whatever the saved sound choice.
            soundCheck.setButtonDrawable(R.drawable.checkbox_off);
            soundLabel.setTextColor(getResources().getColor(R.color.gray_666666));
        } else {
            hintOnLabel2.setVisibility(View.GONE);
            hintOnLabel.setVisibility(View.GONE);
            hintOffLabel.setVisibility(View.VISIBLE);
            if (LiteUtils.isLandscape(getActivity())) {
                if (!(hintDivider == null)) {
                    hintDivider.setVisibility(View.GONE);
                }
            }
            listView.setVisibility(View.GONE);
            soundRow.setVisibility(View.GONE);
        }
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the error dialog: only a view tagged CustomDialog.TAG_POSITIVE reacts, by closing
     * the dialog and leaving the screen. The tag must be an Integer, or the cast fails.
     */
    class DialogListener implements CustomDialog.DialogActionListener {
        DialogListener() {
        }

        @Override
        public void onCheckedChange(CompoundButton compoundButton, boolean b) {
        }

        @Override
        public void onItemClick2(AdapterView adapterView, View view, int i, long l) {
        }

        @Override
        public void onViewClick(View view) {
            if (((Integer) view.getTag()).intValue() == CustomDialog.TAG_POSITIVE) {
                errorDialog.dismiss();
                navigateBack();
            }
        }
    }

    /**
     * Handles the abort dialog shown on timeout; only the button with id button_1 reacts, by
     * cancelling the dialog.
     */
    class CancelDialogListener implements CustomDialog.DialogActionListener {
        CancelDialogListener() {
        }

        @Override
        public void onCheckedChange(CompoundButton compoundButton, boolean b) {
        }

        @Override
        public void onItemClick2(AdapterView adapterView, View view, int i, long l) {
        }

        @Override
        public void onViewClick(View view) {
            if (view.getId() == R.id.button_1) {
                cancelDialog.cancel();
            }
        }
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
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig barConfig = new FragmentBase.ToolbarConfig();
        barConfig.titleColor = getResources().getColor(R.color.TOP_TITLE_COLOR);
        barConfig.backgroundColor = getResources().getColor(R.color.TOP_BAR_COLOR);
        barConfig.title = getResources().getString(R.string.PUSH_NOTIFICATION);
        return barConfig;
    }

    @Override
    protected int getLayoutId() {
        return LiteUtils.isLandscape(getActivity()) ? R.layout.fragment_account_notification_land : R.layout.fragment_account_notification;
    }

    protected void onLoadData() {
    }

    protected void onRefreshData() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    public void onApiResult(int requestId, Object responseData) {
        OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse) responseData;
        if (requestId == 1205) {
            // Replies from any task other than pendingTask are dropped.
            if (response.getTask() == pendingTask) {
                if (response.getStatusCode() == 200) {
                    openApiCtrl.getUserService(1204);
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    errorDialog.show();
                }
            }
        } else if (requestId == 1204) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The progress dialog is closed first, so it goes away on both success and failure.
            if (response.getStatusCode() != 200) {
                errorDialog.show();
                return;
            }
            // The new service info replaces the shared copy only when it is an ItemQueue; the
            // "id_mpnChanged" flag is set either way once the status is 200.
            if (response.getData() instanceof ItemQueue) {
                setData("id_userServiceInfo", (ItemQueue) response.getData());
            }
            getActivity().getSharedPreferences("mydlink_fcm", 0).edit().putBoolean("id_mpnChanged", true).commit();
            // With lastRequest at 1, a reply with error code 1 keeps the user on this screen, and
            // any other code navigates back.
            if (response.getErrorCode() != lastRequest) {
                navigateBack();
            }
        } else if (requestId == 1015) {
            // 1015 and 1016 are handled alike; on success with no openApiCtrl, nothing further
            // happens.
            if (response.getStatusCode() != 200) {
                errorDialog.show();
            } else if (openApiCtrl != null) {
                openApiCtrl.getUserService(lastRequest);
            }
        } else if (requestId == 1016) {
            if (response.getStatusCode() == 200) {
                if (openApiCtrl != null) {
                    openApiCtrl.getUserService(lastRequest);
                }
            } else {
                errorDialog.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Order matters: state must exist before initView writes to it, and openApiCtrl and
        // progressDialog must be set before initView passes them to the adapter and may show the
        // dialog. The dialog reports its 120000 ms timeout (two minutes) to onTimeout through this
        // fragment.
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        state = new NotificationState();
        openApiCtrl = (OpenApiHelper) getData("id_openapi_ctrl");
        progressDialog = ((HostActivity) getActivity()).createProgressDialog("", 120000, this);
        initView(getActivity(), onCreateView);
        return onCreateView;
    }

    @Override
    public void onPause() {
        if (openApiCtrl != null) {
            openApiCtrl.removeCallback(this);
        }
        if (pendingTask != null && !pendingTask.isCancelled()) {
            pendingTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (openApiCtrl != null) {
            openApiCtrl.addCallback(this);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onTimeout() {
        try {
            if (cancelDialog != null && !cancelDialog.isShowing()) {
                cancelDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }
}
