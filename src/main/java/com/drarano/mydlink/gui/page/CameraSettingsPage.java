/*
 * Builds a camera settings screen for the device DeviceProvider marks as current. It shows only
 * the rows that the device's feature flags allow, and lets the user toggle sound detection, motion
 * detection, extender mode, full duplex, PTZ move mode, baby-cam status and password confirmation,
 * rename the device and replace its thumbnail. Each constructor runs initView, initController,
 * initListeners and initConnection in that order, since the controller is found through the device
 * read in initView and the listeners bind views cached there. initConnection opens or reuses the
 * controller's tunnel on a worker thread and reports through settingHandler, which on success
 * calls checkComponent to read each supported switch. Every controller reply is posted with an
 * AppEnum in msg.obj and a status in msg.what, and settingHandler turns it into checkbox and row
 * changes.
 */
package com.drarano.mydlink.gui.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.ThreeButtonDialog;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceImg;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.RememberPsdUtil;
import com.drarano.mydlinkbase.controller.BitmapController;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.controller.ExtenderModeController;
import com.drarano.mydlinkbase.controller.MotionDetectionController;
import com.drarano.mydlinkbase.controller.RenameController;
import com.drarano.mydlinkbase.controller.SoundDetectionController;
import com.drarano.mydlinkbase.controller.TempDetectionController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.util.BabyCamStatusUtil;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.PtzUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class CameraSettingsPage extends PageView {
	private static final String TAG = "CameraSettingsPage";
	/**
	 * Controller looked up by the device MAC in initController; every remote get or set, the
	 * snapshot request and the tunnel worker go through it.
	 */
	private CameraController mController = null;
	/**
	 * Connection-failure dialog, built once in showConnectFailDialog and reused on later failures;
	 * initConnection dismisses it before a retry.
	 */
	private Dialog connDialog;
	/**
	 * Single loading dialog shared by the settings load, each save and the snapshot request; it is
	 * created lazily on first show.
	 */
	private Dialog connPd;
	private final Context context;
	/**
	 * Current device read from DeviceProvider in initView; the other methods read its feature
	 * flags, MAC, name and mydlinkno from it.
	 */
	private AdvancedDevice device;
	private TextView mTitleBar;
	private CheckBox soundDetection;
	private CheckBox extenderMode;
	private RelativeLayout confirmPasswordLayout;
	private CheckBox confirm_password;
	private TextView confirmPasswordHint;
	private CheckBox motionDetection;
	private CheckBox fullDuplex;
	private TextView apSSID;
	private RelativeLayout renameLayout;
	private RelativeLayout moreSettingLayout;
	private RelativeLayout fullDuplexLayout;
	private RelativeLayout tempDetectionLayout;
	private RelativeLayout motionDetectionLayout;
	private RelativeLayout soundDetectionLayout;
	private TextView motionDetectionText;
	private TextView soundDetectionText;
	private TextView tempDetectionText;
	private TextView moreSettingText;
	private TextView fullDuplexText;
	private LinearLayout ptz_setting_layout;
	private TextView fullDuplexTip;
	private TextView moreSettingTip;
	private TextView extenderModeTitle;
	private TextView deviceNameTxt;
	private ImageView img_icon;
	private View divider3;

	/**
	 * Access point SSID from the latest extender-mode reply, shown in brackets when that reply's
	 * status is 3.
	 */
	private String apSSIDName;

	private Dialog renameDialog;
	/**
	 * Full device name; the label may show it cut to 16 characters, but the rename dialog and the
	 * unchanged-name check use this full value.
	 */
	private String deviceName;

	private RelativeLayout ptz_setting_id;
	private CheckBox ptz_setting_checkbox;

	private RelativeLayout mBabycamStatusLayout;
	private CheckBox mBabyCamStatusDetection;

	/**
	 * Countdown start for the reboot dialog; the timer steps once per second, so the countdown
	 * runs about 15 seconds.
	 */
	private static final int REBOOTIME = 15;// 15S
	/**
	 * Static, so every instance of this page shares it; the timer thread decrements it and
	 * settingHandler reads it for the dialog label.
	 */
	private static int rebootCameraCountdown = 0;
	private Dialog rebootCameraDialog;
	/**
	 * Set only when the user changes extender mode; rebootCamera shows the countdown only while it
	 * is true, and a plain status read in checkComponent clears it.
	 */
	private boolean changeExtender = false;
	/**
	 * True while the thumbnail is the built-in device image rather than a saved snapshot; passed
	 * to ThreeButtonDialog when the image is tapped.
	 */
	private boolean isDefaultImg = false;
	/**
	 * Name typed in the rename dialog, kept in a field because the asynchronous rename reply and
	 * the RENAMESUCCESS branch both read it later.
	 */
	private String renameText = null;
	/**
	 * Used as msg.what for a snapshot result; starts at 0 and is set to 1 inside GetBitmapSuccess,
	 * the value img_handler handles as success.
	 */
	private int GET_IMG_SUCESS = 0;
	/**
	 * Set to 2 before the failure message is sent, the value img_handler handles as a failed
	 * snapshot.
	 */
	private int GET_IMG_FALSE = 0;
	/**
	 * Local copy of the confirm-password flag that RememberPsdUtil stores per MAC; the row click
	 * flips it and saves it back.
	 */
	private boolean confrimPassword=false;
	/**
	 * Receives snapshot results: what 1 carries the new Bitmap, what 2 signals failure, and any
	 * other value is ignored.
	 */
	private Handler img_handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				final Bitmap bitmap = (Bitmap) msg.obj;
				// Shows the snapshot, then replaces the copy stored for this device so later loads
				// through DeviceImg pick up the new image.
				img_icon.setImageDrawable(new BitmapDrawable(bitmap));
				DeviceImg.deleteBitmapfromSD(device);
				DeviceImg.saveMyBitmap(device, bitmap);
				// Closes the loading dialog that was opened when the snapshot was requested.
				dismissConnectingProgressDialog();
				// Only on tablets is the updateList broadcast sent after the thumbnail changes.
				if (DeviceInfo.isTablet(getContext())) {
					Intent intent = new Intent("com.drarano.mydlink.updateList");
					intent.putExtra("", true);
					getContext().sendBroadcast(intent);
				}
				break;

			case 2:
				// One-button failure dialog; its done button only dismisses it.
				final CustomOneDialog oneDialog = new CustomOneDialog(context);
				oneDialog.setMessage(R.string.internetConnectionFailed,
						R.string.connection_failed_title);
				Button button = oneDialog.getmDoneButton();
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						oneDialog.dismiss();
					}
				});
				break;

			default:
				break;
			}

		}
	};

	/**
	 * All four constructors run the same init sequence. The order matters: initController needs
	 * the device from initView, and initListeners needs the views it cached.
	 */
	public CameraSettingsPage(Context context) {
		super(context);

		this.context = context;
		initView();
		initController();
		initListeners();
		initConnection();
	}

	public CameraSettingsPage(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		initView();
		initController();
		initListeners();
		initConnection();

	}

	public CameraSettingsPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		initView();
		initController();
		initListeners();
		initConnection();

	}

	/**
	 * The container argument is not stored; setup is the same as in the one-argument constructor.
	 */
	public CameraSettingsPage(Context context, PageContainer container) {
		super(context);

		this.context = context;
		initView();
		initController();
		initListeners();
		initConnection();

	}

	/**
	 * Inflates the layout and caches its views. When a current device exists, it then sets each
	 * row's visibility and initial checked state; most rows show only when both device.features
	 * and device.jsonFeatures allow them.
	 */
	private void initView() {
		View page = LayoutInflater.from(getContext()).inflate(
				R.layout.page_camera_settings, null);
		// -1 is MATCH_PARENT for both width and height.
		addView(page, new LinearLayout.LayoutParams(-1, -1));
		mTitleBar = (TextView) page.findViewById(R.id.camera_top_title);
		if (DeviceInfo.isTablet(getContext())) {
			mTitleBar.setVisibility(View.GONE);
		} else {
			mTitleBar.setVisibility(View.VISIBLE);
		}
		// The later lookups go through this page rather than through the inflated view; they find
		// the children because addView has already attached them.
		divider3 = (View) findViewById(R.id.camera_more_setting_divider3);
		renameLayout = (RelativeLayout) findViewById(R.id.camera_rename_id);
		soundDetectionLayout = (RelativeLayout) findViewById(R.id.sound_detection_id);
		soundDetectionText = (TextView) findViewById(R.id.sound_detection_txt);
		motionDetectionLayout = (RelativeLayout) findViewById(R.id.motion_detection_id);
		motionDetectionText = (TextView) findViewById(R.id.motion_detection_txt);
		moreSettingLayout = (RelativeLayout) findViewById(R.id.camera_more_setting_id);
		moreSettingText = (TextView) findViewById(R.id.camera_more_setting_txt);
		fullDuplexLayout = (RelativeLayout) findViewById(R.id.camera_more_setting_full_duplex);
		fullDuplexText = (TextView) findViewById(R.id.camera_more_setting_full_duplex_txt);
		soundDetection = (CheckBox) findViewById(R.id.sound_detection);
		motionDetection = (CheckBox) findViewById(R.id.motion_detection);
		extenderMode = (CheckBox) findViewById(R.id.camera_more_setting);
		fullDuplex = (CheckBox) findViewById(R.id.camera_more_setting_full_duplex_checkbox);
		confirmPasswordHint = (TextView) findViewById(R.id.camera_more_setting_confirm_password_hint);
		deviceNameTxt = (TextView) findViewById(R.id.camera_name_id);
		moreSettingTip = (TextView) findViewById(R.id.camera_more_setting_tip);
		fullDuplexTip = (TextView) findViewById(R.id.camera_more_setting_full_duplex_tip);
		apSSID = (TextView) findViewById(R.id.camera_more_setting_apssid);
		extenderModeTitle = (TextView) findViewById(R.id.camera_more_setting_textview);
		tempDetectionLayout = (RelativeLayout) findViewById(R.id.temp_detection_layout);
		tempDetectionText = (TextView) findViewById(R.id.temp_detection_txt);
		ptz_setting_layout = (LinearLayout) findViewById(R.id.ptz_setting_layout);
		ptz_setting_id = (RelativeLayout) findViewById(R.id.ptz_setting_id);
		ptz_setting_checkbox = (CheckBox) findViewById(R.id.ptz_setting_checkbox);

		// With no current device the page leaves at once: tablets ask the responder for the
		// default page, phones stop the page. No device-dependent view is set up in that case.
		device = DeviceProvider.getInstance().getCurrentDevice();
		if (device == null) {
			if (DeviceInfo.isTablet(getContext())) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("defaultPage", true);
				notifyResponder(bundle);
			} else {
				stopPage();
			}
		} else {
			confirmPasswordLayout=(RelativeLayout) findViewById(R.id.camera_more_setting_confirm_password);
			final View view_line=findViewById(R.id.camera_setting_divider_password);
			confirm_password=(CheckBox) findViewById(R.id.camera_more_setting_confirm_password_checkbox);
			// Reads the confirm-password choice stored for this MAC and mirrors it on the
			// checkbox.
			confrimPassword=RememberPsdUtil.IsConfirmPassword(context, device.getMac());
			if(confrimPassword){
				confirm_password.setChecked(true);
			}else{
				confirm_password.setChecked(false);
			}
			// The confirm-password row, its hint and divider are made visible only for local
			// devices; otherwise they keep the visibility set in the layout.
			if(device.isLocalDevice()){
				confirmPasswordLayout.setVisibility(View.VISIBLE);
				confirmPasswordHint.setVisibility(View.VISIBLE);
				view_line.setVisibility(View.VISIBLE);
				extenderModeTitle.setVisibility(View.VISIBLE);
			}
			// Prefers a snapshot saved for this device; when none is found, the built-in thumbnail
			// is used and isDefaultImg records that.
			isDefaultImg = false;
			Bitmap icon = DeviceImg.getBitmapFromSD(device);
			img_icon = (ImageView) findViewById(R.id.mydlink_ipcam_list_item_thumb_settings);

			if (icon != null) {
				BitmapDrawable drawable = new BitmapDrawable(icon);
				img_icon.setImageDrawable(drawable);
			} else {
				isDefaultImg = true;
				img_icon.setImageDrawable(DeviceImg.getDeviceThumbnail(device,
						context));
			}
			if (device.features.motionDetection
					&& device.jsonFeatures.motionDetection) {
				motionDetectionLayout.setVisibility(View.VISIBLE);
			} else {
				motionDetectionLayout.setVisibility(View.GONE);
			}
			if (device.features.soundDetection
					&& device.jsonFeatures.soundDetection) {
				soundDetectionLayout.setVisibility(View.VISIBLE);
			} else {
				soundDetectionLayout.setVisibility(View.GONE);
			}
			if (device.features.tempetatureDetection
					&& device.jsonFeatures.tempetatureDetection) {
				tempDetectionLayout.setVisibility(View.VISIBLE);
			} else {
				tempDetectionLayout.setVisibility(View.GONE);
			}
			// When the device supports none of full duplex, extender mode or PTZ, the whole
			// extra-settings block is hidden. This outer test reads only device.features; the rows
			// inside also require the matching jsonFeatures flags.
			if (!device.features.fullDuplex && !device.features.extendMode
					&& !device.features.ptz) {
				divider3.setVisibility(View.GONE);
				fullDuplexTip.setVisibility(View.GONE);
				fullDuplexLayout.setVisibility(View.GONE);
				moreSettingTip.setVisibility(View.GONE);
				moreSettingLayout.setVisibility(View.GONE);
			} else {
				extenderModeTitle.setVisibility(View.VISIBLE);
				divider3.setVisibility(View.VISIBLE);
				// Full duplex needs both the fullDuplex and speaker flags, each in both flag sets.
				if (device.features.fullDuplex
						&& device.jsonFeatures.fullDuplex
						&& device.jsonFeatures.speaker
						&& device.features.speaker) {
					fullDuplexText.setTextColor(Color.BLACK);
					fullDuplexLayout.setVisibility(View.VISIBLE);
					// The saved full-duplex choice is keyed by the device's mydlinkno in a private
					// preferences file and defaults to false. It is copied onto the device object
					// as well as onto the checkbox.
					SharedPreferences sp = getContext().getSharedPreferences(
							"dlink", Context.MODE_PRIVATE);
					Boolean isChecked = sp.getBoolean(
							String.valueOf(device.getMydlinkno()), false);

					if (isChecked) {
						fullDuplex.setChecked(true);
						fullDuplexTip.setVisibility(View.VISIBLE);
						device.setFullDuplexStatus(true);
					} else {
						fullDuplex.setChecked(false);
						fullDuplexTip.setVisibility(View.GONE);
						device.setFullDuplexStatus(false);
					}
				} else {
					fullDuplexLayout.setVisibility(View.GONE);
				}
				if (device.features.extendMode
						&& device.jsonFeatures.extendMode) {
					moreSettingTip.setVisibility(View.VISIBLE);
					moreSettingLayout.setVisibility(View.VISIBLE);
				} else {
					moreSettingTip.setVisibility(View.GONE);
					moreSettingLayout.setVisibility(View.GONE);
				}

				// The PTZ row depends only on device.features.ptz. Its checkbox shows the move
				// mode from PtzUtil, which is read without any device argument.
				if (device.features.ptz) {
					ptz_setting_layout.setVisibility(View.VISIBLE);
					if (PtzUtil.isCameraMoveMode(getContext())) {
						ptz_setting_checkbox.setChecked(true);
					} else {
						ptz_setting_checkbox.setChecked(false);
					}
				} else {
					ptz_setting_layout.setVisibility(View.GONE);
				}
			}
			deviceName = device.getDeviceName();

			// Names longer than 16 characters show their first 16 characters plus "..."; a
			// 20-character name therefore shows 16 characters followed by three dots.
			if (deviceName.toString().length() > 16) {
				deviceNameTxt.setText(deviceName.substring(0, 16).concat("..."));
			} else {
				deviceNameTxt.setText(deviceName);
			}

			// Runs last because it may re-show the extra-settings title and divider that the block
			// above hid.
			initBabyCamStatus();
		}
	}

	/**
	 * Shows the baby-cam status row only when DlinkUtils.isStatus accepts the device. In that case
	 * it also forces the extra-settings title and divider visible, even if no other extra row is
	 * shown. The checkbox reflects the mode BabyCamStatusUtil saved for this MAC.
	 */
	private void initBabyCamStatus() {
		mBabycamStatusLayout = (RelativeLayout) findViewById(R.id.babycam_status_setting_id);
		mBabyCamStatusDetection = (CheckBox) findViewById(R.id.babycam_status_setting_checkbox);
		if (DlinkUtils.isStatus(device)) {
			extenderModeTitle.setVisibility(View.VISIBLE);
			divider3.setVisibility(View.VISIBLE);
			mBabycamStatusLayout.setVisibility(View.VISIBLE);
			if (BabyCamStatusUtil.getMode(getContext(), device.getMac())) {
				mBabyCamStatusDetection.setChecked(true);
			} else {
				mBabyCamStatusDetection.setChecked(false);
			}
		}
	}

	/**
	 * Wires every click handler. The sound, motion, extender and temperature rows start
	 * unclickable, and settingHandler enables a row only after the device reports that switch's
	 * current state. This way the user never flips a value that has not been read yet.
	 */
	public void initListeners() {
		confirmPasswordLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning confirmation on also clears the stored password for the current DCP
				// device; turning it off clears nothing. Either way, the new flag is saved under
				// this device's MAC.
				confrimPassword=!confrimPassword;
				if(confrimPassword){
					RememberPsdUtil.cleanDevicePassword(context,
							DCPController.getInstance()
							.getCurrentDCPDevice());
					confirm_password.setChecked(true);
				}else{
					confirm_password.setChecked(false);
				}
				RememberPsdUtil.saveIsConfirmPassword(context, device.getMac(),confrimPassword);
			}
		});
		img_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The first button takes a new snapshot, the second restores the built-in image,
				// and the bottom one only closes the dialog.
				final ThreeButtonDialog dialog = new ThreeButtonDialog(context,
						isDefaultImg, R.string.snapshot_img,
						R.string.snapshot_img,
						R.string.camera_extender_mode_Reset, R.string.close);
				dialog.setListener(new ThreeButtonDialog.DialogListener() {

					@Override
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.ThreeButton_text_frist: {
							// The loading dialog opened here is closed in img_handler's case 1.
							showConnectingProgressDialog(null);
							dialog.dismiss();
							device.getMydlinkno();
							mController
									.getBitmap(new BitmapController.OnGetBitmap() {
										@Override
										public void GetBitmapSuccess(
												Bitmap bitmap) {
											// This message carries GET_IMG_SUCESS's current value.
											// On the first snapshot that value is 0, which
											// img_handler ignores, so the image updates from the
											// second message, sent after the field becomes 1. On
											// later snapshots the field is already 1 and both
											// messages are handled.
											img_handler
													.sendMessage(Message
															.obtain(
																	img_handler,
																	GET_IMG_SUCESS,
																	bitmap));
											GET_IMG_SUCESS = 1;
											img_handler
													.sendMessage(Message
															.obtain(
																	img_handler,
																	GET_IMG_SUCESS,
																	bitmap));
											isDefaultImg = false;
										}

										@Override
										public void GetBitmapFail() {
											// Failure code 2 routes the message to img_handler's
											// failure dialog.
											GET_IMG_FALSE = 2;
											img_handler
													.sendMessage(Message
															.obtain(
																	img_handler,
																	GET_IMG_FALSE,
																	null));
										}
									});
							break;
						}
						case R.id.ThreeButton_text_second: {
							// Deletes the saved snapshot before showing the built-in thumbnail, so
							// later loads of this device also fall back to the default image.
							isDefaultImg = true;
							DeviceImg.deleteBitmapfromSD(device);
							img_icon.setImageDrawable(DeviceImg
									.getDeviceThumbnail(device, context));
							dialog.dismiss();
							if (DeviceInfo.isTablet(getContext())) {
								Intent intent = new Intent(
										"com.drarano.mydlink.updateList");
								intent.putExtra("", true);
								getContext().sendBroadcast(intent);
							}
							break;
						}
						case R.id.ThreeButton_downTitle: {
							dialog.dismiss();
							break;
						}
						default:
							break;
						}
					}
				});
				dialog.show();
			}
		});

		renameLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		soundDetectionLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSoundDetection();
			}
		});
		// The row stays unclickable until settingHandler receives the sound state. The checkbox
		// itself is never clickable, so taps on it reach the row's listener instead of toggling it
		// directly.
		soundDetectionLayout.setClickable(false);
		soundDetection.setClickable(false);

		moreSettingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeExtenderMode();
			}
		});
		moreSettingLayout.setClickable(false);
		extenderMode.setClickable(false);

		motionDetectionLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMotionDetection();
			}
		});
		motionDetectionLayout.setClickable(false);
		motionDetection.setClickable(false);
		// The temperature row has no click listener; settingHandler only changes its clickable
		// state and text colour.
		tempDetectionLayout.setClickable(false);

		fullDuplexLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the checkbox and saves the new value under the device's mydlinkno, the
				// same key initView reads; commit writes it synchronously.
				fullDuplex.setChecked(!fullDuplex.isChecked());
				// setChecked above has already fired the change listener below, which makes this
				// same device update and tip change.
				device.setFullDuplexStatus(fullDuplex.isChecked());

				SharedPreferences sp = getContext().getSharedPreferences(
						"dlink", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(String.valueOf(device.getMydlinkno()),
						fullDuplex.isChecked());
				editor.commit();

				if (fullDuplex.isChecked()) {
					fullDuplexTip.setVisibility(View.VISIBLE);
				} else {
					fullDuplexTip.setVisibility(View.GONE);
				}
			}
		});

		// Keeps the device's full-duplex status and the tip in step with every checked change. It
		// writes no preferences, so only the row click persists a change.
		fullDuplex
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						device.setFullDuplexStatus(fullDuplex.isChecked());
						if (fullDuplex.isChecked()) {
							fullDuplexTip.setVisibility(View.VISIBLE);
						} else {
							fullDuplexTip.setVisibility(View.GONE);
						}
					}
				});

		mBabycamStatusLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeBabyCamStatusDetection();
			}
		});

		// Toggles the PTZ move mode through PtzUtil; no controller request is made.
		ptz_setting_id.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				ptz_setting_checkbox
						.setChecked(!ptz_setting_checkbox.isChecked());
				if (ptz_setting_checkbox.isChecked()) {
					PtzUtil.changePtzMoveMode(getContext(), true);
				} else {
					PtzUtil.changePtzMoveMode(getContext(), false);
				}
			}
		});

	}

	/**
	 * Purely local: flips the checkbox and saves the opposite of its old state under this device's
	 * MAC.
	 */
	private void changeBabyCamStatusDetection() {
		Boolean flag = mBabyCamStatusDetection.isChecked();
		mBabyCamStatusDetection.setChecked(!flag);
		BabyCamStatusUtil.saveMode(getContext(), device.getMac(), !flag);
	}

	/**
	 * Requests the opposite of the state currently shown. The checkbox is updated only when
	 * settingHandler gets the reply under SOUNDMODE: result 0 unchecks it, 1 checks it, and other
	 * results leave it as it was.
	 */
	private void changeSoundDetection() {
		showConnectingProgressDialog(R.string.save);
		mController.setSoundDetectionSwitch(!soundDetection.isChecked(),
				new SoundDetectionController.OnSoundDetectionSwitchListener() {
					@Override
					public void onSoundDetection(int result) {
						Loger.d(TAG, "The soundDetection result is " + result);
						settingHandler.sendMessage(settingHandler.obtainMessage(
								result, AppEnum.SOUNDMODE));
						dismissConnectingProgressDialog();
					}
				});
	}

	/**
	 * Requests the opposite extender state. changeExtender is set before the reply is posted, so
	 * the EXTENDERMODE branch's call to rebootCamera shows the countdown.
	 */
	private void changeExtenderMode() {
		showConnectingProgressDialog(R.string.save);
		mController.setExtenderMode(!extenderMode.isChecked(),
				new ExtenderModeController.OnNewExtenderModeListener() {
					@Override
					public void onExtenderMode(int status, String apssid) {
						changeExtender = true;
						apSSIDName = apssid;
						settingHandler.sendMessage(settingHandler.obtainMessage(
								status, AppEnum.EXTENDERMODE));
						dismissConnectingProgressDialog();
					}
				});
	}

	/**
	 * Same flow as sound detection: the reply's result, 0 or 1, reaches settingHandler under
	 * MOTIONMODE and sets the checkbox there.
	 */
	private void changeMotionDetection() {
		showConnectingProgressDialog(R.string.save);
		mController.setMotionDetection(!motionDetection.isChecked(),
				new MotionDetectionController.OnMotionDetectionSwitchListener() {
					@Override
					public void onMotionDetection(int result) {
						Loger.d(TAG, "The setMotionDetection result is " + result);
						settingHandler.sendMessage(settingHandler.obtainMessage(
								result, AppEnum.MOTIONMODE));
						dismissConnectingProgressDialog();
					}
				});
	}

	/**
	 * A new dialog is built on each call unless one is already showing, so repeated taps do not
	 * stack dialogs.
	 */
	private void showRenameDialog() {
		if (renameDialog == null || !renameDialog.isShowing()) {
			renameDialog = new Dialog(getContext(), R.style.popupDialog);
			renameDialog.setContentView(R.layout.rename_dialog);
			renameDialog.setCanceledOnTouchOutside(false);
			final Button renameOkBtn = (Button) renameDialog.getWindow()
					.findViewById(R.id.btnOk);
			Button renameCancelBtn = (Button) renameDialog.getWindow()
					.findViewById(R.id.btnCancel);
			final EditText inputText = (EditText) renameDialog.getWindow()
					.findViewById(R.id.input);
			// The pattern removes runs of lowercase letters, then uppercase letters, then digits,
			// then hyphens, repeatedly; anything left over means the name has other characters.
			// For example, "Cam-01" strips to nothing, while "Cam 01" leaves the space. In that
			// second case OK starts disabled.
			if (deviceName != null
					&& deviceName.replaceAll("[a-z]*[A-Z]*\\d*-*", "").length() != 0) {
				renameOkBtn.setEnabled(false);
				renameOkBtn
						.setBackgroundResource(R.drawable.bottom_two_button_disable_selector);
			}
			inputText.setText(deviceName);
			inputText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								inputText.setTextColor(Color.BLACK);
								CharSequence text = inputText.getText();
								if (text instanceof Spannable) {
									Spannable spanText = (Spannable) text;
									Selection.setSelection(spanText,
											text.length());
								}
							}
						}
					});
			// After each edit, OK is enabled only when temp is non-empty and strips to nothing
			// under the same pattern; otherwise OK is disabled and drawn with the disabled
			// background.
			inputText.addTextChangedListener(new TextWatcher() {
				private CharSequence temp;

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					temp = s;
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (temp.length() != 0 && temp
							.toString()
							.replaceAll("[a-z]*[A-Z]*\\d*-*", "").length() == 0) {
						renameOkBtn.setEnabled(true);
						renameOkBtn
								.setBackgroundResource(R.drawable.bottom_two_button_selector);
					} else {
						renameOkBtn.setEnabled(false);
						renameOkBtn
								.setBackgroundResource(R.drawable.bottom_two_button_disable_selector);
					}
				}
			});
			renameOkBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the keyboard and closes the dialog first. A name equal to the device's
					// current name sends no request.
					renameText = inputText.getText().toString();
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
					renameDialog.dismiss();
					if (!device.getDeviceName().equals(renameText)) {
						showConnectingProgressDialog(R.string.save);
						mController
								.setRename(
										renameText,
										new RenameController.OnRenameListener() {
											@Override
											public void onRename(String ret) {
												// Any non-null reply counts as success. The new name
												// goes to the device and to the DCP entry whose MAC,
												// with colons removed and upper-cased, equals the
												// device MAC; for example, "ab:cd" compares as
												// "ABCD".
												Loger.d("LiveController",
														"The Rename result is "
																+ ret);
												dismissConnectingProgressDialog();
												if (ret != null) {

													deviceName = renameText;
													device
															.setDeviceName(renameText);

													List<DCPDevice> dcpDeviceList = DCPController
															.getInstance()
															.getDCPDeviceList();
													for (DCPDevice dcpDevice : dcpDeviceList) {
														if (device
																.getMac()
																.equals(dcpDevice
																		.getMac()
																		.replace(
																				":",
																				"")
																		.toUpperCase())) {
															dcpDevice
																	.setDeviceName(renameText);
															break;
														}
													}

													if (DeviceInfo
															.isTablet(getContext())) {
														Intent intent = new Intent(
																"com.drarano.mydlink.updateList");
														intent
																.putExtra(
																		"renameDeviceName",
																		true);
														getContext()
																.sendBroadcast(
																		intent);
													}
													// The what value 2 is not read for rename messages,
													// because settingHandler switches only on the
													// AppEnum in obj.
													settingHandler
															.sendMessage(settingHandler
																	.obtainMessage(
																			2,
																			AppEnum.RENAMESUCCESS));
												} else {
													settingHandler
															.sendMessage(settingHandler
																	.obtainMessage(
																			2,
																			AppEnum.RENAMEFAIL));
												}
											}
										});
					}
				}
			});

			renameCancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					renameDialog.dismiss();
				}
			});
			renameDialog.show();
		}
	}

	/**
	 * Depends on device, which initView has already set.
	 */
	private void initController() {
		mController = CameraControllerProvider.getInstance()
				.getCameraControllerByMac(device.getMac());

	}

	/**
	 * Creates the dialog once and reuses it afterwards. A null messageId keeps whatever text the
	 * dialog last showed. The dialog cannot be cancelled, and the search key is consumed while it
	 * is open.
	 */
	private void showConnectingProgressDialog(Integer messageId) {
		if (connPd == null) {
			connPd = new Dialog(getContext(),
					R.style.custom_loading_progress_dialog);
			connPd.setContentView(R.layout.loading_dialog_view);
			connPd.setCanceledOnTouchOutside(false);
			connPd.setCancelable(false);
			connPd
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (KeyEvent.KEYCODE_SEARCH == keyCode) {
								return true;
							} else {
								return false;
							}
						}
					});
		}
		TextView msgTxt = (TextView) connPd
				.findViewById(R.id.loading_progress_text);
		if (messageId != null) {
			msgTxt.setText(messageId);
		}
		connPd.show();
	}

	/**
	 * Checks for null because connPd exists only after the first show.
	 */
	private void dismissConnectingProgressDialog() {
		if (connPd != null) {
			connPd.dismiss();
		}
	}

	/**
	 * Called from every constructor and from the retry button. It shows the loading dialog, then
	 * on a new thread installs a tunnel listener. An INIT tunnel is given the device and created;
	 * any other state except UNKNOW is reported as success at once. For UNKNOW nothing is posted
	 * here, so only a later listener callback can close the dialog.
	 */
	private void initConnection() {
		if ((connDialog != null && connDialog.isShowing())) {
			connDialog.dismiss();
		}
		showConnectingProgressDialog(R.string.progressLoadSettings);
		Thread connThread = new Thread() {
			@Override
			public void run() {
				TunnelWorker tunnelWorker = mController.getTunnelWorker();
				tunnelWorker
						.setTunnelWorkerListener(new TunnelWorker.OnTunnelWorkerListener() {
							@Override
							public void onTunnelState(Device device, TunnelWorker.TunnelConnState state,
									TunnelWorker.TunnelConnType type, TunnelWorker.TunnelErrorCode code) {
								Loger.d(TAG + "The tunnel connection type is "
										+ type + "\n tunnel error code is "
										+ code);
								// NOT_READY is ignored, so only ready, closed or error states are
								// reported.
								if (TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_NOT_READY == state) {
									return;
								}
								switch (state) {
								case TUNNEL_CONN_STATE_READY:
									// READY with any error code other than NO_ERROR falls through
									// to the CLOSED and ERROR case and is reported as a failure.
									if (code == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR
											&& TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_READY == state) {
										settingHandler
												.sendMessage(settingHandler
														.obtainMessage(
																0,
																AppEnum.CONNECT_SUCCESS));
										return;
									}
								case TUNNEL_CONN_STATE_CLOSED:
								case TUNNEL_CONN_STATE_ERROR:
									settingHandler
											.sendMessage(settingHandler
													.obtainMessage(0,
															AppEnum.CONNECT_FAIL));
									return;

								default:
									break;
								}
							}

							@Override
							public void onDeviceInfo(Device deviceInfo) {
							}
						});
				// setDevice must come before createTunnel so the new tunnel targets this device.
				if (tunnelWorker.connType() == TunnelWorker.ConnType.INIT) {
					tunnelWorker.setDevice(device);
					tunnelWorker.createTunnel();
				} else if (tunnelWorker.connType() != TunnelWorker.ConnType.UNKNOW) {
					settingHandler.sendMessage(settingHandler.obtainMessage(
							0, AppEnum.CONNECT_SUCCESS));
				}
			}
		};
		connThread.start();
	}

	/**
	 * Reads the current value of each switch the device supports, using the same both-flag-sets
	 * test as initView. Each reply is posted with its AppEnum, so settingHandler sets the checkbox
	 * and enables the matching row. These reads do not show the loading dialog.
	 */
	private void checkComponent() {
		if (device.features.soundDetection
				&& device.jsonFeatures.soundDetection) {
			mController
					.getSoundDetectionSwitch(new SoundDetectionController.OnSoundDetectionSwitchListener() {
						@Override
						public void onSoundDetection(int result) {
							Loger.d(TAG, "The getSoundDetection result is "+ result);
							settingHandler.sendMessage(settingHandler.obtainMessage(
									result, AppEnum.SOUNDMODE));
						}
					});
		}
		if (device.features.motionDetection
				&& device.jsonFeatures.motionDetection) {
			mController
					.getMotionDetectionSwitch(new MotionDetectionController.OnMotionDetectionSwitchListener() {
						@Override
						public void onMotionDetection(int result) {
							Loger.d(TAG, "The getMotionDetection result is "+ result);
							settingHandler.sendMessage(settingHandler.obtainMessage(
									result, AppEnum.MOTIONMODE));
						}
					});
		}
		if (device.features.tempetatureDetection
				&& device.jsonFeatures.tempetatureDetection) {
			mController
					.getTempDetectionSwitch(new TempDetectionController.OnTempDetectionSwitchListener() {
						@Override
						public void onTempDetection(int result) {
							Loger.d(TAG, "The getTempDetection result is "+ result);
							settingHandler.sendMessage(settingHandler.obtainMessage(
									result, AppEnum.TEMPMODE));
						}
					});
		}
		if (device.features.extendMode && device.jsonFeatures.extendMode) {
			mController
					.getNewExtenderMode(new ExtenderModeController.OnNewExtenderModeListener() {
						@Override
						public void onExtenderMode(int status, String apssid) {
							// A status read clears changeExtender, so this reply does not start
							// the reboot countdown.
							changeExtender = false;
							apSSIDName = apssid;
							settingHandler.sendMessage(settingHandler.obtainMessage(
									status, AppEnum.EXTENDERMODE));
						}
					});
		}
	}

	/**
	 * Builds the dialog once: retry dismisses it and reruns initConnection, and cancel leaves the
	 * page the same way onKeyDown does for Back.
	 */
	private void showConnectFailDialog() {
		if (connDialog == null) {
			connDialog = new Dialog(getContext(), R.style.popupDialog);
			connDialog.setContentView(R.layout.routerdashboard_dialog);
			connDialog.setCanceledOnTouchOutside(false);
			Button okBtn = (Button) connDialog.getWindow().findViewById(
					R.id.btnOk);
			Button cancelBtn = (Button) connDialog.getWindow().findViewById(
					R.id.btnCancel);
			TextView dialogTitle = (TextView) connDialog.getWindow()
					.findViewById(R.id.txtTitle);
			TextView dialogMessage = (TextView) connDialog.getWindow()
					.findViewById(R.id.txtMessage);

			dialogTitle.setText(R.string.connection_failed_title);
			dialogMessage.setText(R.string.connection_setting_failed);

			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					connDialog.dismiss();

					if (DeviceInfo.isTablet(getContext())) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("defaultPage", true);
						notifyResponder(bundle);
					} else {
						stopPage();
					}
				}
			});
			okBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					connDialog.dismiss();
					initConnection();
				}
			});
		}
		// Shows the dialog only when the loading dialog is closed, the page is alive and the
		// hosting Activity is not finishing. The cast requires the context to be an Activity.
		if (!connPd.isShowing() && isAlive() && !((Activity) getContext()).isFinishing()) {
			connDialog.show();
		}
	}

	/**
	 * Does nothing unless changeExtender is set. It shows a countdown dialog and clears the flag,
	 * so a later EXTENDERMODE message starts no second countdown. A Timer runs every 1000 ms,
	 * starting at once: while the count is at least 1 it decrements and posts a tick, and at 0 it
	 * posts REBOOT_TIMEOUT and cancels. Starting from 15, that is 15 ticks, then the timeout on
	 * the 16th run.
	 */
	private void rebootCamera() {
		if (changeExtender) {
			rebootCameraCountdown = REBOOTIME;
			rebootCameraDialog = new Dialog(getContext(),
					R.style.custom_loading_progress_dialog);
			rebootCameraDialog.setContentView(R.layout.loading_dialog_view);
			TextView msgTxt = (TextView) rebootCameraDialog
					.findViewById(R.id.loading_progress_text);
			msgTxt.setText(getResources().getString(R.string.rebooting) + "("
					+ Integer.toString(rebootCameraCountdown) + " "
					+ getResources().getString(R.string.seconds) + ")");
			rebootCameraDialog.setCanceledOnTouchOutside(false);
			// Only outside touches are disabled, so the dialog can still be cancelled; cancelling
			// leaves the page just as the timeout does.
			rebootCameraDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (DeviceInfo.isTablet(getContext())) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("defaultPage", true);
						notifyResponder(bundle);
					} else {
						stopPage();
					}
				}
			});
			rebootCameraDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (KeyEvent.KEYCODE_SEARCH == keyCode) {
								return true;
							} else {
								return false;
							}
						}
					});
			rebootCameraDialog.show();
			changeExtender = false;

			final Timer waitTimer = new Timer();
			waitTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (rebootCameraCountdown >= 1) {
						rebootCameraCountdown--;
						settingHandler.sendMessage(settingHandler.obtainMessage(0,
								AppEnum.REBOOT_CAMERA_TICK));
					} else {
						settingHandler.sendMessage(settingHandler.obtainMessage(0,
								AppEnum.REBOOT_TIMEOUT));
						waitTimer.cancel();
					}
				}
			}, 0, 1000);
		}
	}

	/**
	 * Dispatches on the AppEnum in msg.obj; for switch replies, msg.what holds the device's status
	 * code. Every UI change from controller callbacks, the tunnel thread and the reboot timer is
	 * routed through here.
	 */
	private Handler settingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Loger.d(TAG, "(AppEnum) msg.obj is " + (AppEnum) msg.obj);
			switch ((AppEnum) msg.obj) {
			case CONNECT_SUCCESS:
				checkComponent();
				dismissConnectingProgressDialog();
				break;
			case SOUNDMODE:
				// 0 means off and 1 means on; either makes the row clickable and its text black.
				// Any other value leaves the row unclickable.
				switch (msg.what) {
				case 0:
					soundDetection.setChecked(false);
					soundDetectionLayout.setClickable(true);
					soundDetectionText.setTextColor(Color.BLACK);
					break;
				case 1:
					soundDetection.setChecked(true);
					soundDetectionLayout.setClickable(true);
					soundDetectionText.setTextColor(Color.BLACK);
					break;
				}
				break;
			case EXTENDERMODE:
				// Status 1 turns the mode off, keeps the row unclickable and shows the tip. Status
				// 2 turns it off and enables the row. Status 3 turns it on, enables the row and
				// shows the AP SSID. Each case calls rebootCamera, which acts only after a user
				// change.
				switch (msg.what) {
				case 1:
					apSSID.setVisibility(View.INVISIBLE);
					extenderMode.setChecked(false);
					moreSettingLayout.setClickable(false);
					moreSettingTip.setVisibility(View.VISIBLE);
					rebootCamera();
					break;
				case 2:
					apSSID.setVisibility(View.INVISIBLE);
					extenderMode.setChecked(false);
					moreSettingLayout.setClickable(true);
					moreSettingText.setTextColor(Color.BLACK);
					moreSettingTip.setVisibility(View.GONE);
					rebootCamera();
					break;
				case 3:
					apSSID.setVisibility(View.VISIBLE);
					apSSID.setText("[" + apSSIDName + "]");
					extenderMode.setChecked(true);
					moreSettingLayout.setClickable(true);
					moreSettingText.setTextColor(Color.BLACK);
					moreSettingTip.setVisibility(View.GONE);
					rebootCamera();
					break;
				}
				break;
			case MOTIONMODE:
				switch (msg.what) {
				case 0:
					motionDetection.setChecked(false);
					motionDetectionLayout.setClickable(true);
					motionDetectionText.setTextColor(Color.BLACK);
					break;
				case 1:
					motionDetection.setChecked(true);
					motionDetectionLayout.setClickable(true);
					motionDetectionText.setTextColor(Color.BLACK);
					break;
				default:
					break;
				}
				break;
			case TEMPMODE:
				// Status 0 makes the row clickable and its text black; status 1 only recolours the
				// text.
				switch (msg.what) {
				case 0:
					tempDetectionLayout.setClickable(true);
					tempDetectionText.setTextColor(Color.BLACK);
					break;
				case 1:
					tempDetectionText.setTextColor(Color.BLACK);
					break;
				}
				break;
			case CONNECT_FAIL:
				Loger.d("LiveControllerhandleMessage is " + AppEnum.CONNECT_FAIL);
				// Closes the loading dialog and any open rename dialog before offering a retry.
				// connPd is non-null here because initConnection shows it before starting the
				// thread.
				connPd.dismiss();
				if (renameDialog != null && renameDialog.isShowing()) {
					renameDialog.dismiss();
				}
				showConnectFailDialog();
				break;
			case REBOOT_CAMERA_TICK:
				// Refreshes the label with the count the timer thread has just decremented.
				TextView msgTxt = (TextView) rebootCameraDialog
						.findViewById(R.id.loading_progress_text);
				msgTxt.setText(getResources().getString(R.string.rebooting)
						+ "(" + Integer.toString(rebootCameraCountdown) + " "
						+ getResources().getString(R.string.seconds) + ")");
				break;
			case REBOOT_TIMEOUT:
				// When the countdown ends, the page is left the same way as on Back: responder on
				// tablets, stopPage on phones.
				rebootCameraDialog.dismiss();
				if (DeviceInfo.isTablet(getContext())) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("defaultPage", true);
					notifyResponder(bundle);
				} else {
					stopPage();
				}
				break;
			case RENAMEFAIL:
				Toast.makeText(getContext(), R.string.name_change_failure,
						Toast.LENGTH_SHORT).show();
				break;
			case RENAMESUCCESS:
				// Repeats the name update and the 16-character label truncation from initView; on
				// tablets the new name is also passed to the responder.
				deviceName = renameText;
				device.setDeviceName(deviceName);
				if (deviceName.length() > 16) {
					deviceNameTxt.setText(deviceName.substring(0, 16).concat(
							"..."));
				} else {
					deviceNameTxt.setText(deviceName);
				}
				if (DeviceInfo.isTablet(getContext())) {
					Bundle bundle = new Bundle();
					bundle.putString("deviceName", deviceName);
					notifyResponder(bundle);
				}
				Toast.makeText(getContext(), R.string.name_change_success,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Closes the page's dialogs. On tablets only, it stops the controller's stream: stopTunnel
	 * defaults to true, but a bundle without that key reads false. The device's capability status
	 * is cleared only when stopTunnel is true.
	 */
	@Override
	public void onDestroy() {
		dismissConnectingProgressDialog();
		if (rebootCameraDialog != null) {
			rebootCameraDialog.dismiss();
		}
		if (renameDialog != null) {
			renameDialog.dismiss();
		}
		if (DeviceInfo.isTablet(getContext())) {
			boolean stopTunnel = true;
			if (mBundle != null) {
				stopTunnel = mBundle.getBoolean("stopTunnel");
			}
			if (mController != null) {
				mController.stopStream(stopTunnel);
			}
			if (stopTunnel) {
				device.clearCapStatus();
			}
		}
		super.onDestroy();
	}

	/**
	 * Back is always consumed and leaves the page, through the responder on tablets or stopPage on
	 * phones; other keys go to PageView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (DeviceInfo.isTablet(getContext())) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("defaultPage", true);
				notifyResponder(bundle);
			} else {
				stopPage();
			}

		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
