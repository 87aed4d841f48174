/*
 * Lets the user change a camera's password through a form with account, new password and
 * confirmation fields. The OK button runs validateInputs and then sends the new password through
 * the CameraCommands presenter, which onCreateView looks up by the camera's MAC. The reply
 * callback updates any saved local entry, reports the outcome and hides the loading dialog. A
 * loading dialog with a 60-second timeout covers the wait, and onTimeout replaces it with a
 * timeout notice. Back navigation asks before it throws away typed input.
 */
package app.liveview;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device.CameraData;
import app.device.CameraInfo;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.camera.CameraCommands;
import app.camera.DeviceInfoController;
import app.camera.ui2.LocalListStore;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import camera.connection.ComponentRegistry;

public class ChangeCameraPasswordFragment extends BottomBarFragment implements DialogFactory.TimeoutCallback {
    private View rootView;

    /**
     * The camera being edited; its CameraInfo supplies the account name that the input must match
     * and the MAC used for the presenter lookup and the saved entry.
     */
    private CameraData device;
    private CameraInfo cameraInfo;
    private CameraCommands presenter;
    private EditText accountField;
    private EditText passwordField;
    private EditText confirmField;
    private CustomDialog waitDialog;
    /**
     * The discard prompt is kept here so showConfirmDialog can refuse to open a second copy while
     * one is already showing.
     */
    protected CustomDialog confirmDialog;
    private DialogView loadingDialog;

    public ChangeCameraPasswordFragment(CameraData cameraData) {
        device = cameraData;
    }

    /**
     * Posts the toast to the UI thread so the credentials callback can call it; if the fragment is
     * detached, getActivity() returns null and the exception that follows is caught and printed.
     */
    private void showToast(final String message) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The checks run in order and stop at the first failure, setting an error on the failing
     * field. The account must equal the camera's stored user before it is tested for emptiness, so
     * when a device is present an empty account fails on the mismatch unless the stored user is
     * also empty.
     */
    private boolean validateInputs() {
        String account = accountField.getText().toString();
        String password = passwordField.getText().toString();
        String confirm = confirmField.getText().toString();

        // 6 to 30 printable ASCII characters, no spaces
        String PASSWORD_PATTERN = "^[\\x21-\\x7E]{6,30}$";

        if(device != null && !device.getCameraInfo().getUser().equals(account)) {
            accountField.setError(getResources().getString(StringIds.incorrect_account_hint));
            return false;
        } else if (account.equals("")) {
            accountField.setError(getResources().getString(StringIds.invalid_input));
            return false;
        } else if (password.equals("")) {
            passwordField.setError(getResources().getString(StringIds.invalid_input));
            return false;
        } else if (!matchesPattern(PASSWORD_PATTERN, password)) {
            // A wrong length gets the format hint, while the right length with a space or
            // non-ASCII character gets the generic hint: "abc" gives password_format, and "abc
            // defg" (8 chars, one space) gives invalid_input.
            if(password.length() < 6 || password.length() >30){
                passwordField.setError(getResources().getString(StringIds.password_format));
            }else {
                passwordField.setError(getResources().getString(StringIds.invalid_input));
            }
            return false;
        } else if (!password.equals(confirm)) {
            confirmField.setError(getResources().getString(StringIds.password_match));
            return false;
        }

        return true;
    }

    /**
     * Compiles the pattern on every call and treats a null pattern or target as no match;
     * matches() needs the whole string to match, not just a part of it.
     */
    private boolean matchesPattern(String pattern, String target) {
        if (pattern == null || target == null) {
            return false;
        }

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(target);
        return m.matches();
    }

