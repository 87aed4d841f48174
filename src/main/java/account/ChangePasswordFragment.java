/*
 * Lets the signed-in user change their password by entering the old one, a new one and a
 * confirmation, all checked locally before the change goes through the shared OpenApiHelper.
 * onCreateView reads the profile and helper from the host's shared data, registers for API results
 * and builds an MpnUpdateTask with the current push token. onOkClick validates and sends the
 * request at once, keeping the task so onApiResult can match the reply. A 200 reply resets stored
 * user and device state and calls canStart on the MpnUpdateTask, which onDestroyView starts;
 * PasswordSessionCallback then clears session data, blanks the session token and returns to the
 * login screen.
 */
package account;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.DataManager;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.liveview.DeviceUtils;
import app.liveview.DevTabFragment;
import app.liveview.LoginLandFragment;
import app.liveview.MpnUpdateTask;
import app.log.AppLog;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;
import app.push.PushTokenManager;
import app.session.SessionManager;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordFragment extends BottomBarFragment implements
		ApiCallback {

	final String tag = "ChangePassword";
	private OpenApiHelper openApiController;
	private UserAccount profileData;
	/**
	 * Task from changeUserPassword; onApiResult ignores replies that carry any other task.
	 */
	private AsyncTask requestTask;
	EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
	DialogView progressDialog;
	TextView emailView;
	MpnUpdateTask.Callback sessionCallback;
	/**
	 * Created in onCreateView; canStart follows a 200 reply, start runs in onDestroyView, and
	 * results arrive through sessionCallback.
	 */
	MpnUpdateTask sessionHelper;
	/**
	 * Set when navigateToLogin's removal of the device tab page throws; onResume retries the
	 * removal and clears it.
	 */
	boolean pendingLoginPageFlag = false;

	/**
	 * Checks run in a fixed order and stop at the first failure, each putting an error on the
	 * field concerned. When stored user data exists, the old password must equal the stored one,
	 * and this runs before any emptiness check.
	 */
	private boolean validateInput() {
		String oldPasswordInputText = oldPasswordInput.getText().toString();
		String newPasswordInputText = newPasswordInput.getText().toString();
		String confirmPasswordInputText = confirmPasswordInput.getText()
				.toString();

		UserAccount userData = DeviceUtils.getUserData(getActivity(),
				getDataManager());

		if (userData != null) {

			String password = userData.getPassword();

			if (!password.equals(oldPasswordInputText)) {

				oldPasswordInput.setError(getResources().getString(R.string.error_passwd_is_wrong));
				return false;
			}
		}

		// Next, both the old and the new password must be non-empty.
		if (oldPasswordInputText.equals("")) {
			oldPasswordInput.setError(getResources().getString(R.string.error_empty));
			return false;
		} else if (newPasswordInputText.equals("")) {
			newPasswordInput.setError(getResources().getString(R.string.error_empty));
			return false;
		} else if (!matchesPattern(
				"^[A-Za-z0-9\\\\!\"#@$%&'()*+,-./:;<=>?^_`|~\\{\\}\\[\\]]+$",
				newPasswordInputText)) {
			// The first pattern allows only ASCII letters, digits and the listed punctuation, so a
			// space or an accented letter fails here.
			newPasswordInput
					.setError(getResources().getString(R.string.error_account_password_format));
			return false;
		} else if (newPasswordInputText.length() < 8
				|| newPasswordInputText.length() > 30) {
			// Length must be 8 to 30 characters inclusive: an 8-character value passes this step
			// and a 31-character one fails.
			newPasswordInput
					.setError(getResources().getString(R.string.error_account_password_format));
			return false;
		} else if (!matchesPattern(
				"^(?=.*[A-Z])(?=.*\\d.*\\d)(?=.*[\\\\!\"#@$%&'()*+,-./:;<=>?^_`|~\\{\\}\\[\\]])(?=.*[\\x21-\\x7E]{8,30}).+$",
				newPasswordInputText)) {
			// The lookaheads then require at least one uppercase letter, at least two digits
			// anywhere, at least one listed symbol, and a run of 8 to 30 printable ASCII
			// characters. For example "Abcdef12!" passes, while "Abcdefg1!" fails because it has
			// only one digit.
			newPasswordInput
					.setError(getResources().getString(R.string.error_account_password_format));
			return false;
		}

		// new and old pwd is the same
		else if (newPasswordInputText.equals(oldPasswordInputText)) {
			// A new password equal to the old one is rejected.
			newPasswordInput
					.setError(getResources().getString(R.string.error_wrong_password));
			return false;
		}

		else if (!newPasswordInputText.equals(confirmPasswordInputText)) {
			// The confirmation must match the new password exactly, case included.
			confirmPasswordInput
					.setError(getResources().getString(R.string.error_wrong_password));
			return false;
		} else if (userData != null) {

			String email = userData.getEmail().toLowerCase();
			String account = email.substring(0, email.indexOf("@"));

			if (account.equals(newPasswordInputText)) {
				newPasswordInput
						.setError(getResources()
								.getString(R.string.error_passwd_is_wrong));
				return false;
			}
		}

		return true;
	}

	/**
	 * Compiles the pattern on each call; matches() needs the whole input to fit, and a null
	 * pattern or input gives false.
	 */
	private boolean matchesPattern(String pattern, String input) {

		if (pattern != null && input != null) {
			Pattern r = Pattern.compile(pattern);

			Matcher m = r.matcher(input);

			if (m.matches()) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Toggles the dialog only when the requested state differs from the current one; a null dialog
	 * is skipped.
	 */
	private void setProgressVisible(boolean flag) {
		if (progressDialog != null && flag != progressDialog.isShowing()) {
			if (flag) {
				progressDialog.show();
			} else {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
		config.titleColor = getResources().getColor(R.color.white);
		config.backgroundColor = getResources().getColor(R.color.mydlink_orange);
		config.title = getString(R.string.account_change_password_title);
		return config;
	}

	@Override
	protected BottomBarConfig createBottomBarConfig() {
		BottomBarConfig config = new BottomBarConfig();
		config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		config.okText = getString(R.string.account_button_change);
		return config;
	}

	@Override
	protected int getLayoutId() {
		// Both layouts are searched for et_oldpwd, et_newpwd, et_reinputpwd and tv_account in
		// onCreateView.
		if (LiteUtils.isLandscape(getActivity())) {
			return R.layout.fgmt_account_change_password_land;
		} else {
			return R.layout.fgmt_account_change_password;
		}
	}

	@Override
	protected void onOkClick() {
		// No confirm dialog here: a valid form sends the old and new passwords at once under
		// request id 1059 and shows progress; an exception, for example from a missing helper, is
		// only printed and progress stays hidden.
		if (validateInput()) {
			try {
				requestTask = openApiController.changeUserPassword(
						oldPasswordInput.getText().toString(), newPasswordInput
								.getText().toString(),
						1059);
				setProgressVisible(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onLeftButtonClick() {
	}

	@Override
	protected void onLeftButtonClick2() {

	}

	@Override
	protected void onRightButtonClick() {

	}

	@Override
	protected void onRightButtonClick2() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = super.onCreateView(inflater, container,
				savedInstanceState);

		try {

			// A failed cast is printed and leaves profileData null; the account label is then left
			// unset.
			profileData = (UserAccount) getData("id_myprofile_data");

		} catch (Exception e) {
			e.printStackTrace();
		}

		openApiController = (OpenApiHelper) getData("id_openapi_ctrl");

		HostActivity activity = (HostActivity) getActivity();

		// Created once here and afterwards only toggled by setProgressVisible.
		progressDialog = activity.showProgress("", 30000, null);

		if (viewRoot != null) {

			oldPasswordInput = (EditText) viewRoot
					.findViewById(R.id.et_oldpwd);
			newPasswordInput = (EditText) viewRoot
					.findViewById(R.id.et_newpwd);
			confirmPasswordInput = (EditText) viewRoot
					.findViewById(R.id.et_reinputpwd);

			emailView = (TextView) viewRoot.findViewById(R.id.tv_account);
			if (profileData != null && emailView != null) {
				emailView.setText(profileData.getEmail());
			}
		}

		if (openApiController != null) {
			// Paired with unregisterCallback in onPause.
			openApiController.registerCallback(this);

		}

		// The token is read once, so the MpnUpdateTask keeps the one current at view creation.
		String fcmToken = PushTokenManager.getInstance().getToken();

		sessionCallback = new PasswordSessionCallback();

		sessionHelper = new MpnUpdateTask(getActivity(), fcmToken,
				openApiController, sessionCallback);

		// Flag is true while this screen is open and set back to false by onApiResult after a
		// successful change.
		setData(MultiviewListenerHolder.getLayoutResId, true);

		return viewRoot;
	}

	@Override
	public void onDestroyView() {
		// start runs on every view teardown; canStart is the step that follows a 200 reply.
		sessionHelper.start();

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Stops receiving API results and hides any progress while paused.
		if (openApiController != null) {
			openApiController.unregisterCallback(this);
		}

		// close progress if has it.
		setProgressVisible(false);

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Retries the removal that navigateToLogin had to defer.
		if (pendingLoginPageFlag) {

			pendingLoginPageFlag = false;

			removeFragment(new DevTabFragment());
		}
	}

	@Override
	public void onApiResult(int requestId, Object result) {
		// A null result is ignored. Statuses 533 and 431 are handled for any request and show the
		// maintenance or shutdown status page; other replies need the task from onOkClick and an
		// id of 1054 or 1059.
		if (result != null) {
			OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse) result;

			if (response.getStatusCode() == 533) {
				setProgressVisible(false);
				HostActivity activity = (HostActivity) getActivity();
				activity.showServiceStatus("id_maintenance", null);
			} else if (response.getStatusCode() == 431) {
				setProgressVisible(false);
				HostActivity activity = (HostActivity) getActivity();
				activity.showServiceStatus("id_service_shutdown", null);
			} else {

				if (requestTask != null && requestTask.equals(response.getTask())) {

					AppLog.logStageA(tag, "onOpenApiRcv", "--"
							+ "OpenApiHelper.id" + "---" + requestId);

					if ((requestId == 1054) || (requestId == 1059)) {

						if (response.getStatusCode() == 200) {

							// On status 200 the shared flag is cleared, notification_show is
							// turned off, user and device state are reset and canStart is called;
							// progress stays up until PasswordSessionCallback hides it.
							setData(MultiviewListenerHolder.getLayoutResId, false);

							SharedPreferences session = getActivity()
									.getSharedPreferences(
											"mydlink_fcm",
											Activity.MODE_PRIVATE);
							if (session != null) {
								session.edit()
										.putBoolean("notification_show", false)
										.commit();
							}

							getDataManager();
							DataManager.resetUserState(getActivity(), "");

							getDataManager();
							DataManager.resetDeviceState(getActivity(), "");

							sessionHelper.canStart();

						} else {
							
							// Any other status hides progress and shows a short toast ending in
							// the code, for example "(403)".
							setProgressVisible(false);
							
							try {
								
								String errCode = String.valueOf(response.getStatusCode());
								
								String errMsg = getString(R.string.dialog_error_request_msg) + "(" + errCode + ")";
								
								Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}
			}
		}
	}

	class PasswordSessionCallback implements MpnUpdateTask.Callback {

		@Override
		public void onResult(int code) {

			// All three handled outcomes clear session data, route to login and hide progress;
			// failure and error unregister push first. Other codes are ignored and leave progress
			// showing.
			if (code == MpnUpdateTask.STATE_SUCCESS) {

				clearSessionData();

				navigateToLogin();

				setProgressVisible(false);

			} else if (code == MpnUpdateTask.STATE_FAILURE
					|| code == MpnUpdateTask.STATE_ERROR) {

				PushTokenManager
						.getInstance()
						.unregisterPush(getActivity(), null);

				clearSessionData();

				navigateToLogin();

				setProgressVisible(false);
			}
		}
	}

	/**
	 * Turns off the stored and in-memory notification flags, drops the cached device list and
	 * info, and saves a new UserAccount carrying the email from profileData, which must not be
	 * null here.
	 */
	void clearSessionData() {

		SharedPreferences session = getActivity()
				.getSharedPreferences("mydlink_fcm",
						Activity.MODE_PRIVATE);

		session.edit().putBoolean("openState", false).commit();
		session.edit().putBoolean("openSound", false).commit();
		session.edit().putBoolean("id_mpnChanged", false).commit();

		SessionManager.setNotificationOpen(false);
		SessionManager.setNotificationSound(false);

		setData("id_getDeviceList", null);
		setData("id_getDeviceInfo", null);

		UserAccount data = new UserAccount();
		data.setEmail(profileData.getEmail());

		DeviceUtils.saveUserData(
				getActivity(), getDataManager(), data);

	}

	void navigateToLogin() {

		// Blanks the shared account's session token if set, then opens the landscape login page
		// with slide animations, or in portrait removes the device tab page.
		final OpenApiHelper openApiCtrl = (OpenApiHelper) getData("id_openapi_ctrl");

		if (openApiCtrl.getAccount().getSessionToken() != null) {
			openApiCtrl.getAccount().setSessionToken("");
		}

		if (LiteUtils.isLandscape(getActivity())) {
			openFragmentAnimated(new LoginLandFragment(),
					"FgmtLoginLand", R.anim.slide_in_right,
					R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_right);
		} else {

			try {
				
				removeFragment(new DevTabFragment());

			} catch (Exception e) {

				// A failed removal is deferred to the next onResume.
				pendingLoginPageFlag = true;
				
				AppLog.logStageB(tag, "toLoginPage", "replacePage exception:" + e.getMessage());
			}
		}
	}
}
