/*
 * Builds and runs the per-camera settings screen as a list of rows, using CameraData taken from
 * shared fragment data and a CameraCommands client looked up by the camera's MAC. createAdapter
 * lays down the rows that need no camera round trip, then loadDeviceSettings fires one
 * asynchronous query per supported capability. Each callback posts an ActionType message whose
 * what field carries the value; ActionHandler stores it, sets the matching loaded flag and calls
 * refreshSettingsList, which rebuilds the whole list from those fields. Taps arrive in
 * ItemListener keyed by row id and either open another fragment, flip a locally stored preference,
 * or show a wait view and send a set request whose reply again comes back through the handler. The
 * ids set on each ListItem tie the builders, the handler lookups and the tap dispatch together.
 */
package app.liveview;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.tracking.Analytics;
import app.camera.BitmapController;
import app.camera.CameraCommands;
import app.camera.DateTimeController;
import app.camera.DeviceInfoController;
import app.camera.ExtenderModeController;
import app.camera.MotionDetectionController;
import app.camera.RecordConfig;
import app.camera.RecordingController;
import app.camera.SoundDetectionController;
import app.camera.SystemToolsController;
import app.camera.TempDetectionController;
import app.camera.WirelessController;
import app.camera.ui2.LocalListStore;
import app.device.CameraInfoSource;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.AppLog;
import camera.connection.ComponentRegistry;
import app.device.ActionType;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.RecordSettings;
import app.net.ImageLoader;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;
import app.playback.PlaybackMainPage;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.tunnel2.TunnelWorker;
import app.wifi.WifiUtil;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.DeviceListAdapter;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.common.ItemState;
import com.drarano.mydlink.common.TimezoneUtil;
import com.drarano.mydlink.common.WaitDialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CamSettingsFragment extends PullRefreshListFragment implements ApiCallback {
	private static String TAG = "CamSettings";

	/**
	 * Runs every camera reply on the handler's thread, reading msg.obj as the ActionType and
	 * msg.what as the reported value, such as a detection level or 1/0 for on/off. It holds the
	 * fragment only through a WeakReference, so once the fragment has been collected a late reply
	 * finds null and is dropped instead of touching a dead view.
	 */
	private static class ActionHandler extends Handler {
		private final WeakReference activityRef;

		public ActionHandler(CamSettingsFragment activity) {
			activityRef = new WeakReference(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Logged before the fragment check, so replies that arrive after the fragment is gone
			// still appear in the verbose log.
			AppLog.Verbose(TAG, "mActionHandler", "Handler " + ((ActionType)msg.obj).name() + ", " + msg.what);
			CamSettingsFragment f;
			// Any exception thrown by a case is printed and logged rather than propagated, so a
			// failing reply does not escape handleMessage.
			try {
				f = (CamSettingsFragment) (activityRef.get());
				if (f == null) return;
				final ActionType actionType = (ActionType) msg.obj;

				ListItem item;
				ItemState item_state;
				switch (actionType) {
				// Timezone and Wi-Fi replies carry no value here: their callbacks already wrote
				// selectedTimezone or the wireless fields, so the handler only marks them loaded
				// so their rows can be built.
				case TIMEZONE: {
					f.timezoneLoaded = true;
					f.refreshSettingsList();
					break;
				}
				case WIFI_INFO: {
					f.wifiLoaded = true;
					f.refreshSettingsList();
					break;
				}
				case SOUNDMODE: {
					// sound detection result
					f.cameraState.soundSwitch = msg.what;
					f.soundLoaded = true;
					f.refreshSettingsList();
					break;
				}
				case MOTIONMODE: {
					// motion detection result
					f.cameraState.motionSwitch = msg.what;
					f.motionLoaded = true;
					f.refreshSettingsList();
					break;
				}
				// Each detection case copies the raw switch value into RecordSettings;
				// refreshSettingsList then maps 1 to on, 0 to off and anything else to a blank
				// subtitle.
				case TEMPMODE: {
					f.cameraState.tempSwitch = msg.what;
					f.tempLoaded = true;
					f.refreshSettingsList();
					break;
				}
				// Extender replies come both from the initial query and from setExtenderMode, so
				// the wait view shown by setExtenderMode is closed here; the mode value then picks
				// the row layout in refreshSettingsList.
				case EXTENDERMODE: {
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					f.extenderMode = msg.what;
					f.extenderLoaded = true;
					f.refreshSettingsList();
					break;
				}
				// The camera callback stores the new name in cameraInfo before posting this, so
				// the thumbnail row's subtitle is read from there and the id_updatedevice event
				// goes to the host activity. If the row exists but has no ItemState, the method
				// returns before the event is sent.
				case RENAMESUCCESS: {
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					item = f.adapter.findItemById(ITEM_THUMB);
					if (item != null) {
						item_state = (ItemState) item.getData();
						if (item_state == null) return;
						item_state.setSubtitle(f.cameraInfo.getName());
						f.refreshAdapter();
					}
					((HostActivity) f.getActivity()).sendEvent("id_updatedevice", null);
					break;
				}
				// The bracketed prefix tells the two rename failures apart: [C] comes from the
				// camera's setDeviceName reply returning null, [A] from the account API answering
				// with a non-200 status.
				case C_RENAMEFAIL: {
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					f.showErrorDialog(f.getString(StringIds.error_title), "[C] " + f.getString(StringIds.rename_failed));
					break;
				}
				case A_RENAMEFAIL: {
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					f.showErrorDialog(f.getString(StringIds.error_title), "[A] " + f.getString(StringIds.rename_failed));
					break;
				}
				// Get replies store the on/off state and mark it loaded; the matching set replies
				// only close the wait view, because the row's toggle icon was already flipped when
				// it was tapped.
				case GET_PRIVACYMODE: {
					f.privacyOn = (msg.what == 1);
					f.privacyLoaded = true;
					f.refreshSettingsList();
					break;
				}
				case SET_PRIVACYMODE: {
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					break;
				}
				case GET_STARTUP_CHIME: {
					f.startupChimeOn = (msg.what == 1);
					f.startupChimeLoaded = true;
					f.refreshSettingsList();
					break;
				}
				case SET_STARTUP_CHIME: {
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					break;
				}
				// Background audio has no loaded flag: its row depends only on the package and
				// capability checks in refreshSettingsList, and this message just supplies the
				// stored state.
				case GET_BACKGROUND_AUDIO: {
					if (msg.what == 1) {
						f.backgroundAudioOn = true;
					} else {
						f.backgroundAudioOn = false;
					}
					f.refreshSettingsList();
					break;
				}
				case LULLABY_LED: {
					f.lullabyLedOn = (msg.what == 1);
					f.lullabyLoaded = true;
					f.refreshSettingsList();
					break;
				}
				case LULLABY_SET_LED: {
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					break;
				}
				// updateSnapshotImage reads the bitmap that the thumbnail callback stored in the
				// ImageLoader cache before posting this message, so that store must come before
				// the post.
				case SNAPSHOT_SUCCESS: {
					f.updateSnapshotImage();
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					break;
				}
				case SNAPSHOT_FAIL: {
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					f.showErrorDialog(f.getString(StringIds.error_title), f.getString(StringIds.snapshot_failed));
					break;
				}
				case RESETIMAGE:{
					f.resetImage();
					WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
					break;
				}
				// Posted by a wait view's timeout callback; this case does not call showWaitView,
				// it only shows the timeout error.
				case WaitView_Timeout: {
					f.showErrorDialog(f.getString(StringIds.error_title), f.getString(StringIds.timeout));
					break;
				}
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.Error(TAG, "mActionHandler", "Exception: " + e.getMessage());
			}

			// Reached after every case and after a caught exception, but not after the early
			// returns for a collected fragment or a thumbnail row without state.
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Created with the fragment instance, so every callback in this class posts to this one
	 * handler.
	 */
	private final ActionHandler handler = new ActionHandler(this);
	private CameraData cameraData;
	private CameraInfo cameraInfo;
	/**
	 * Obtained from CameraData; the record-info, detection and wireless callbacks write into it
	 * and refreshSettingsList reads the values back.
	 */
	private RecordSettings cameraState;
	/**
	 * Backing list of ListItem rows, created together with the adapter and cleared and refilled on
	 * each rebuild, so rows appended by updateExtenderItem or updateOptionalItem last only until
	 * the next rebuild.
	 */
	private List items = null;
	private DeviceListAdapter adapter;
	/**
	 * Set by onPause; while true, loadDeviceSettings keeps the previously loaded timezone list
	 * instead of reloading it.
	 */
	private boolean paused = false;
	private CustomDialog editNameDialog, snapshotDialog, messageDialog;
	private String newDeviceName;
	/**
	 * Chosen in createAdapter: the cloud capability set, or the local one for a local device.
	 * loadDeviceSettings and refreshSettingsList read it without a null check, so createAdapter
	 * must have run before them.
	 */
	private CameraInfoSource.CameraCapability capability;
	private CameraCommands cameraApi;
	private SharedPreferences prefs;
	/**
	 * Filled by loadDeviceSettings and searched by the datetime callback to find the entry
	 * matching the camera's timezone index.
	 */
	private List timezones = null;
	private TimezoneUtil.TimezoneEntry selectedTimezone = null;
	/**
	 * Each loaded flag starts false and is set by the handler when the camera answers;
	 * refreshSettingsList leaves a row out until its flag is true, so a failed or unanswered query
	 * simply never shows that row.
	 */
	public boolean motionLoaded = false;
	public boolean soundLoaded = false;
	public boolean tempLoaded = false;
	public boolean wifiLoaded = false;
	public boolean timezoneLoaded = false;
	public boolean lullabyLedOn = false;
	public boolean lullabyLoaded = false;
	public boolean extenderLoaded = false;
	public boolean privacyOn = false;
	public boolean privacyLoaded = false;
	public boolean startupChimeOn = false;
	public boolean startupChimeLoaded = false;
	public boolean backgroundAudioOn = false;
	/**
	 * Last mode reported by the camera: 1, 2 and 3 select distinct row layouts, and any other
	 * value shows a plain enabled off toggle.
	 */
	public int extenderMode;
	private String extenderName;
	private boolean extenderLoadPending = false;
	/**
	 * Row id of the device name and thumbnail row; handler cases, resetImage, updateSnapshotImage
	 * and ItemListener find that row by this id.
	 */
	private static final int ITEM_THUMB = 1;

	/**
	 * Resolves the camera data and command client, lets the base class build the view, then starts
	 * the settings queries. Because the loaded flags are instance fields, a second onCreateView on
	 * the same instance still has them set from the earlier load, and the list is rebuilt at once
	 * instead of waiting for fresh replies.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cameraData = (CameraData) getData("id_camera_data");
		cameraInfo = cameraData.getCameraInfo();
		cameraState = cameraData.getRecordSettings();
		// The command client is looked up by MAC and may be null, in which case loadDeviceSettings
		// sends no queries at all.
		cameraApi = ComponentRegistry.getInstance().get(cameraInfo.getMac());
		View view = super.onCreateView(inflater, container, savedInstanceState);
		loadDeviceSettings();
		if (motionLoaded || soundLoaded || tempLoaded || wifiLoaded || timezoneLoaded || lullabyLoaded || extenderLoaded || privacyLoaded) {
			refreshSettingsList();
		}
		return view;
	}
	protected void onResumeHook() {
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	/**
	 * Sends one asynchronous query per supported feature, each independent of the others, so
	 * replies can arrive in any order; each reply carrying usable data ends in a handler message
	 * that rebuilds the list. The record-info reply only updates shared state and posts nothing,
	 * so its values show once some other reply triggers a rebuild.
	 */
	private void loadDeviceSettings() {
		if (cameraApi == null) return;
		// record settings
		if (capability.playbackSupported && !capability.recordInfoUnsupported) {
			// Record info is requested only when playback is supported and record info is not
			// marked unsupported; the result is also published under id_camera_recordinfo, which
			// onDestroy clears again.
			cameraApi.getRecordInfo(new RecordingController.RecordInfoCallback() {
				@Override
				public void onResult(RecordConfig info) {
					if (info != null) {
						AppLog.Verbose(TAG, "getSDcardRecordInfo", "result by motion = " + info.getMotionMode());
						AppLog.Verbose(TAG, "getSDcardRecordInfo", "result by sound = " + info.getSoundMode());
						// Integer.valueOf throws on a non-numeric mode string; the catch keeps
						// that inside the callback, and a bad motion mode also skips the sound
						// mode parse after it while recordEnabled is already set.
						try {
							setData("id_camera_recordinfo", info);
							cameraState.recordEnabled = info.isRecordEnabled();
							if (capability.motionDetection && capability.motionDetection && info.getMotionMode() != null) {
								cameraState.motionRecordMode = Integer.valueOf(info.getMotionMode());
							}
							if (capability.soundDetection && capability.soundDetection & info.getSoundMode() != null) {
								cameraState.soundRecordMode = Integer.valueOf(info.getSoundMode());
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppLog.Error(TAG, "getSDcardRecordInfo", e.getMessage());
						}
					}
				}
			});
		}

		// camera settings
		if (capability.soundDetection) {
			cameraApi.getSoundDetectionSwitch(new SoundDetectionController.IntResultListener() {
				@Override
				public void onResult(int mode) {
					// -1 is the failure value: nothing is posted, so soundLoaded stays false and
					// the sound row stays out of the list.
					if (mode == -1) {
						AppLog.Verbose(TAG, "getSoundDetectionSwitch", "failed");
					} else {
						handler.sendMessage(handler.obtainMessage(mode, ActionType.SOUNDMODE));
					}
				}
			});
		}
		if (capability.motionDetection) {
			cameraApi.getMotionDetectionSwitch(new MotionDetectionController.MotionLevelCallback() {
				@Override
				public void onResult(int level) {
					// Same -1 failure rule as sound; any other level travels to the handler in
					// msg.what.
					if (level == -1) {
						AppLog.Verbose(TAG, "getMotionDetectionSwitch", "failed");
					} else {
						handler.sendMessage(handler.obtainMessage(level, ActionType.MOTIONMODE));
					}
				}
			});
		}
		if (capability.tempDetection) {
			cameraApi.getTempDetectionSwitch(new TempDetectionController.TempSwitchListener() {
				@Override
				public void onResult(int mode) {
					if (mode == -1) {
						AppLog.Verbose(TAG, "getTempDetectionSwitch", "failed");
					} else {
						handler.sendMessage(handler.obtainMessage(mode, ActionType.TEMPMODE));
					}
				}
			});
		}
		if (capability.lullabyLed) {
			cameraApi.getLed(new SystemToolsController.ConfigMapListener() {
				@Override
				public void onResult(Map map) {
					if (map == null) { AppLog.Verbose(TAG, "getLED", "return null"); return; }
					// parse for lullaby LED
					String led_status = (String) map.get(SystemToolsController.LED_KEY);
					// Only the exact string on counts as on and any other non-null value as off; a
					// missing LED_KEY entry posts nothing, so the LED row stays out.
					if(led_status!=null){
						if(led_status.equals("on")){
							handler.sendMessage(handler.obtainMessage(1, ActionType.LULLABY_LED));
						}else{
							handler.sendMessage(handler.obtainMessage(0, ActionType.LULLABY_LED));
						}
					}
				}
			});
		}
		if (capability.privacyMode) {
			try{
				// Published as off before the query, so the shared value is defined even when the
				// camera never answers or returns no map.
				setData("id_camera_privacy_mode", false);
				cameraApi.getPrivacyMode(new SystemToolsController.ConfigMapListener() {
					@Override
					public void onResult(Map map) {
						if (map == null) return;
						String value = (String) map.get("enable");
						if(value!=null){
							value = value.toLowerCase();
							// Compared after lowercasing, so 1, yes and YES all count as on; for
							// example enable=Yes posts 1 and stores true, while enable=0 posts 0
							// and stores false.
							if (value.equals("1") || value.equals("yes")) {
								setData("id_camera_privacy_mode", true);
								handler.sendMessage(handler.obtainMessage(1, ActionType.GET_PRIVACYMODE));
							} else {
								setData("id_camera_privacy_mode", false);
								handler.sendMessage(handler.obtainMessage(0, ActionType.GET_PRIVACYMODE));
							}
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if (capability.extendedFeatures) {
			try {
				// Parsed with the same 1/yes rule as privacy mode; the state travels in msg.what
				// to the GET_STARTUP_CHIME case.
				cameraApi.getStartupChime(new SystemToolsController.ConfigMapListener() {
					@Override
					public void onResult(Map map) {
						if (map == null) return;
						String value = (String) map.get("enable");
						if(value!=null){
							value = value.toLowerCase();
							if (value.equals("1") || value.equals("yes")) {
								setData("id_camera_privacy_mode", true);
								handler.sendMessage(handler.obtainMessage(1, ActionType.GET_STARTUP_CHIME));
							} else {
								setData("id_camera_privacy_mode", false);
								handler.sendMessage(handler.obtainMessage(0, ActionType.GET_STARTUP_CHIME));
							}
						}
					}
				});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Background audio is offered only when the running app's package name matches this one,
		// compared ignoring case. The state is read from local storage rather than the camera, but
		// still goes through the handler so the list is rebuilt the same way as for camera
		// replies.
		if (getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
			if(capability.extendedFeatures){
				try {
					if(DeviceUtils.isBabyAudioEnabled(getActivity(), cameraInfo.getMac())){
						handler.sendMessage(handler.obtainMessage(1, ActionType.GET_BACKGROUND_AUDIO));
					}else{
						handler.sendMessage(handler.obtainMessage(0, ActionType.GET_BACKGROUND_AUDIO));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		if (capability.extenderMode) {
			// The extender reply carries both the mode and an SSID; the SSID is kept in
			// extenderName for the bracketed mode-3 subtitle.
			cameraApi.getExtenderMode(new ExtenderModeController.ExtenderModeCallback() {
				@Override
				public void onResult(int mode, String ssid) {
					extenderLoadPending = false;
					extenderName = ssid;
					handler.sendMessage(handler.obtainMessage(mode, ActionType.EXTENDERMODE));
				}
			});
		}
		if (capability.wirelessSetting) {
			cameraApi.getWireless(new WirelessController.WirelessGetCallback() {
				@Override
				public void onError() {
					AppLog.Verbose(TAG, "getDeviceWireless", "onGetWirelessFail");
				}
				
				@Override
				public void onResult(Map map) {
					if (map == null) { AppLog.Verbose(TAG, "getDeviceWireless", "return null"); return; }
					// parse for wireless switch
					String wifi_state = (String) map.get("enable");
					// Two reply formats are accepted: enable, or WirelessDisable when enable is
					// absent. on, 0 and yes all mean enabled, so WirelessDisable=0 gives enabled
					// and WirelessDisable=1 gives disabled; with neither key the stored value is
					// left as it was.
					if(wifi_state==null){
						wifi_state = (String) map.get("WirelessDisable");
					}
					if(wifi_state!=null){
						if(wifi_state.equals("on") || wifi_state.equals("0") || wifi_state.equals("yes")){
							cameraState.wirelessEnabled = true;
						} else {
							cameraState.wirelessEnabled = false;
						}
					}

					// parse for wifi ssid
					String ssid = (String) map.get("essid");
					// The SSID likewise falls back from essid to SSID; ItemListener compares the
					// stored SSID with the phone's current network when the Wi-Fi row is tapped.
					if(ssid==null){
						ssid = (String) map.get("SSID");
					}
					if(ssid!=null){
						cameraState.ssid = ssid;
					}
					
					// Posted even when neither key was found, so the Wi-Fi row appears whenever
					// the reply map itself is non-null.
					handler.sendMessage(handler.obtainMessage(0, ActionType.WIFI_INFO));
				}
			});
		}
		// The timezone list is built only while not paused and is also installed in the
		// TimezoneUtil singleton, from which refreshSettingsList reads the current selection.
		if (!paused) {
			timezones = TimezoneUtil.loadTimezones(getActivity(), cameraInfo.getTimezoneType());
			TimezoneUtil.getInstance().setTimezones(timezones);
		}

		// Sent for every camera, with no capability check. The timezone index, under timezone or
		// TimeZoneIndex, is matched against each entry's index string, and the first match becomes
		// the selection both in this fragment and in TimezoneUtil.
		cameraApi.getDateTime(new DateTimeController.MapCallback() {
			@Override
			public void onResult(Map map) {
				AppLog.Verbose(TAG, "getCameraDatetime", "return " + map);
				if (map == null) { AppLog.Verbose(TAG, "getCameraDatetime", "return null"); return; }
				// parse for timezone
				String timezone = (String) map.get("timezone");
				if (timezone == null)
					timezone = (String) map.get("TimeZoneIndex");
				if (timezone != null) {
					for (TimezoneUtil.TimezoneEntry t : (List<TimezoneUtil.TimezoneEntry>) timezones) {
						if (t.index.equals(timezone)) {
							selectedTimezone = t;
							TimezoneUtil.getInstance().setSelectedTimezone(t);
							break;
						}
					}
					// Posted whether or not an entry matched; without a match the previous
					// selection is kept.
					handler.sendMessage(handler.obtainMessage(0, ActionType.TIMEZONE));
				}
			}
		});
	}
	public void onLoadedHook() {
	}

	/**
	 * Rebuilds every row from current state in a fixed order: device label and name, detection
	 * label and rows, network label, Wi-Fi, timezone, then the toggles. View types are label_base
	 * plus an offset (0 section label, 2 name row, 4 setting row, 10 hint), where label_base is 1
	 * on tablet layouts and 0 otherwise; for example a setting row is type 5 on a tablet and 4 on
	 * a phone.
	 */
	private void refreshSettingsList() {
		// Either this method or createAdapter may create the adapter first; both then share the
		// same items list.
		if(adapter == null){
			items = new ArrayList();
			adapter = new DeviceListAdapter(getActivity(), items);
		}
		items.clear();

		int label_base = cameraData.isTabletLayout() ? 1 : 0;
		
		// Tablet layouts draw the list without dividers.
		if(label_base==1){
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}
		
		ItemState item_state = new ItemState();
		item_state.setTitle(getString(StringIds.device_label));
		item_state.setEnabled(false);
		ListItem list_item = new ListItem(label_base, item_state);
		// Id 0 marks rows with no tap action; ItemListener has no branch for 0.
		list_item.setId(0);
		items.add(list_item);

		item_state = new ItemState();
		item_state.setTitle(getString(StringIds.device_name));
		item_state.setSubtitle(cameraInfo.getName());
		// When DeviceUtils returns no image, the row gets image resource 0 instead of a bitmap.
		Bitmap snapshot = DeviceUtils.getDeviceImage(getActivity(), cameraData);
		if (snapshot == null)
			item_state.setImageRes(0);
		else
			item_state.setBitmap(snapshot);
		list_item = new ListItem(label_base + 2, item_state);
		list_item.setId(1);
		items.add(list_item);

		if (capability.motionDetection || capability.soundDetection || capability.tempDetection) {
			// detection label
			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.detection_label));
			item_state.setEnabled(false);
			list_item = new ListItem(label_base, item_state);
			list_item.setId(0);
			items.add(list_item);
		}
		if (capability.motionDetection && motionLoaded) {
			// motion detection
			item_state = new ItemState();
			if (capability.useAltMotionTitle)
				item_state.setTitle(getString(StringIds.motion_detection_alt));
			else
				item_state.setTitle(getString(StringIds.motion_detection));
			
			int info = cameraState.motionSwitch;
			// Subtitle choice traced: switch 1 with recording enabled and motion record mode 1
			// shows the on-with-recording text; switch 1 otherwise shows on; 0 shows off; any
			// other value leaves it blank.
			if (info == 1) {
				if (cameraState.recordEnabled && cameraState.motionRecordMode == 1) {
					item_state.setSubtitle(getString(StringIds.on_with_motion_recording));
				} else {
					item_state.setSubtitle(getString(StringIds.state_on));
				}
			} else if (info == 0) {
				item_state.setSubtitle(getString(StringIds.state_off));
			} else {
				item_state.setSubtitle("");
			}
			
			item_state.setRightImageRes(DrawableIds.ic_arrow_right);
			item_state.setEnabled(true);
			list_item = new ListItem(label_base + 4, item_state);
			list_item.setId(4);
			items.add(list_item);
			// The motion row is added but marked invisible when the camera has neither sound nor
			// temperature detection.
			if (!capability.soundDetection && !capability.tempDetection)
				item_state.setVisible(false);
		}

		if (capability.soundDetection && soundLoaded) {
			// sound detection
			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.sound_detection));
			
			int mode = cameraState.soundSwitch;
			if (mode == 1){
				if (cameraState.recordEnabled && cameraState.soundRecordMode == 1) {
					item_state.setSubtitle(getString(StringIds.on_with_sound_recording));
				} else {
					item_state.setSubtitle(getString(StringIds.state_on));
				}
			} else if (mode == 0){
				item_state.setSubtitle(getString(StringIds.state_off));
			} else {
				item_state.setSubtitle("");
			}
			item_state.setRightImageRes(DrawableIds.ic_arrow_right);
			item_state.setEnabled(true);
			list_item = new ListItem(label_base + 4, item_state);
			list_item.setId(5);
			items.add(list_item);
			// Likewise the sound row is added but marked invisible when temperature detection is
			// absent.
			if (!capability.tempDetection)
				item_state.setVisible(false);
		}

		if (capability.tempDetection && tempLoaded) {
			// temperature detection
			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.temperature_detection));
			int switchType = cameraState.tempSwitch; 
			if (switchType == 1) {
				item_state.setSubtitle(getString(StringIds.state_on));
			} else if (switchType == 0) {
				item_state.setSubtitle(getString(StringIds.state_off));
			} else {
				item_state.setSubtitle("");
			}
			item_state.setRightImageRes(DrawableIds.ic_arrow_right);
			item_state.setEnabled(true);
			list_item = new ListItem(label_base + 4, item_state);
			list_item.setId(6);
			items.add(list_item);
			item_state.setVisible(false);
		}

		// network label
		item_state = new ItemState();
		item_state.setTitle(getString(StringIds.network_label));
		item_state.setEnabled(false);
		list_item = new ListItem(label_base, item_state);
		list_item.setId(0);
		items.add(list_item);

		// network setting
		if (capability.wirelessSetting && wifiLoaded) {
			// The Wi-Fi row appears only after a wireless reply has been handled; its tap chooses
			// between a reminder screen and the Wi-Fi settings.
			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.wifi_setting));
			item_state.setSubtitle("");
			item_state.setRightImageRes(DrawableIds.ic_arrow_right);
			item_state.setEnabled(true);
			list_item = new ListItem(label_base + 4, item_state);
			list_item.setId(3);
			items.add(list_item);
		}
		
		// timezone
		if(timezoneLoaded){
			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.timezone));
			// The TimezoneUtil selection is tried first, and selectedTimezone from the datetime
			// reply is used only when that is null.
			TimezoneUtil.TimezoneEntry timezone = TimezoneUtil.getInstance().getSelectedTimezone();
			if (timezone != null) {
				item_state.setSubtitle(timezone.name);
			} else {
				item_state.setSubtitle(selectedTimezone.name);
			}
			item_state.setRightImageRes(DrawableIds.ic_arrow_right);
			item_state.setEnabled(true);
			list_item = new ListItem(label_base + 4, item_state);
			list_item.setId(2);
			items.add(list_item);
		}

			// The password row is shown for every camera with extended features and opens a
			// separate screen rather than toggling.
			if (capability.extendedFeatures) {
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.change_password));
				item_state.setSubtitle("");
				item_state.setRightImageRes(DrawableIds.ic_arrow_right);
				item_state.setEnabled(true);
				list_item = new ListItem(label_base + 4, item_state);
				list_item.setId(16);
				items.add(list_item);
			}
			// Each toggle row shows its state only through the right-hand icon; ItemListener later
			// reads that icon to decide the new state, so icon and stored value must agree when
			// the row is built.
			if (capability.extendedFeatures && startupChimeLoaded) {
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.startup_chime));
				item_state.setSubtitle("");
				if(startupChimeOn){
					item_state.setRightImageRes(DrawableIds.ic_toggle_on);
				}else{
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
				}
				item_state.setEnabled(true);
				list_item = new ListItem(label_base + 4, item_state);
				list_item.setId(17);
				items.add(list_item);
				
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.startup_chime_hint));
				// Hint rows use the view type offset 10 and id 0, so taps on them are ignored.
				list_item = new ListItem(label_base + 10, item_state);
				list_item.setId(0);
				items.add(list_item);
			}
			
			// background audio switch
			if(getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby")==0){
				if(capability.extendedFeatures){
					item_state = new ItemState();
					item_state.setTitle(getString(StringIds.background_audio));
					item_state.setSubtitle("");
					if(backgroundAudioOn){
						item_state.setRightImageRes(DrawableIds.ic_toggle_on);
					}else{
						item_state.setRightImageRes(DrawableIds.ic_toggle_off);
					}
					item_state.setEnabled(true);
					list_item = new ListItem(label_base + 4, item_state);
					list_item.setId(18);
					items.add(list_item);
				}
				
			}
			if (capability.lullabyLed && lullabyLoaded) {
				// Lullaby LED
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.lullaby_led));
				item_state.setSubtitle("");
				if(lullabyLedOn){
					item_state.setRightImageRes(DrawableIds.ic_toggle_on);
				}else{
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
				}
				item_state.setEnabled(true);
				list_item = new ListItem(label_base + 4, item_state);
				list_item.setId(7);
				items.add(list_item);
			}

			if (capability.ptz) {
				// reverse pan/tilt setting
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.reverse_pan_tilt));
				item_state.setSubtitle("");
				// The reversal preference defaults to true, so a camera with no saved value shows
				// the toggle on.
				if (prefs.getBoolean("ptzreversed", true)) {
					item_state.setRightImageRes(DrawableIds.ic_toggle_on);
				} else {
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
				}
				list_item = new ListItem(label_base + 4, item_state);
				list_item.setId(8);
				items.add(list_item);

				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.reverse_pan_tilt_hint));
				item_state.setEnabled(true);
				list_item = new ListItem(label_base + 10, item_state);
				list_item.setId(0);
				items.add(list_item);
			}

			if (cameraInfo.localCapability.babyCamDetection) {
				// detection
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.baby_cam_detection));
				item_state.setSubtitle("");
				// The per-camera key is the MAC without colons, lowercased; for example
				// AA:BB:CC:00:11:22 gives babycamdetectionaabbcc001122, the same key form the tap
				// handler writes.
				String camID = cameraInfo.getMac().replace(":", "").toLowerCase();
				if (prefs.getBoolean("babycamdetection" + camID, true)) {
					item_state.setRightImageRes(DrawableIds.ic_toggle_on);
				} else {
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
				}
				list_item = new ListItem(label_base + 4, item_state);
				list_item.setId(9);
				items.add(list_item);
			}

			// local live view enable/disable
			if (cameraInfo.isLocalDevice()) {
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.local_live_view));
				item_state.setSubtitle("");
				if (LocalListStore.isLocalLiveViewEnabled(getActivity(), cameraInfo.getMac())) {
					item_state.setRightImageRes(DrawableIds.ic_toggle_on);
				} else {
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
				}
				list_item = new ListItem(label_base + 4, item_state);
				list_item.setId(10);
				items.add(list_item);

				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.local_live_view_hint));
				list_item = new ListItem(label_base + 10, item_state);
				list_item.setId(0);
				items.add(list_item);
			}
			// extender mode
			if (capability.extenderMode && extenderLoaded) {
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.extender_mode));
				// Layouts traced: mode 1 shows an off toggle that cannot be tapped plus the
				// extender hint; mode 2 an enabled off toggle with the hint removed; mode 3 an on
				// toggle with the SSID in brackets, e.g. [HomeNet], and the hint removed; other
				// values an enabled off toggle with the hint untouched. The hint is appended
				// before this row is added, so it sits above the extender row.
				if (extenderMode == 1) {
					item_state.setSubtitle("");
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
					item_state.setEnabled(false);
					updateExtenderItem(true);
					onExtenderUpdated();
				} else if (extenderMode == 2) {
					item_state.setSubtitle("");
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
					item_state.setEnabled(true);
					updateExtenderItem(false);
					onExtenderUpdated();
				} else if (extenderMode == 3) {
					item_state.setSubtitle("[" + extenderName + "]");
					item_state.setRightImageRes(DrawableIds.ic_toggle_on);
					item_state.setEnabled(true);
					updateExtenderItem(false);
					onExtenderUpdated();
				} else {
					item_state.setSubtitle("");
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
					item_state.setEnabled(true);
				}
				list_item = new ListItem(label_base + 4, item_state);
				list_item.setId(13);
				items.add(list_item);
			}
			// two-way audio
			CameraInfoSource.CameraCapability localCapability = cameraInfo.localCapability;
			if (localCapability.speaker && localCapability.microphone) {
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.two_way_audio));
				item_state.setSubtitle("");
				// Two-way audio state comes from local storage per MAC, not from the camera.
				boolean bo = DeviceUtils.isTwoWayAudioEnabled(getActivity(), cameraInfo.getMac());
				if(bo){
					item_state.setRightImageRes(DrawableIds.ic_toggle_on);
				}else{
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
				}
				list_item = new ListItem(label_base + 4, item_state);
				list_item.setId(11);
				items.add(list_item);
				if(bo){ // two-way audio on also shows its hint item
					updateOptionalItem(true);
				}
			}
			
			// privacy mode
			if (capability.privacyMode && privacyLoaded) {
				item_state = new ItemState();
				item_state.setTitle(getString(StringIds.privacy_mode));
				item_state.setSubtitle("");
				if(privacyOn){
					item_state.setRightImageRes(DrawableIds.ic_toggle_on);
				}else{
					item_state.setRightImageRes(DrawableIds.ic_toggle_off);
				}
				item_state.setEnabled(true);
				list_item = new ListItem(label_base + 4, item_state);
				list_item.setId(15);
				items.add(list_item);
			}

			// Hands the rebuilt list to the adapter; refreshAdapter does the same after smaller
			// in-place edits.
			adapter.setItems(items);
	}

	/**
	 * Builds the adapter with the rows known without asking the camera, and sets capability and
	 * prefs, which the loaders and list builder depend on. The detection entries, Wi-Fi, timezone
	 * and camera-backed toggles are left out here and are added by refreshSettingsList once their
	 * replies arrive.
	 */
	@Override
	protected ListAdapter createAdapter() {
		if(adapter == null){
			items = new ArrayList();
			adapter = new DeviceListAdapter(getActivity(), items);
		}
		// Taps on any row, including those added later by refreshSettingsList, reach ItemListener
		// through this listener.
		adapter.setEventListener(new ItemListener());
		// Mode 0 opens the CAMDATA preferences privately to the app; the file holds the PTZ
		// reversal and per-camera baby cam detection toggles.
		prefs = getActivity().getSharedPreferences("CAMDATA", 0);
		CameraInfo info = cameraInfo;
		// A local device uses its local capability set for every capability check in this class,
		// except two-way audio and baby cam detection, which always read localCapability directly.
		capability = info.capability;
		if (info.isLocalDevice()) {
			capability = cameraInfo.localCapability;
		}
		items.clear();

		int label_base = cameraData.isTabletLayout() ? 1 : 0;

		if(label_base==1){
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}

		ItemState item_state = new ItemState();
		item_state.setTitle(getString(StringIds.device_label));
		item_state.setEnabled(false);
		ListItem list_item = new ListItem(label_base, item_state);
		list_item.setId(0);
		items.add(list_item);

		item_state = new ItemState();
		item_state.setTitle(getString(StringIds.device_name));
		item_state.setSubtitle(cameraInfo.getName());
		Bitmap snapshot = DeviceUtils.getDeviceImage(getActivity(), cameraData);
		if (snapshot == null)
			item_state.setImageRes(0);
		else
			item_state.setBitmap(snapshot);
		list_item = new ListItem(label_base + 2, item_state);
		list_item.setId(1);
		items.add(list_item);

		if (capability.motionDetection || capability.soundDetection || capability.tempDetection) {
			// detection label
			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.detection_label));
			item_state.setEnabled(false);
			list_item = new ListItem(label_base, item_state);
			list_item.setId(0);
			items.add(list_item);
		}

		// network label
		item_state = new ItemState();
		item_state.setTitle(getString(StringIds.network_label));
		item_state.setEnabled(false);
		list_item = new ListItem(label_base, item_state);
		list_item.setId(0);
		items.add(list_item);

		if (cameraInfo.localCapability.babyCamDetection) {
			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.baby_cam_detection));
			item_state.setSubtitle("");
			String camID = cameraInfo.getMac().replace(":", "").toLowerCase();
			if (prefs.getBoolean("babycamdetection" + camID, true)) {
				item_state.setRightImageRes(DrawableIds.ic_toggle_on);
			} else {
				item_state.setRightImageRes(DrawableIds.ic_toggle_off);
			}
			list_item = new ListItem(label_base + 4, item_state);
			list_item.setId(9);
			items.add(list_item);
		}

		if (cameraInfo.isLocalDevice()) {
			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.local_live_view));
			item_state.setSubtitle("");
			if (LocalListStore.isLocalLiveViewEnabled(getActivity(), cameraInfo.getMac())) {
				item_state.setRightImageRes(DrawableIds.ic_toggle_on);
			} else {
				item_state.setRightImageRes(DrawableIds.ic_toggle_off);
			}
			list_item = new ListItem(label_base + 4, item_state);
			list_item.setId(10);
			items.add(list_item);

			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.local_live_view_hint));
			list_item = new ListItem(label_base + 10, item_state);
			list_item.setId(0);
			items.add(list_item);
		}

		CameraInfoSource.CameraCapability localCapability = cameraInfo.localCapability;
		if (localCapability.speaker && localCapability.microphone) {
			item_state = new ItemState();
			item_state.setTitle(getString(StringIds.two_way_audio));
			item_state.setSubtitle("");
			boolean bo = DeviceUtils.isTwoWayAudioEnabled(getActivity(), cameraInfo.getMac());
			if(bo){
				item_state.setRightImageRes(DrawableIds.ic_toggle_on);
			}else{
				item_state.setRightImageRes(DrawableIds.ic_toggle_off);
			}
			list_item = new ListItem(label_base += 4, item_state);
			list_item.setId(11);
			items.add(list_item);
			if(bo){
				updateOptionalItem(true);
			}
		}
		return adapter;
	}

	/**
	 * Title bar colors come from CameraData and the title is the settings string; setBarConfig
	 * receives this style.
	 */
	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig style = new FragmentBase.ToolbarConfig();
		style.backgroundColor = cameraData.getTitleBackgroundColor();
		style.titleColor = cameraData.getTitleTextColor();
		style.title = getString(StringIds.settings_title);
		return style;
	}

	/**
	 * Phone layouts use the base title bar. Tablet layouts get an inflated bar with live view,
	 * playback, settings, firmware and remove buttons, with settings marked selected because this
	 * is the settings screen.
	 */
	@Override
	protected void setBarConfig(FragmentBase.ToolbarConfig style) {
		if (getActivity() != null) {
			CameraData data = cameraData;
			if (data != null) {
				if (!data.isTabletLayout()) {
					super.setBarConfig(style);
					return;
				}
				// tablet layout: own title bar with navigation buttons
				View titleView = LayoutInflater.from(getActivity()).inflate(LayoutIds.custom_title_bar, null);
				ViewGroup container = getTopBar();
				TextView titleText = (TextView) titleView.findViewById(ViewIds.txt_title);
				ImageButton liveviewButton = (ImageButton) titleView.findViewById(ViewIds.btn_liveview);
				ImageButton playbackButton = (ImageButton) titleView.findViewById(ViewIds.btn_playback);
				ImageButton settingsButton = (ImageButton) titleView.findViewById(ViewIds.btn_settings);
				ImageButton removeButton = (ImageButton) titleView.findViewById(ViewIds.btn_remove);
				ImageButton firmwareButton = (ImageButton) titleView.findViewById(ViewIds.btn_firmware);
				liveviewButton.setSelected(false);
				playbackButton.setSelected(false);
				settingsButton.setSelected(true);
				removeButton.setSelected(false);
				firmwareButton.setSelected(false);
				// Cloud devices show the firmware and remove buttons and hide playback when their
				// cloud features lack it; local devices only hide playback when their local
				// features lack it, leaving firmware and remove as the layout sets them.
				if (!cameraData.getCameraInfo().isLocalDevice()) {
					if (!cameraData.getCameraInfo().getCloudFeatures().playbackSupported) {
						playbackButton.setVisibility(View.GONE);
					}
					firmwareButton.setVisibility(View.VISIBLE);
					removeButton.setVisibility(View.VISIBLE);
				} else if (!cameraData.getCameraInfo().getLocalFeatures().playbackSupported) {
					playbackButton.setVisibility(View.GONE);
				}
				// The bar is installed only when a style is given; the button listeners below are
				// attached to the inflated view either way.
				if (style != null) {
					titleText.setText(style.title);
					titleText.setTextColor(style.titleColor);
					titleView.setBackgroundColor(style.backgroundColor);
					container.removeAllViews();
					container.addView(titleView);
					container.setVisibility(View.VISIBLE);
				}
				liveviewButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((HostActivity) getActivity()).navigateTo("CamLiveview");
					}
				});
				playbackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each navigation button reuses a fragment already registered under its
						// tag and otherwise opens a new one under that tag, so a second tap
						// navigates to the existing one instead of opening another.
						if (((HostActivity) getActivity()).findFragment("PlaybackMainpageLand") != null) {
							((HostActivity) getActivity()).navigateTo("PlaybackMainpageLand");
							return;
						}
						openFragment(new PlaybackMainPage(), "PlaybackMainpageLand");
					}
				});
				firmwareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((HostActivity) getActivity()).findFragment("CamFirmware") != null) {
							((HostActivity) getActivity()).navigateTo("CamFirmware");
							return;
						}
						openFragment(new FirmwareFragment(cameraData), "CamFirmware");
					}
				});
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((HostActivity) getActivity()).findFragment("CamRemoveDevice") != null) {
							((HostActivity) getActivity()).navigateTo("CamRemoveDevice");
							return;
						}
						openFragment(new RemoveDeviceFragment(), "CamRemoveDevice");
					}
				});
			}
		}
	}
	protected boolean isHeaderVisible() {
		return false;
	}

	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
		return null;
	}
	
	@Override
	public void onRefresh() {
	}
	protected void onStartHook() {

	}
	protected void onStopHook() {
	}
	protected void onUpdateHook() {
	}

	/**
	 * Clears the published record info, closes any dialog still showing, and, when the camera
	 * supports PTZ, reports the final reversal setting to analytics as 1 or 0, using the same true
	 * default as the list.
	 */
	@Override
	public void onDestroy() {
		setData("id_camera_recordinfo", null);
		if (editNameDialog != null && editNameDialog.isShowing()) {
			editNameDialog.dismiss();
		}
		if (snapshotDialog != null && snapshotDialog.isShowing()) {
			snapshotDialog.dismiss();
		}
		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
		}
		// prefs and capability are only set in createAdapter, so both are checked before the PTZ
		// report.
		if (prefs != null && capability != null && capability.ptz) {
			if (prefs.getBoolean("ptzreversed", true)) {
				Analytics.getInstance(getActivity()).sendEvent("Device_Setting", "Reverse_PT_Control", "1", 1L);
			} else {
				Analytics.getInstance(getActivity()).sendEvent("Device_Setting", "Reverse_PT_Control", "0", 1L);
			}
		}
		super.onDestroy();
	}

	@Override
	protected PullRefreshListFragment.ListPageConfig createListConfig() {
		return null;
	}

	/**
	 * Pull-to-refresh is off; the list changes only through camera replies and taps.
	 */
	@Override
	protected boolean isRefreshEnabled() {
		return false;
	}

	/**
	 * Shows a wait view whose timeout posts WaitView_Timeout, then asks the camera to switch. The
	 * reply's mode and SSID go to the EXTENDERMODE case, which closes the wait view and rebuilds
	 * the row from the mode the camera reports, so the tapped toggle ends up showing the camera's
	 * answer.
	 */
	private void setExtenderMode(final boolean enabled) {
		WaitDialogHelper.showWaitView(getActivity(), true, getString(StringIds.please_wait), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
			@Override
			public void onTimeout() {
				handler.sendMessage(handler.obtainMessage(0, ActionType.WaitView_Timeout));
			}
		});
		cameraApi.setExtenderMode(enabled, new ExtenderModeController.ExtenderModeCallback() {
			@Override
			public void onResult(int mode, String ssid) {
				extenderLoadPending = true;
				extenderName = ssid;
				handler.sendMessage(handler.obtainMessage(mode, ActionType.EXTENDERMODE));
			}
		});
	}

	private void onExtenderUpdated() {
	}

	/**
	 * Drops the cached image stored under the colonless lowercase MAC, puts whatever DeviceUtils
	 * now provides on the thumbnail row, and notifies the host with id_updatedevice. It runs from
	 * the RESETIMAGE case, which closes the wait view afterwards.
	 */
	private void resetImage(){
		String camID = cameraInfo.getMac().replace(":", "").toLowerCase();
		ImageLoader.getInstance(getActivity()).evict(camID);
		ListItem listItem = adapter.findItemById(ITEM_THUMB);
		if (listItem != null) {
			ItemState item_state = (ItemState) listItem.getData();
			if (item_state == null) return;
			Bitmap snapshot = DeviceUtils.getDeviceImage(getActivity(), cameraData);
			if (snapshot == null)
				item_state.setImageRes(0);
			else
				item_state.setBitmap(snapshot);
			refreshAdapter();
		}
		((HostActivity) getActivity()).sendEvent("id_updatedevice", null);
	}
	
	/**
	 * A new dialog is made only when none exists or the old one is closed, so an error arriving
	 * while another is on screen is dropped rather than stacked.
	 */
	private void showErrorDialog(String title, String message) {
		if(messageDialog==null || (messageDialog!=null && !messageDialog.isShowing())){
			messageDialog = ((HostActivity) getActivity()).createMessageDialog(getString(StringIds.dialog_title), title, message, new CustomDialog.DialogActionListener() {

				@Override
				public void onViewClick(View view) {
					// Only the close tag dismisses; the tag is the Integer that CustomDialog sets
					// on its buttons.
					int tag = (Integer) view.getTag();

					if (tag == CustomDialog.TAG_CLOSE) {
						messageDialog.dismiss();
					}
				}

				@Override
				public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
				}

				@Override
				public void onItemClick2(AdapterView parent, View view, int position, long id) {
				}
				
			}, false);
			messageDialog.show();
		}
	}

	/**
	 * Takes the snapshot just stored in ImageLoader, shrinks it to the width of the bitmap the
	 * thumbnail row currently shows, stores the smaller copy under the same key and puts it on the
	 * row. It relies on the row already holding a bitmap, since that width sets the target size.
	 */
	private void updateSnapshotImage() {
		ListItem listItem = adapter.findItemById(ITEM_THUMB);
		if (listItem != null) {
			String mac = cameraInfo.getMac().replace(":", "").toLowerCase();
			Bitmap bitmap = ImageLoader.getInstance(getActivity()).getCached(mac);
			ItemState item = (ItemState) listItem.getData();
			bitmap = DeviceUtils.shrinkBitmap(item.getBitmap().getWidth(), bitmap);
			ImageLoader.getInstance(getActivity()).store(mac, bitmap);
			item.setBitmap(bitmap);
			refreshAdapter();
			((HostActivity) getActivity()).sendEvent("id_updatedevice", null);
		}
	}

	/**
	 * Republishes the current items after in-place edits to row state.
	 */
	private void refreshAdapter() {
		adapter.setItems(items);
	}

	/**
	 * Adds the id-14 extender hint row when show is true and the adapter knows no such row, and
	 * removes it when show is false. The index reported by the adapter is used directly on items,
	 * so both must list rows in the same order.
	 */
	private void updateExtenderItem(boolean show) {
		int labelBase = cameraData.isTabletLayout() ? 1 : 0;

		if(labelBase==1){
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}

		int idx = adapter.indexOfItemId(14);
		if (show) {
			if (idx == -1) {
				ItemState item = new ItemState();
				item.setTitle(getString(StringIds.extender_hint));
				item.setEnabled(false);
				ListItem newItem = new ListItem(labelBase + 10, item);
				newItem.setId(14);
				items.add(newItem);
			}
		} else {
			if (idx >= 0) {
				items.remove(idx);
			}
		}
	}

	/**
	 * Same add-or-remove logic as updateExtenderItem, applied to the id-12 two-way audio hint row.
	 */
	private void updateOptionalItem(boolean show) {
		int labelBase = cameraData.isTabletLayout() ? 1 : 0;
		
		if(labelBase==1){
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}
		
		int idx = adapter.indexOfItemId(12);
		if (show) {
			if (idx == -1) {
				ItemState item = new ItemState();
				item.setTitle(getString(StringIds.two_way_audio_hint));
				item.setEnabled(false);
				ListItem newItem = new ListItem(labelBase + 10, item);
				newItem.setId(12);
				items.add(newItem);
			}
		} else {
			if (idx >= 0) {
				items.remove(idx);
			}
		}
	}
	
	/**
	 * Sends LED_KEY set to on or off; the reply is not inspected, and the LULLABY_SET_LED case
	 * only closes the wait view, so the row keeps the state chosen on tap.
	 */
	private void setLed(final boolean enable) {
		WaitDialogHelper.showWaitView(getActivity(), true, getString(StringIds.please_wait), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
			@Override
			public void onTimeout() {
				handler.sendMessage(handler.obtainMessage(0, ActionType.WaitView_Timeout));
			}
		});
		Map<String, String> map = new HashMap<String, String>();
		map.put(SystemToolsController.LED_KEY, enable ? "on" : "off");
		cameraApi.setLed(map, new SystemToolsController.ConfigMapListener() {
			@Override
			public void onResult(Map map) {
				handler.sendMessage(handler.obtainMessage(0, ActionType.LULLABY_SET_LED));
			}
		});
	}

	/**
	 * Sends the requested state and republishes id_camera_privacy_mode from the reply using the
	 * 1/yes rule; a map without enable counts as off, and a null map leaves the shared value
	 * alone. The handler case then closes the wait view.
	 */
	private void setPrivacyMode(final boolean enable) {
		WaitDialogHelper.showWaitView(getActivity(), true, getString(StringIds.please_wait), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
			@Override
			public void onTimeout() {
				handler.sendMessage(handler.obtainMessage(0, ActionType.WaitView_Timeout));
			}
		});
		cameraApi.setPrivacyMode(enable, new SystemToolsController.ConfigMapListener() {
			@Override
			public void onResult(Map map) {
				if (map != null) {
					String value = (String) map.get("enable");
					if(value!=null){
						value = value.toLowerCase();
						if (value.equals("1") || value.equals("yes")) {
							setData("id_camera_privacy_mode", true);
						} else {
							setData("id_camera_privacy_mode", false);
						}
					}else{
						setData("id_camera_privacy_mode", false);
					}
				}
				handler.sendMessage(handler.obtainMessage(0, ActionType.SET_PRIVACYMODE));
			}
		});
	}
	
	/**
	 * Sends the chime state and closes the wait view on reply; the reply contents are not read.
	 */
	private void setStartupChime(final boolean enable) {
		WaitDialogHelper.showWaitView(getActivity(), true, getString(StringIds.please_wait), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
			@Override
			public void onTimeout() {
				handler.sendMessage(handler.obtainMessage(0, ActionType.WaitView_Timeout));
			}
		});
		cameraApi.setStartupChime(enable, new SystemToolsController.ConfigMapListener() {
			@Override
			public void onResult(Map map) {
				handler.sendMessage(handler.obtainMessage(0, ActionType.SET_STARTUP_CHIME));
			}
		});
	}

	/**
	 * Dispatches taps by row id: the position argument is looked up with findItemById, not used as
	 * a list index. Navigation rows open another fragment; toggle rows flip their icon, persist or
	 * send the new state, then republish the list.
	 */
	private class ItemListener implements ItemEventListener {
		@Override
		public void onItemEvent(ListItem.ListItemEvent event, int position, Object data) {
			ListItem listItem = adapter.findItemById(position);
			if (listItem != null) {
				ItemState item = (ItemState) listItem.getData();
				if (item == null) return;
				if (position == ITEM_THUMB) {
					// Left-image clicks on the name row open the snapshot dialog unless the camera
					// data is read-only; item clicks on that row open the rename dialog.
					if (event == ListItem.ListItemEvent.EVENT_IMG_LEFT_CLICK) {
						if(cameraData.isReadOnly())
							return;
						else
							showSnapshotDialog();
					} else if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK) {
						showEditNameDialog();
					}
				} else if (position == 2) {
					openFragment(new TimezoneSettingFragment(), "CamTimezone");
				} else if (position == 3) {
					// A reminder screen with hint type 1 replaces the Wi-Fi settings when the
					// camera is not local, the phone's current SSID differs from the camera's, and
					// the connection is not a local tunnel; for example a cloud camera on network
					// A, viewed from a phone on network B over a non-local tunnel, gets the
					// reminder.
					String currSSID = WifiUtil.getCurrentSsid(getActivity());
					if (!cameraInfo.isLocalDevice() &&
							!currSSID.equals(cameraState.ssid) && 
							cameraInfo.getConnectionType() != TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL) {
						CameraHintFragment chf = new CameraHintFragment();
						chf.setHintType(1);
						openFragment(chf, "CamWifiReminding");
					} else {
						openFragment(new CamWifiSetting(), "CamWiFiSetting");
					}
				} else if (position == 4) {
					openFragment(new MotionDetectionFragment(), "CamMotionDetection");
				} else if (position == 5) {
					openFragment(new SoundDetectionFragment2(), "CamSoundDetection");
				} else if (position == 6) {
					openFragment(new TempDetectionFragment(), "CamTempDetection");
				} else if (position == 7) {
					if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK || event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						// The new state is the opposite of what the icon shows: an off icon means
						// turn on.
						if (item.getRightImageRes() == DrawableIds.ic_toggle_off) {
							item.setRightImageRes(DrawableIds.ic_toggle_on);
							setLed(true);
						} else {
							item.setRightImageRes(DrawableIds.ic_toggle_off);
							setLed(false);
						}
						refreshAdapter();
					}
				} else if (position == 8) {
					if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK || event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						if (item.getRightImageRes() == DrawableIds.ic_toggle_off) {
							item.setRightImageRes(DrawableIds.ic_toggle_on);
							// commit writes synchronously, so the value is stored before the list
							// is republished and before onDestroy reads it for analytics.
							prefs.edit().putBoolean("ptzreversed", true).commit();
						} else {
							item.setRightImageRes(DrawableIds.ic_toggle_off);
							prefs.edit().putBoolean("ptzreversed", false).commit();
						}
						refreshAdapter();
					}
				} else if (position == 9) {
					if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK || event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						String camID = cameraInfo.getMac().replace(":", "").toLowerCase();
						if (item.getRightImageRes() == DrawableIds.ic_toggle_off) {
							item.setRightImageRes(DrawableIds.ic_toggle_on);
							prefs.edit().putBoolean("babycamdetection" + camID, true).commit();
						} else {
							item.setRightImageRes(DrawableIds.ic_toggle_off);
							prefs.edit().putBoolean("babycamdetection" + camID, false).commit();
						}
						refreshAdapter();
					}
				} else if (position == 10) {
					if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK || event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						if (item.getRightImageRes() == DrawableIds.ic_toggle_off) {
							item.setRightImageRes(DrawableIds.ic_toggle_on);
							// Enabling also registers the camera in the local list; disabling only
							// clears the flag and leaves the camera registered.
							LocalListStore.setLocalLiveViewEnabled(getActivity(), cameraInfo.getMac(), true);
							LocalListStore.addCamera(getActivity(), cameraInfo.getMac());
						} else {
							item.setRightImageRes(DrawableIds.ic_toggle_off);
							LocalListStore.setLocalLiveViewEnabled(getActivity(), cameraInfo.getMac(), false);
						}
						refreshAdapter();
					}
				} else if (position == 11) {
					if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK || event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						if (item.getRightImageRes() == DrawableIds.ic_toggle_off) {
							item.setRightImageRes(DrawableIds.ic_toggle_on);
							DeviceUtils.setTwoWayAudioEnabled(getActivity(), cameraInfo.getMac(), true);
							cameraInfo.setTwoWayAudio(true);
						} else {
							item.setRightImageRes(DrawableIds.ic_toggle_off);
							DeviceUtils.setTwoWayAudioEnabled(getActivity(), cameraInfo.getMac(), false);
							cameraInfo.setTwoWayAudio(false);
						}
						// The hint row follows the stored value read back after the write, not the
						// icon.
						updateOptionalItem(DeviceUtils.isTwoWayAudioEnabled(getActivity(), cameraInfo.getMac()));
						refreshAdapter();
					}
				} else if (position == 13) {
					if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK || event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						if (item.getRightImageRes() == DrawableIds.ic_toggle_off) {
							item.setRightImageRes(DrawableIds.ic_toggle_on);
							// The icon flips at once, but the EXTENDERMODE reply rebuilds the row
							// from the mode the camera reports.
							setExtenderMode(true);
						} else {
							item.setRightImageRes(DrawableIds.ic_toggle_off);
							setExtenderMode(false);
						}
						refreshAdapter();
					}
				} else if (position == 15) {
					if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK || event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						if (item.getRightImageRes() == DrawableIds.ic_toggle_off) {
							item.setRightImageRes(DrawableIds.ic_toggle_on);
							setPrivacyMode(true);
						} else {
							item.setRightImageRes(DrawableIds.ic_toggle_off);
							setPrivacyMode(false);
						}
						refreshAdapter();
					}
				} else if (position == 16) {
					openFragment(new ChangeCameraPasswordFragment(cameraData), "CamChangePassword");
				} else if (position == 17) {
					if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK || event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						if (item.getRightImageRes() == DrawableIds.ic_toggle_off) {
							item.setRightImageRes(DrawableIds.ic_toggle_on);
							setStartupChime(true);
						} else {
							item.setRightImageRes(DrawableIds.ic_toggle_off);
							setStartupChime(false);
						}
						refreshAdapter();
					}
				}
				else if(position == 18) {
					if (event == ListItem.ListItemEvent.EVENT_ITEM_CLICK || event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						String camID = cameraInfo.getMac().replace(":", "").toLowerCase();
						if (item.getRightImageRes() == DrawableIds.ic_toggle_off) {
							item.setRightImageRes(DrawableIds.ic_toggle_on);
							DeviceUtils.setBabyAudioEnabled(getActivity(), cameraInfo.getMac(), true);
							
						} else {
							item.setRightImageRes(DrawableIds.ic_toggle_off);
							DeviceUtils.setBabyAudioEnabled(getActivity(), cameraInfo.getMac(), false);
						}
						refreshAdapter();
					}
				
				}
			}
		}
	}

	/**
	 * Opens a rename dialog prefilled with the current name, or does nothing if one is already
	 * showing. Confirming with a blank or whitespace-only name does nothing and leaves the dialog
	 * open; a non-blank name is kept untrimmed, the keyboard is hidden and the dialog closed.
	 */
	private void showEditNameDialog(){
		if(editNameDialog!=null && editNameDialog.isShowing()){
			AppLog.Verbose(TAG, "ShowEditNameDialog", "mEditNameDialog exists");
			return;
		}
		View mView = LayoutInflater.from(getActivity()).inflate(LayoutIds.dialog_edit_name, null);	
		TextView textview = (TextView) mView.findViewById(ViewIds.txt_label);
		textview.setText(getString(StringIds.enter_device_name));
		final EditText nameInput = (EditText) mView.findViewById(ViewIds.edit_name);
		nameInput.setText(cameraInfo.getName());
		TextView namedesc = (TextView) mView.findViewById(ViewIds.txt_description);
		namedesc.setVisibility(View.GONE);
		editNameDialog = ((HostActivity) getActivity()).createViewDialog(mView, getString(StringIds.rename_title), getString(StringIds.ok), getString(StringIds.cancel), new CustomDialog.DialogActionListener() {

			@Override
			public void onViewClick(View view) {
				int tag = (Integer) view.getTag();

				if(tag == CustomDialog.TAG_CANCEL){
					editNameDialog.dismiss();
				} else if( tag == CustomDialog.TAG_CONFIRM ){
					if (nameInput.getText().toString().trim().length() > 0) {
					    newDeviceName = nameInput.getText().toString();
					    ((InputMethodManager)getActivity().getSystemService("input_method")).hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
					    editNameDialog.dismiss();
						// An unchanged name closes the dialog without any request or wait view.
						if(!cameraInfo.getName().equals(newDeviceName)) {
							WaitDialogHelper.showWaitView(getActivity(), true, getString(StringIds.please_wait), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
								@Override
								public void onTimeout() {
									handler.sendMessage(handler.obtainMessage(0, ActionType.WaitView_Timeout));
								}
							});
							// On reply the account copy of the name is updated first when the
							// phone is online: for a cloud device whenever an API client exists,
							// for a local device only if the signed-in account has a non-empty
							// user name and password. The fragment registers as listener so
							// onApiResult sees the 1058 result; this runs before the camera's
							// answer is checked.
							cameraApi.setDeviceName(newDeviceName, new DeviceInfoController.NameCallback() {
								@Override
								public void onResult(String name) {
									try {
										if (!cameraInfo.isLocalDevice()) {
											if(WifiUtil.isNetworkConnected(getActivity()) && WifiUtil.isInternetAvailable(getActivity())){
												String CameraId = String.valueOf(cameraInfo.getDeviceId());
												if(cameraData != null && cameraData.getApiClient() !=null) {
													((OpenApiHelper) cameraData.getApiClient()).addListener(CamSettingsFragment.this);
													((OpenApiHelper) cameraData.getApiClient()).updateDeviceInfo(CameraId, newDeviceName, 1058);
												}
											}
										} else if(cameraInfo.isLocalDevice()){
											if(WifiUtil.isNetworkConnected(getActivity()) && WifiUtil.isInternetAvailable(getActivity())) {
												if(cameraData != null && cameraData.getApiClient() !=null) {
													UserAccount User = ((OpenApiHelper) cameraData.getApiClient()).getAccount();
													if(User!=null && User.getUserName()!=null && !User.getUserName().isEmpty() && User.getPassword()!=null && !User.getPassword().isEmpty()){
														String CameraId = String.valueOf(cameraInfo.getDeviceId());
														((OpenApiHelper) cameraData.getApiClient()).addListener(CamSettingsFragment.this);
														((OpenApiHelper) cameraData.getApiClient()).updateDeviceInfo(CameraId, newDeviceName, 1058);
													}
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									// A null name from the camera is the camera-side failure;
									// otherwise both changed-name flags are published, cameraInfo
									// takes the new name, and RENAMESUCCESS updates the row from
									// it.
									if (name == null) {
										handler.sendMessage(handler.obtainMessage(0, ActionType.C_RENAMEFAIL));
									} else {
										setData("changed_device_name_remote", "1");
										setData("changed_device_name_local", "1");
										cameraInfo.setName(newDeviceName);
										handler.sendMessage(handler.obtainMessage(0, ActionType.RENAMESUCCESS));
									}
								}
							});
						}
					}
				}
			}

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onItemClick2(AdapterView parent, View view, int position, long id) {
			}
			
		}, false);
		editNameDialog.show();
	}
	
	/**
	 * Offers taking a fresh snapshot or resetting the thumbnail; the reset button is hidden when
	 * no device image exists. Both paths show a wait view, finish through the handler, and close
	 * this dialog.
	 */
	private void showSnapshotDialog(){
		View mView = LayoutInflater.from(getActivity()).inflate(LayoutIds.dialog_snapshot, null);
		Button photo = (Button) mView.findViewById(ViewIds.btn_take_snapshot);
		final Button file = (Button) mView.findViewById(ViewIds.btn_reset_snapshot);
		if (DeviceUtils.isDeviceImageMissing(getActivity(), cameraData)) {
			file.setVisibility(View.GONE);
		} else {
			file.setVisibility(View.VISIBLE);
		}
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WaitDialogHelper.showWaitView(getActivity(), true, getString(StringIds.updating_snapshot), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
					@Override
					public void onTimeout() {
						handler.sendMessage(handler.obtainMessage(0, ActionType.WaitView_Timeout));
					}
				});
				// The bitmap is stored in ImageLoader under the colonless lowercase MAC before
				// SNAPSHOT_SUCCESS is posted, because updateSnapshotImage reads it back from
				// there; a null bitmap counts as failure.
				cameraApi.getThumbnailAsync(new BitmapController.BitmapCallback() {
					@Override
					public void onFailure() {
						AppLog.Verbose(TAG, "getBitmap", "GetBitmapFail");
						handler.sendMessage(handler.obtainMessage(0, ActionType.SNAPSHOT_FAIL));
						snapshotDialog.dismiss();
					}

					@Override
					public void onSuccess(Bitmap bitmap) {
						AppLog.Verbose(TAG, "getBitmap", "GetBitmapSuccess");
						if (bitmap != null) {
							String camID = cameraInfo.getMac().replace(":", "").toLowerCase();
							ImageLoader.getInstance(getActivity()).store(camID, bitmap);
							handler.sendMessage(handler.obtainMessage(0, ActionType.SNAPSHOT_SUCCESS));
						} else {
							handler.sendMessage(handler.obtainMessage(0, ActionType.SNAPSHOT_FAIL));
						}
						snapshotDialog.dismiss();
					}
				});
			}
		});
		file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WaitDialogHelper.showWaitView(getActivity(), true, getString(StringIds.updating_snapshot), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
					@Override
					public void onTimeout() {
						handler.sendMessage(handler.obtainMessage(0, ActionType.WaitView_Timeout));
					}
				});
				// The reset itself is done by the RESETIMAGE case on the handler's thread, which
				// also closes the wait view.
				handler.sendMessage(handler.obtainMessage(0, ActionType.RESETIMAGE));
		
				snapshotDialog.dismiss();
			}
		});
		snapshotDialog = ((HostActivity) getActivity()).createViewDialog(mView, getString(StringIds.snapshot_title), null, null, new CustomDialog.DialogActionListener() {

			@Override
			public void onViewClick(View view) {
			}

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onItemClick2(AdapterView parent, View view, int position, long id) {
			}
			
		}, true);
		snapshotDialog.show();
	}
	
	/**
	 * Handles OpenApiHelper replies for this fragment. Status 533 and 431 close the wait view and
	 * send the maintenance or service-shutdown event to the host; otherwise a reply with error
	 * code 1058, the code passed to updateDeviceInfo on rename, unregisters this listener and
	 * reports an account-side rename failure when its status is not 200.
	 */
	@Override
	public void onApiResult(int commandCode, Object obj){
		OpenApiUtils.ApiResponse sObj = (OpenApiUtils.ApiResponse)obj;
		
		if (sObj != null && sObj.getStatusCode() == 533) {
			WaitDialogHelper.showWaitView(getActivity(), false, "", 0, null);
			((HostActivity) getActivity()).sendEvent("id_maintenance", null);
		}
		else if (sObj != null && sObj.getStatusCode() == 431) {
			WaitDialogHelper.showWaitView(getActivity(), false, "", 0, null);
			((HostActivity) getActivity()).sendEvent("id_service_shutdown", null);
		}
		else if(sObj.getErrorCode() == 1058){
			try{
				((OpenApiHelper) cameraData.getApiClient()).removeListener(this);
				if(sObj.getStatusCode() != 200) {
					handler.sendMessage(handler.obtainMessage(0, ActionType.A_RENAMEFAIL));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
