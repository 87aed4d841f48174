/*
 * Builds and shows the app's modal dialogs and one popup window from a singleton that tracks at
 * most one dialog in verifyDialog. Each show method first dismisses the tracked dialog. It then
 * creates a new one from a layout with title, message and button views, wires the buttons, and
 * shows it only if the owning activity is not finishing. showMsgDialog and showReconnectMsgDialog
 * first compare against the tracked dialog's text and return early on a match. The restart choice
 * of the verify dialog signs the user out. The popup is gated by a per-account flag in the "dlink"
 * preferences, so it stops appearing once its button has been pressed.
 */
package com.drarano.mydlink.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.FullscreenActivity;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.NvrController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.CameraSettings;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.LoggingUtil;

public class DialogUtil {

	public String devicetype ;
	public int position;
	
	/**
	 * The one dialog tracked by the show methods; each of them replaces it, while createMsgDialog
	 * and showHelpViewDialog build dialogs that are never stored here.
	 */
	private Dialog verifyDialog;
	
	/**
	 * Created lazily by getInstance, so every caller shares the same verifyDialog and window.
	 */
	private static DialogUtil instance = null;
	
	/**
	 * Created on the first popMyAppwindow call with that call's content view and size, then reused
	 * by later calls.
	 */
	private PopupWindow window;
	
	private final int TYPE_DEFAULT = 0;
	
	public static DialogUtil getInstance() {
		if (instance == null) {
			instance = new DialogUtil();
		}
		return instance;
	}

	/**
	 * Returns the dialog without showing or tracking it, so the caller must show it and dismiss
	 * it, typically from positiveListener; a null title falls back to the warning string.
	 */
	public Dialog createMsgDialog(Context context, String title,
			String btn_content, String msg, View.OnClickListener positiveListener) {

		Dialog dialog = new Dialog(context, R.style.popupDialog);

		dialog.setContentView(R.layout.newversion_dialog);
		dialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) dialog.getWindow().findViewById(
				R.id.txtTitle);
		if (title == null) {
			txtTitle.setText(R.string.warning);
		} else {
			txtTitle.setText(title);
		}

		TextView txtMessage = (TextView) dialog.getWindow().findViewById(
				R.id.txtMessage);
		txtMessage.setText(msg);

		Button btnOk = (Button) dialog.getWindow().findViewById(R.id.btnOk);
		btnOk.setText(btn_content);
		btnOk.setOnClickListener(positiveListener);
		
