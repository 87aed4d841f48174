/*
 * Lets the signed-in user enter a new email address and, once they accept a logout warning,
 * submits it through the shared OpenApiHelper together with the password kept in the stored user
 * data. onCreateView reads the profile and the API helper from the host's shared data, registers
 * this fragment for API results, and prepares the progress dialog, the confirm dialog and an
 * MpnUpdateTask. onOkClick validates the field, the dialog's confirm button sends the request, and
 * onApiResult matches the reply to the saved task. A 200 reply resets stored user and device state
 * and calls canStart on the MpnUpdateTask, which onDestroyView starts; its callback then wipes
 * session data and routes to the login screen.
 */
package account;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.CustomDialog;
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

public class ChangeEmailFragment extends BottomBarFragment implements
		ApiCallback {

	final String tag = "ChangeEmail";
	private OpenApiHelper openApiController;
	private UserAccount profileData;
	/**
	 * Task returned by changeUserEmail; onApiResult ignores any reply whose task is not this same
	 * object, so replies to other requests on the shared helper are dropped here.
	 */
	private AsyncTask requestTask;
	EditText emailInput;
	TextView emailView;
	DialogView progressDialog;
	CustomDialog confirmDialog;
	MpnUpdateTask.Callback sessionCallback;
	/**
	 * Built in onCreateView with the current push token; canStart is called only after a 200
	 * reply, start is called from onDestroyView, and outcomes come back through sessionCallback.
	 */
	MpnUpdateTask sessionHelper;
	/**
	 * Set when navigateToLogin's removal of the device tab page throws; onResume retries the
	 * removal and clears the flag.
	 */
	boolean pendingLoginPage = false;

	/**
	 * Rejects an empty field; otherwise trims leading and trailing spaces, writes the trimmed text
	 * back into the field so sendEmailChange later sends that text, and checks its lowercased form
	 * against the address pattern. Each failure puts the same format error on the field.
	 */
	private boolean validateInput() {
		String emailInputText = emailInput.getText().toString();

		if (emailInputText.equals("")) {
			emailInput.setError(getResources().getString(
					R.string.error_account_mail_format));
			return false;
		} else {
			emailInputText = trimSpaces(emailInputText);

			emailInput.setText(emailInputText);

			if (!matchesPattern(
					"[a-z0-9!#$%&\'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&\'*+/=?^_`{|}~-]+)*@(?:[a-z0-9\n](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?",
					emailInputText.toLowerCase())) {
				emailInput.setError(getResources().getString(
						R.string.error_account_mail_format));
				return false;
			}
		}

		return true;
	}

	/**
	 * Compiles the pattern on every call and needs matches() to cover the whole input, not just a
	 * substring; a null pattern or input gives false.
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
	 * Strips only the space character from both ends, so tabs and other whitespace stay. For "  ab
	 * " the first loop stops at index 2 and the second at index 3, which becomes the exclusive end
	 * 4, so substring(2, 4) gives "ab". A string of only spaces keeps both defaults and comes back
	 * unchanged, null gives an empty string, and any exception returns the input as it was.
	 */
	private String trimSpaces(String str) {
		String trimStr = "";
		try {
			if (str != null) {
				int stIndex = 0;
				int edIndex = str.length() - 1;
				for (int i = 0; i < str.length(); i++) {
					if (str.charAt(i) != ' ') {
						stIndex = i;
						break;
					}
				}

				for (int i = str.length() - 1; i >= 0; i--) {
					if (str.charAt(i) != ' ') {
						edIndex = i;
						break;
					}
				}
				edIndex = edIndex + 1;
				trimStr = str.substring(stIndex, edIndex);
			} else {
				return trimStr;
			}
		} catch (Exception e) {
			e.printStackTrace();

			AppLog.logStageB(tag, "filterSpaceChar", e.getMessage());

			return str;
		}

		return trimStr;
	}

	/**
	 * Shows or hides the dialog only when the requested state differs from the current one, so
	 * repeated calls do nothing and a null dialog is skipped.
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

	/**
	 * The screen has no password field, so the password comes from the locally stored user data
	 * and is sent with the field text under request id 1057, which onApiResult checks for. If
	 * anything throws, for example when no user data is stored, the error is printed and progress
	 * is never shown.
	 */
	private void sendEmailChange() {
		try {
			UserAccount userData = DeviceUtils.getUserData(getActivity(),
					getDataManager());
			requestTask = openApiController.changeUserEmail(emailInput
					.getText().toString(), userData.getPassword(),
					1057);
			setProgressVisible(true);
		} catch (Exception ex) {
			ex.printStackTrace();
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
		config.title = getString(R.string.account_change_email_title);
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
		// Either layout is used; onCreateView looks up tv_email and et_newmail in whichever one is
		// inflated.
		if (LiteUtils.isLandscape(getActivity())) {
			return R.layout.fgmt_account_change_email_land;
		} else {
			return R.layout.fgmt_account_change_email;
		}

	}

	@Override
	protected void onOkClick() {
		// The confirm dialog, not this button, sends the request, so the user must accept the
		// logout warning first.
		if (validateInput()) {
			confirmDialog.show();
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
			Bundle savedState) {
		// A failed cast of the profile is only printed and leaves profileData null, in which case
		// the current address label stays unset.
		View viewRoot = super.onCreateView(inflater, container, savedState);

		try {
			profileData = (UserAccount) getData("id_myprofile_data");
		} catch (Exception e) {
			e.printStackTrace();
		}

		openApiController = (OpenApiHelper) getData("id_openapi_ctrl");

		HostActivity activity = (HostActivity) getActivity();

		// The progress dialog is created once here and afterwards only toggled through
		// setProgressVisible.
		progressDialog = activity.showProgress("", 30000, null);
		if (viewRoot != null) {
			emailView = (TextView) viewRoot.findViewById(R.id.tv_email);
			emailInput = (EditText) viewRoot.findViewById(R.id.et_newmail);
			try {
				emailView.setText(profileData.getEmail());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (openApiController != null) {
			// Paired with unregisterCallback in onPause.
			openApiController.registerCallback(this);
		}

		String fcmToken = PushTokenManager.getInstance().getToken();

		sessionCallback = new EmailSessionCallback();

		// The push token is read once here, so the MpnUpdateTask keeps the token that was current
		// when the view was created.
		sessionHelper = new MpnUpdateTask(getActivity(), fcmToken,
				openApiController, sessionCallback);

		// Sets this shared flag to true while the screen is open; onApiResult sets it back to
		// false after a successful change.
		setData(MultiviewListenerHolder.getLayoutResId, true);

		String title = getString(R.string.list_item_logout);
		String ok = getString(R.string.dialog_yes_alert);
		String cancel = getString(R.string.menu_cancel);
		// The dialog reuses the logout title and texts because a successful change ends the
		// session and leads to the login screen.
		String message = getString(R.string.account_logout_alert_title1)
				+ "\n\n" + getString(R.string.account_logout_alert_title2);

		// custom dialog
		confirmDialog = activity.showConfirmDialog(title, ok, cancel, message,
				new CustomDialog.DialogActionListener() {

					@Override
					public void onViewClick(View v) {
						confirmDialog.dismiss();

						// Only the button tagged TAG_ID_1700 sends the change; TAG_ID_1701 or any
						// other tag just closes the dialog.
						if ((int) v.getTag() == CustomDialog.TAG_ID_1701) {

						} else if ((int) v.getTag() == CustomDialog.TAG_ID_1700) {

							sendEmailChange();

						}
					}

					@Override
					public void onCheckedChange(
							CompoundButton compoundbutton, boolean flag) {

					}

					@Override
					public void onItemClick2(AdapterView<?> parent,
											 View rowView, int position, long id) {

					}
				}, false);

		return viewRoot;

	}

	@Override
	public void onDestroyView() {
		// start is called on every view teardown; canStart is the step that follows a 200 reply in
		// onApiResult.
		sessionHelper.start();

		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Stops receiving API results and hides any progress while the screen is paused.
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

		// Retries, once the fragment is resumed, the removal that navigateToLogin could not carry
		// out.
		if (pendingLoginPage) {

			pendingLoginPage = false;

			removeFragment(new DevTabFragment());

		}
	}

	@Override
	public void onApiResult(int requestId, Object result) {
		// A null result is ignored. Statuses 533 and 431 are handled for any request and show the
		// maintenance or shutdown status page; other replies count only if their task is the one
		// from sendEmailChange and their id is 1057.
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

					if (requestId == 1057) {

						if (response.getStatusCode() == 200) {
							
							// On status 200 the shared flag is cleared, notification_show is
							// turned off, stored user and device state are reset and canStart is
							// called; progress stays visible until EmailSessionCallback hides it.
							setData(MultiviewListenerHolder.getLayoutResId, false);
							
							SharedPreferences session = getActivity()
									.getSharedPreferences(
											"mydlink_fcm",
											Activity.MODE_PRIVATE);
							if (session != null) {
								session.edit()
										.putBoolean("notification_show",
												false).commit();
							}

							getDataManager();
							DataManager.resetUserState(getActivity(), "");

							getDataManager();
							DataManager.resetDeviceState(getActivity(), "");

							sessionHelper.canStart();

						} else {

							// Any other status hides progress and shows a short toast with the
							// code appended, so a 400 reply gives the request error text followed
							// by (400).
							setProgressVisible(false);

							try {

								String errCode = String.valueOf(response
										.getStatusCode());

								String errMsg = getString(R.string.dialog_error_request_msg)
										+ "(" + errCode + ")";

								Toast.makeText(getActivity(), errMsg,
										Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}
				}
			}
		}
	}

	class EmailSessionCallback implements MpnUpdateTask.Callback {

		@Override
		public void onResult(int code) {

			// Success and the failure or error outcomes all clear session data, route to login and
			// hide progress; failure and error also unregister push first. Any other code is
			// ignored and leaves progress showing.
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
	 * Turns off the stored notification flags in preferences and in SessionManager, drops the
	 * cached device list and device info, and saves a new UserAccount whose only field set here is
	 * the email copied from profileData, so profileData must not be null by this point.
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

		DeviceUtils
				.saveUserData(getActivity(), getDataManager(), data);
	}

	void navigateToLogin() {

		// Blanks the session token on the shared helper's account, then leaves the screen:
		// landscape opens the landscape login page with slide animations, portrait removes the
		// device tab page.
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

				// If removal throws, the flag defers it to the next onResume.
				pendingLoginPage = true;

				AppLog.logStageB(tag, "toLoginPage", "replacePage exception:"
						+ e.getMessage());

			}
		}
	}
}