    /**
     * Must run after rootView is assigned, because every field lookup goes through it.
     */
    private void bindViews() {
        accountField = (EditText) rootView.findViewById(ViewIds.account_input);
        passwordField = (EditText) rootView.findViewById(ViewIds.password_input);
        confirmField = (EditText) rootView.findViewById(ViewIds.confirm_password_input);

        // The fragment is passed as the TimeoutCallback, so onTimeout is the handler when the 60
        // 000 ms limit runs out.
        loadingDialog = ((HostActivity) getActivity()).showLoadingDialog("", 60 * 1000, this);

        // The timeout notice that onTimeout shows; its single button only cancels it.
        waitDialog = ((HostActivity) getActivity()).showOneButtonDialog(getString(StringIds.timeout_title), getString(StringIds.timeout_message), getString(StringIds.timeout_message), new CustomDialog.DialogActionListener() {
            @Override
            public void onViewClick(View view) {
                if (view.getId() == ViewIds.dialog_button) {
                    waitDialog.cancel();
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onCheckedChange(CompoundButton compoundButton, boolean b) {

            }
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call inflates the layout chosen by getLayoutId, and bindViews needs that
        // result.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        bindViews();

        cameraInfo = device.getCameraInfo();
        // onOkClick sends the new password through this presenter.
        presenter = ComponentRegistry.getInstance().get(cameraInfo.getMac());

        return rootView;
    }

    private boolean isInputEmpty() {
        // True only when all three fields are empty; any typed character sends back navigation
        // through the discard prompt.
        return accountField.getText().toString().equals("") && passwordField.getText().toString().equals("") && confirmField.getText().toString().equals("");
    }

    private void showConfirmDialog() {
        try {
            if (confirmDialog != null && confirmDialog.isShowing()) {
                return;
            }
            confirmDialog = ((HostActivity) getActivity()).showTwoButtonDialog(getString(StringIds.discard_title), getString(StringIds.discard_message), getString(StringIds.discard_confirm), getString(StringIds.discard_cancel), new CustomDialog.DialogActionListener() {
                @Override
                public void onViewClick(View v) {
                    if ((Integer) v.getTag() == CustomDialog.TAG_NEGATIVE) {
                        confirmDialog.dismiss();
                    } else if ((Integer) v.getTag() == CustomDialog.TAG_POSITIVE) {
                        confirmDialog.dismiss();
                        // Calls the base class directly. Calling onBackKey here would run this
                        // class's override, find the fields still filled and open the prompt
                        // again.
                        ChangeCameraPasswordFragment.super.onBackKey();
                    }
                }

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onCheckedChange(CompoundButton compoundButton, boolean b) {

                }
            }, false);
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackKey() {
        if (isInputEmpty()) {
            super.onBackKey();
        } else {
            showConfirmDialog();
        }
    }

    private void setLoading(boolean show) {
        // Acts only when the requested state differs from the one displayed, so repeated calls do
        // nothing and a null dialog is ignored.
        if (loadingDialog != null && show != loadingDialog.isDisplayed()) {
            if (show) {
                loadingDialog.display();
            } else {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onPause() {
        setLoading(false);
        super.onPause();
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        ToolbarConfig config = new ToolbarConfig();
        config.titleColor = getResources().getColor(ColorIds.toolbar_title);
        config.backgroundColor = getResources().getColor(ColorIds.toolbar_background);
        config.title = getString(StringIds.change_password_title);

        return config;
    }

    @Override
    protected int getLayoutId() {
        // A landscape device gets its own layout; every other device gets the portrait one.
        if(device.isLandscape()){
            return LayoutIds.change_password_land;
        }

        return LayoutIds.change_password;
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
    protected void onRightButtonClick2() {
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        BottomBarConfig config = new BottomBarConfig();
        // A single OK button that submits the form.
        config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
        config.okText = getString(StringIds.button_ok);

        return config;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    public void onTimeout() {
        try {
            setLoading(false);

            // Shows the notice only if it is not already up, so repeated timeouts do not stack it.
            if (waitDialog != null && !waitDialog.isShowing()) {
                waitDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onOkClick() {
        if (validateInputs()) {
            setLoading(true);

            // Only the new password is sent; the account field is used just for validation.
            presenter.sendUserPassword(passwordField.getText().toString(), new DeviceInfoController.CredentialsCallback() {
                @Override
                public void onResult(Map map) {
                    // A non-empty map counts as success; a null or empty map counts as failure.
                    if (map != null && map.size() > 0) {
                        // Insert a colon after every two characters of the MAC
                        String mac = cameraInfo.getMac();
                        // The MAC must have an even length, or substring(n, n + 2) throws on the
                        // last character; "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6".
                        String macAddress = mac.substring(0, 2);
                        for (int n = 2; n < mac.length(); n += 2) {
                            macAddress = macAddress + ":" + mac.substring(n, n + 2);
                        }

                        String localList = LocalListStore.getLocalList(getActivity(), macAddress);
                        // The new password is stored only when an entry already exists for this
                        // MAC; no new entry is created.
                        if (!TextUtils.isEmpty(localList)) {
                            LocalListStore.saveLocal(getActivity(), macAddress, passwordField.getText().toString());
                        }

                        String message = getString(StringIds.camera_password) + " " + getString(StringIds.change_success);
                        showToast(message);

                        // Hands the colon-separated MAC to the host under this key.
                        setHostData("id_change_camera_password", macAddress);
                    } else {
                        showToast(getString(StringIds.change_failed));
                        // On failure the screen leaves after the toast.
                        navigateBack();
                    }

                    // Hides the loading dialog on both the success and the failure path.
                    setLoading(false);
                }
            });
        }
    }
}