		return dialog;
	}
	
	/**
	 * Reports only on the tracked dialog, so it is false before any show method has run and after
	 * the tracked dialog is dismissed.
	 */
	public boolean isDialogShowing() {
		if(verifyDialog != null)
			return verifyDialog.isShowing();
		else
			return false;
	}
	
	/**
	 * Settings opens the system airplane-mode screen, and the second button, labelled ok, only
	 * closes the dialog.
	 */
	public void showAirModeDialog(final Context context) {
		
		dismissDialog();
		
		this.verifyDialog = new Dialog(context, R.style.popupDialog);
		verifyDialog.setContentView(R.layout.routerdashboard_dialog);
		verifyDialog.setCanceledOnTouchOutside(false);

		TextView txtTitle = (TextView) verifyDialog.getWindow().findViewById(
				R.id.txtTitle);
		txtTitle.setText(R.string.warning);

		TextView txtMessage = (TextView) verifyDialog.getWindow().findViewById(
				R.id.txtMessage);
		txtMessage.setText(R.string.airplane_errmsg);

		Button btnSetting = (Button) verifyDialog.getWindow().findViewById(
				R.id.btnOk);
		btnSetting.setText(R.string.Settings);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				// The dialog is dismissed only after startActivity returns; if the launch throws,
				// the exception is printed and the dialog stays open.
				try{
					context.startActivity(intent);
					verifyDialog.dismiss();
				} catch (Exception e) {
    				e.printStackTrace();
    			}
			}
		});

		Button btnCancel = (Button) verifyDialog.getWindow().findViewById(
				R.id.btnCancel);
		btnCancel.setText(R.string.ok);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyDialog.dismiss();
			}
		});
		
		// The cast requires context to be an Activity; showing a dialog for a finishing activity
		// can fail with a window token error, so the show is skipped then.
		if (!isDialogShowing() && !((Activity) context).isFinishing())
			verifyDialog.show();
	}
	
	/**
	 * Uses the same two-button layout as the airplane dialog: OK opens the airplane-mode settings
	 * screen and No just closes the dialog.
	 */
	public void showNoInternetDialog(final Context context) {
		
		dismissDialog();
		
		this.verifyDialog = new Dialog(context, R.style.popupDialog);
		verifyDialog.setContentView(R.layout.routerdashboard_dialog);
		verifyDialog.setCanceledOnTouchOutside(false);

		TextView txtTitle = (TextView) verifyDialog.getWindow().findViewById(
				R.id.txtTitle);
		txtTitle.setText(R.string.noInternetTitle);

		TextView txtMessage = (TextView) verifyDialog.getWindow().findViewById(
				R.id.txtMessage);
		txtMessage.setText(R.string.no_internet_errmsg);

		Button btnSetting = (Button) verifyDialog.getWindow().findViewById(
				R.id.btnOk);
		btnSetting.setText(R.string.ok);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				try{
					context.startActivity(intent);
					verifyDialog.dismiss();
				} catch (Exception e) {
    				e.printStackTrace();
    			}
			}
		});

		Button btnCancel = (Button) verifyDialog.getWindow().findViewById(
				R.id.btnCancel);
		btnCancel.setText(R.string.No);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyDialog.dismiss();
			}
		});
		
		if (!isDialogShowing() && !((Activity) context).isFinishing())
			verifyDialog.show();
	}

	/**
	 * Treats a dialog without an owner activity as finishing, so callers would skip showing it.
	 */
	private boolean isOwerActivityFinishing(Dialog dialog) {
		boolean finishing = true;
		Activity activity = dialog.getOwnerActivity();
		if (activity != null) {
			finishing = activity.isFinishing();
		}
		return finishing;
	}

	/**
	 * A null context gives true; a non-Activity context throws ClassCastException at the cast.
	 */
	private boolean isActivityFinishing(Context ctx) {
		boolean finishing = true;
		Activity activity = (Activity) ctx;
		if (activity != null) {
			finishing = activity.isFinishing();
		}
		return finishing;
	}
	
	/**
	 * Keeps the reference after dismissing, so isDialogShowing then returns false, but the
	 * duplicate checks still read the old dialog's views.
	 */
	public void dismissDialog() {
		if (this.verifyDialog != null) {
			this.verifyDialog.dismiss();
		}
	}

	/**
	 * Restart dismisses the dialog and signs out; Cancel dismisses it and clears the router
	 * settings-changed flag.
	 */
	public void showVerifyDialog(final Context context) {

		dismissDialog();

		this.verifyDialog = new Dialog(context, R.style.popupDialog);
		verifyDialog.setContentView(R.layout.routerdashboard_dialog);
		verifyDialog.setCanceledOnTouchOutside(false);

		TextView txtTitle = (TextView) verifyDialog.getWindow().findViewById(
				R.id.txtTitle);
		txtTitle.setText(R.string.connection_failed_title);

		TextView txtMessage = (TextView) verifyDialog.getWindow().findViewById(
				R.id.txtMessage);
		txtMessage.setText(R.string.connection_failed);

		Button btnOk = (Button) verifyDialog.getWindow().findViewById(
				R.id.btnOk);
		btnOk.setText(context.getResources().getString(R.string.restart));
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyDialog.dismiss();
				
				signOut(context);
				
			}
		});

		Button btnCancel = (Button) verifyDialog.getWindow().findViewById(
				R.id.btnCancel);
		btnCancel.setText(context.getResources().getString(R.string.cancel));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyDialog.dismiss();
				RouterSettings.Instance().clearSettingsChanged();
			}
		});

		if (!isDialogShowing() && !((Activity) context).isFinishing())
			verifyDialog.show();
	}

	/**
	 * Clears the in-memory user fields first, then the saved login, so neither copy can restore
	 * the session. It then leaves the main screen: the tablet activity finishes, and the phone
	 * activity is asked for the login page. The context must be the matching main activity for the
	 * cast to succeed.
	 */
	private void signOut(Context context) {
		Users user = Users.getCurrentUser();
		user.setPid(0L);
		user.setAccount(null);
		user.setPassword(null);
		user.setRedirectAddr(null);
		user.setOnErrorListener(null);

		SharedPreferences preferences = context.getSharedPreferences("dlink",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("password", DlinkUtils.encString(""));
		editor.putString("account", "");
		editor.putBoolean("isRemembered", false);
		// commit writes synchronously, so the cleared login is on disk before logOut and the
		// screen change run.
		editor.commit();

		user.logOut();
		if (DeviceInfo.isTablet(context)) {
			((MainActivityForPad) context).finish();
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("loginPage", true);
			((MainActivityForPhone) context).onRespond(bundle);
		}
	}

	public void showMsgDialog(final Context context, String msg, String title,
			AdvancedDevice camera, String errString, boolean isRefresh) {

		
		// Duplicate check against the tracked dialog, whether or not it is showing; on a match the
		// existing dialog is left as is and no log is sent.
		if (verifyDialog !=null) {
			TextView preTitle = (TextView) verifyDialog.getWindow().findViewById(R.id.txtMessage);
			TextView premsg = (TextView) verifyDialog.getWindow().findViewById(
					R.id.txtMessage);
			if(!TextUtils.isEmpty(preTitle.getText())&&
					!TextUtils.isEmpty(premsg.getText())){
				if(preTitle.getText().equals(title)&&
						premsg.getText().equals(msg)){
					return;
				}
			}
		}
		
		
		dismissDialog();

		this.verifyDialog = new Dialog(context, R.style.popupDialog);

		verifyDialog.setContentView(R.layout.newversion_dialog);
		verifyDialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) verifyDialog.getWindow().findViewById(
				R.id.txtTitle);
		if (title == null) {
			txtTitle.setText(R.string.warning);
		} else {
			txtTitle.setText(title);
		}

		TextView txtMessage = (TextView) verifyDialog.getWindow().findViewById(
				R.id.txtMessage);
		txtMessage.setText(msg);

		Button btnOk = (Button) verifyDialog.getWindow().findViewById(
				R.id.btnOk);
		btnOk.setText(context.getResources().getString(R.string.ok));
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyDialog.dismiss();
			}
		});

		// Sent each time the duplicate check passes, before the show decision, so a dialog skipped
		// because the activity is finishing is still logged.
		LoggingUtil.sendLogging(camera, errString, context);

		if (!isActivityFinishing(context) && !verifyDialog.isShowing()) {
			verifyDialog.show();

		}
	}
	
	/**
	 * Stops the camera's playback before the duplicate check, so even a repeated call that returns
	 * early has stopped the stream and cleared its last error code.
	 */
	public void showReconnectMsgDialog(final Context context, String msg, String title,
			final AdvancedDevice camera, String errString) {
		
		if (camera != null) {
			CameraController cameraController = CameraControllerProvider
					.getInstance().getCameraControllerByMac(camera.getMac());
			if (cameraController != null) {
				cameraController.setPlayerLastErrCode(null);
				cameraController.stop(true);
			}
		}
			
		
		
		if (verifyDialog != null) {
			TextView preTitle = (TextView) verifyDialog.getWindow().findViewById(R.id.txtMessage);
			TextView premsg = (TextView) verifyDialog.getWindow().findViewById(
					R.id.txtMessage);
			if(!TextUtils.isEmpty(preTitle.getText())&&
					!TextUtils.isEmpty(premsg.getText())){
				if(preTitle.getText().equals(title)&&
					premsg.getText().equals(msg)){
					return;
				}
			}
		}
		Loger.d("showReconnectMsgDialog");
		dismissDialog();

		this.verifyDialog = new Dialog(context, R.style.popupDialog);

		verifyDialog.setContentView(R.layout.routerdashboard_dialog); 
		verifyDialog.setCanceledOnTouchOutside(false);
		TextView txtTitle = (TextView) verifyDialog.getWindow().findViewById(
				R.id.txtTitle);
		
		if (title == null) {
			txtTitle.setText(R.string.warning);
		} else {
			txtTitle.setText(title);
		}

		TextView txtMessage = (TextView) verifyDialog.getWindow().findViewById(R.id.txtMessage);
		txtMessage.setText(msg);
	 
		Button btnOk = (Button) verifyDialog.getWindow().findViewById(R.id.btnOk);
		 
		
		btnOk.setText(context.getResources().getString(R.string.reconnect));
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyDialog.dismiss();
				AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
				// Reconnect restarts by the current device's type rather than by the camera
				// argument. A camera restarts the controller for the passed camera's MAC, so
				// camera must be non-null on this path. An NVR restarts its current camera
				// controller.
				switch (device.getDeviceType()) {
				case CAMERA_DEVICE:
					final CameraController cameraController = CameraControllerProvider
							 .getInstance().getCameraControllerByMac(camera.getMac());
					 
					if (cameraController != null) {
						cameraController.start();
					}
					break;
				case NVR_DEVICE:
					CameraController cameraController2 = NvrController
							.getInstance().getCurrentCameraController();
					if (cameraController2 != null) {
						cameraController2.start();
					}
					break;
				case ROUTER_DEVICE:
					// For a router the current device is read again, and nothing is restarted.
					DeviceProvider.getInstance().getCurrentDevice();
					break;
				default:
					break;
				}
				
			}
		});
		Button btnCancel = (Button) verifyDialog.getWindow().findViewById(R.id.btnCancel); 
		btnCancel.setText(context.getResources().getString(R.string.cancel));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				verifyDialog.dismiss();			
				RouterSettings.Instance().clearSettingsChanged();
				// Matches the activity by its toString text, which by default starts with the
				// class name, and finishes the full-screen player while setting the camera
				// settings cancel flag.
				if (context.toString().contains(
						"FullscreenActivity")) {
					((FullscreenActivity) context).finish();
					CameraSettings.Instance().setCancelFlag(true);
				} else if (context.toString().contains(
						"DeviceListActivity")) {
				}
			}
		}); 
		
		verifyDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				AdvancedDevice device = DeviceProvider.getInstance().getCurrentDevice();
				switch (device.getDeviceType()) {
				case CAMERA_DEVICE:
					break;
				case NVR_DEVICE:
					break;
				case ROUTER_DEVICE:
					break;
				default:
					break;
				}
				
			}
			
		});


		// Logged after the dialog is built but before the show check, so the log is sent even if
		// the dialog is never shown.
		LoggingUtil.sendLogging(camera, errString, context);

		if (!isDialogShowing() && !((Activity) context).isFinishing())
			verifyDialog.show();
	}

	
	
	/**
	 * Shown immediately and dismissed by a touch outside; the dialog is returned, not tracked, so
	 * dismissDialog does not close it.
	 */
	public Dialog showHelpViewDialog(final Context context) {
		Dialog dialog = new Dialog(context, R.style.popupDialog);
		
		dialog.setContentView(R.layout.relayhintdialog);

		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
			}
		});	
		dialog.show();
		return dialog;
	}
	
	
	/**
	 * The flag key joins a fixed prefix with the saved account, so each account has its own flag;
	 * its default of false keeps the popup appearing until the button stores true.
	 */
	public void checkPopState(View v, final Context context){
		SharedPreferences preferences = context.getSharedPreferences("dlink",
				Context.MODE_PRIVATE);
		String lastAccount = preferences.getString("account", "");
		if(lastAccount != null){
			boolean isFirstTimePopup = preferences.getBoolean("firstTime_myapp_popup_"+lastAccount, false);
			if(!isFirstTimePopup){
				popMyAppwindow(v, context);
			}
		}
		
	}

	/**
	 * Sizes the popup from the pop_x and pop_y dimensions and anchors it below parent with no
	 * offset. Its button stores the account's flag and dismisses the window.
	 */
	private void popMyAppwindow(View parent, final Context context) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.myapp_popup, null);
		Button popButton = (Button) v.findViewById(R.id.popbtn);
		if (window == null)
		{
			final int width = (int) context.getResources().getDimension(
					R.dimen.pop_x);
			final int height = (int) context.getResources().getDimension(
					R.dimen.pop_y);
			window = new PopupWindow(v, width, height);
		}
		
		final SharedPreferences preferences = context.getSharedPreferences("dlink",
				Context.MODE_PRIVATE);
		final String lastAccount = preferences.getString("account", "");
		
		window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.pub_pop_bg4));               
		window.setOutsideTouchable(false);
		popButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(window != null){
					if(lastAccount != null){
						// The account is captured when the popup is shown, so the flag goes to
						// that account even if the saved account changes before the press.
						preferences.edit().putBoolean("firstTime_myapp_popup_" + lastAccount, true).commit();
					}
					
					window.dismiss();
				}
			}
		});

		window.update();
		window.showAsDropDown(parent, 0, 0);
	}
	
	/**
	 * Same effect as dismissDialog(), dismissing only the tracked dialog.
	 */
	public void dismissDialog(Context context) {
		if (this.verifyDialog != null) {
			this.verifyDialog.dismiss();
		}
	}
	
	/**
	 * Dismisses but keeps the window, so the next popMyAppwindow call reuses it.
	 */
	public void dismissWindow(Context context) {
		if (this.window != null) {
			this.window.dismiss();
		}
	}
	
}
