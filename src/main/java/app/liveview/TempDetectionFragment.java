/*
 * Shows a temperature-detection settings list for one camera, loads the camera's current threshold
 * values, and lets the user toggle detection, open the threshold editor and save or discard edits.
 * The shared CameraSettings from CameraData is the working copy that edits go into. The fields
 * detectionEnabled, lowThreshold, highThreshold and celsius hold the last loaded or saved
 * baseline, and dirty records a detected difference; the Cancel/Save bar is shown only while dirty
 * is true. Camera replies arrive through listener callbacks that post MessageType messages to
 * ActionHandler, which updates the baseline and the dialogs. onCreateView must run first, because
 * it fetches the shared data, the service and the bar config that the other steps read.
 */
package app.liveview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.tracking.Analytics;
import app.camera.CameraCommands;
import app.camera.TempDetectionController;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.log.TunnelSettings;
import camera.connection.ComponentRegistry;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.DeviceListAdapter;
import com.drarano.mydlink.common.ItemState;
import com.drarano.mydlink.common.WaitDialogHelper;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraSettings;
import app.device.MessageType;
import res.DrawableIds;
import res.StringIds;

public class TempDetectionFragment extends PullRefreshListFragment {
	/**
	 * Rows handed to the adapter; created in createAdapter and cleared and refilled by buildItems,
	 * so it is null until createAdapter has run.
	 */
	private List items = null;
	private static String TAG = "CamTempDetection";
	
	/**
	 * Set by navigateBack so that confirming the discard dialog goes on to leave the screen;
	 * cleared when the user chooses to stay.
	 */
	private boolean leaving = false;
	/**
	 * Set in onPause; together with loaded it makes loadSettings skip the camera query when the
	 * view is created again after a pause.
	 */
	private boolean paused = false;
	private boolean loaded = false;
	/**
	 * True while a difference between the working settings and the baseline has been detected; it
	 * decides whether back navigation asks to discard.
	 */
	private boolean dirty = false;
	/**
	 * Baseline values from the last load or successful save; applySettings copies them back into
	 * settings to discard edits, and onResume compares settings against the three threshold
	 * fields.
	 */
	private boolean detectionEnabled = false;
	private int lowThreshold = 0;
	private int highThreshold = 0;
	private boolean celsius = true;
	private CameraInfo camera;
	private CameraData cameraData;
	private CameraSettings settings;
	private CameraCommands cameraService;

	//----[List]--------------------------------------------------------------
	private DeviceListAdapter adapter;
	/**
	 * Cancel/Save bar shown while there are unsaved changes; passing null to applyBottomBarConfig
	 * hides it instead.
	 */
	private BottomBarFragment.BottomBarConfig bottomBarConfig;

	//----[Dialogs]-----------------------------------------------------------
	private CustomDialog dialog;
	/**
	 * Posts camera replies and timeouts back to the thread whose Looper this Handler was bound to
	 * when the fragment was constructed.
	 */
	private final ActionHandler handler = new ActionHandler(this);


	/**
	 * Holds the fragment only weakly, so a pending message does not keep a destroyed fragment
	 * alive; messages that arrive after it is collected do nothing.
	 */
	private static class ActionHandler extends Handler {
		private final WeakReference owner;

		public ActionHandler(TempDetectionFragment fragment) {
			owner = new WeakReference(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				TempDetectionFragment fragment = (TempDetectionFragment)owner.get();

				if (fragment != null) {
					// Every sender in this file puts a MessageType in obj; what is read only for
					// SAVE_SUCCESS.
					MessageType type = (MessageType)msg.obj;
					
					switch (type) {
					// The load has finished, with or without data: only the wait view is hidden.
					case TEMPMODE:
						WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
						break;
					case SAVE_SUCCESS:
						WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
						
						// msg.what carries the saved enable state
						fragment.settings.enabled = msg.what;
						if (fragment.settings.enabled == 1) {
							fragment.detectionEnabled = true;
							Analytics.getInstance(fragment.getActivity()).sendEvent("TD_Main",
									"TD_Switch",
									"1",
									1L);
						}
						else {
							fragment.detectionEnabled = false;
							Analytics.getInstance(fragment.getActivity()).sendEvent("TD_Main",
									"TD_Switch",
									"0",
									1L);
						}
						
						// The saved values become the new baseline, so dirty is cleared and the
						// bar hidden. onRightButtonClick2 posts this message with what 1, so
						// enabled becomes 1 and the event reports the switch as on.
						fragment.lowThreshold = fragment.settings.lowThreshold;
						fragment.highThreshold = fragment.settings.highThreshold;
						fragment.celsius = fragment.settings.celsius;
						
						fragment.paused = false;
						fragment.dirty = false;
						fragment.applyBottomBarConfig(null);
						break;
					case SAVE_FAIL:
						WaitDialogHelper.showWaitView(fragment.getActivity(), false, "", 0, null);
						fragment.showErrorDialog(fragment.getString(StringIds.error), fragment.getString(StringIds.save_failed));
						break;
					// Sent by the wait-view timeout callbacks; this case only opens the error
					// dialog.
					case WaitView_Timeout:
						fragment.showErrorDialog(fragment.getString(StringIds.error), fragment.getString(StringIds.request_timeout));
						break;
					default:
						break;
					}
				}
			}
			catch (Exception e) {
				// A null obj or one that is not a MessageType throws here, and the exception is
				// logged rather than rethrown.
				e.printStackTrace();
				TunnelSettings.logStageB(TAG, "mActionHandler", "Exception: " + e.getMessage());
			}

			super.handleMessage(msg);
		}
	}
	
	/**
	 * Reacts to row clicks: a right-image click on view id 0 flips the switch, and a click on view
	 * id 2 opens the threshold editor; ids with no row, or rows without state, are ignored.
	 */
	private class ItemListener implements ItemEventListener {

		@Override
		public void onItemEvent(ListItem.ListItemEvent event, int viewId, Object object) {
			ListItem listItem = adapter.findItemById(viewId);
			
			if (listItem == null) 
				return;
			
				ItemState state = (ItemState)listItem.getItemState();
				if (state == null) 
					return;
				
				if (viewId == 0) 
				{
					if (event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
						// dirty is recomputed from the switch alone and is true only when the new
						// state differs from the baseline. Example: with the baseline on, tapping
						// the on switch sets enabled 0 and, since detectionEnabled is true, marks
						// dirty and shows the bar; tapping again returns to on and hides it.
						dirty = false;
						if (state.getRightImageRes() == DrawableIds.switch_off) {
							state.setRightImageRes(DrawableIds.switch_on);
							settings.enabled = 1;
							if (!detectionEnabled) {
								dirty = true;
							}
						} else {
							state.setRightImageRes(DrawableIds.switch_off);
							settings.enabled = 0;
							if (detectionEnabled) {
								dirty = true;
							}
						}
						
						if (dirty)
							applyBottomBarConfig(bottomBarConfig);
						else
							applyBottomBarConfig(null);
						
						// Update items
						buildItems();
						
						// The adapter is handed the refilled list so it redraws the rebuilt rows.
						adapter.setItems(items);
					}
				}
				else if (viewId == 2) 
				{
					// The editor writes straight into the shared settings; onResume picks up the
					// changes when this fragment comes back.
					openFragment(new TempThresholdFragment(), "CamTemperature");
				}
			
			return;
		}
	}
	
	/**
	 * Shows at most one alert at a time: if a dialog is already showing, the new error is dropped.
	 */
	private void showErrorDialog(String title, String message) {
		if ((dialog != null) && (dialog.isShowing() == true))
			return;
		
		dialog = ((HostActivity)getActivity()).createAlertDialog(getString(StringIds.notice), title, message, new CustomDialog.DialogActionListener() {
			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onItemClick2(AdapterView parent, View view, int position, long id) {
			}

			@Override
			public void onViewClick(View view) {
				if ((Integer) view.getTag() == CustomDialog.TAG_ID_1702) {	// Single button
					dialog.dismiss();
				}
			}
		}, false);
		dialog.show();
	}

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig barConfig = new FragmentBase.ToolbarConfig();
		
		barConfig.backgroundColor = cameraData.getBackgroundColor();
		barConfig.titleColor = cameraData.getTitleColor();
		barConfig.title = getString(StringIds.temp_detection_title);
		
		return barConfig;
	}

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
		return null;
	}

	@Override
	protected void onLeftButtonClick() {
		
	}

	@Override
	protected void onLeftButtonClick2() {
		
		// The dialog field is reused, so any dialog still showing is closed before the discard
		// confirmation replaces it.
		if ((dialog != null) && (dialog.isShowing() == true))
			dialog.dismiss();
		
		dialog = ((HostActivity)getActivity()).createConfirmDialog(getString(StringIds.cancel), getString(StringIds.discard_changes), null, getString(StringIds.discard), new CustomDialog.DialogActionListener() {

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onItemClick2(AdapterView parent, View view, int position, long id) {
			}

			@Override
			public void onViewClick(View view) {
				if ((Integer) view.getTag() == CustomDialog.TAG_ID_1701) {	// Cancel button: stay
					leaving = false;
					dialog.dismiss();
				} else if ((Integer) view.getTag() == CustomDialog.TAG_ID_1700) {	// Confirm button: discard changes
					// Discarding hides the bar, copies the baseline back into settings, which also
					// clears dirty, and rebuilds the rows.
					applyBottomBarConfig(null);
					
					applySettings();
					
					buildItems();
					adapter.setItems(items);
					
					dialog.dismiss();
					
					// Navigate back
					if (leaving) {
						// navigateBack runs again, now with dirty false from applySettings, so it
						// goes straight to the parent's back navigation.
						navigateBack();
					}
				}
			}
			
		}, false);
		dialog.show();
		
		// "Back" closes the dialog without leaving; all keys are consumed
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  
	        // onKey监听

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					leaving = false;
					dialog.dismiss();
				}
				
				return true;
			}
		});

	}

	@Override
	protected void onOkClick() {
		
	}

	@Override
	protected void onRightButtonClick() {
		
	}

	@Override
	protected void onRightButtonClick2() {
		
		// Shows a saving wait view with a timeout, then sends the thresholds and unit from the
		// working settings; the enable parameter is the fixed string yes.
		WaitDialogHelper.showWaitView(this.getActivity(), true, this.getString(StringIds.saving), WaitDialogHelper.timeoutMs, new DialogFactory.TimeoutCallback(){
			@Override
			public void onTimeout() {
				handler.sendMessage(handler.obtainMessage(0, MessageType.WaitView_Timeout));
			}
		});

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("enable", "yes");
		parameters.put("high_threshold", "" + settings.highThreshold);
		parameters.put("low_threshold", "" + settings.lowThreshold);
		// The unit goes out as C when celsius is true and as F otherwise, the same letters
		// loadSettings parses back.
		parameters.put("unit", (settings.celsius == true) ? "C" : "F");

		cameraService.sendNetworkConfig(parameters, new TempDetectionController.TempMapListener() {
			@Override
			public void onResult(Map map) {
				// A null map is the only failure signal; any non-null map counts as a successful
				// save.
				if (map == null) {
					TunnelSettings.logStageC(TAG, "setTempDetection", "return null");
					handler.sendMessage(handler.obtainMessage(0, MessageType.SAVE_FAIL));
				} else {
					handler.sendMessage(handler.obtainMessage(1, MessageType.SAVE_SUCCESS));
				}
			}
		});
		
	}

	@Override
	protected boolean isRefreshEnabled() {
		return false;
	}

	@Override
	public void navigateBack() {
		// The intent to leave is marked first, so that if the discard dialog is shown, confirming
		// it finishes the navigation.
		leaving = true;
		
		if (dirty) {
			onLeftButtonClick2();
		}
		else {
			super.navigateBack();
		}
	}
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	protected PullRefreshListFragment.ListPageConfig createListConfig() {
		return null;
	}
	
	/**
	 * Reverts the working settings to the baseline and clears dirty; the bottom bar is left to the
	 * caller.
	 */
	private void applySettings() {
		dirty = false;
		if (detectionEnabled) {
			settings.enabled = 1;
		}else {
			settings.enabled = 0;
		}
		
		settings.lowThreshold = lowThreshold;
		settings.highThreshold = highThreshold;
		settings.celsius = celsius;
	}
	
	/**
	 * Rebuilds the two rows from scratch; it needs items from createAdapter, so it must not run
	 * before createAdapter.
	 */
	private void buildItems() {
		ListItem listItem;
		ItemState itemState;
		int baseId = 0;
		
		// Clear old items
		items.clear();
		
		// Base offset
		baseId = 1;
		
		// Compact mode shifts the row styles up by one (the card variants) and removes dividers.
		baseId = cameraData.isCompact() == true ? baseId : 0;
		// baseId is 1 only in compact mode, giving the header id 1 and the threshold row id 5;
		// otherwise the ids are 0 and 4.
		if (baseId == 1) {
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}
		
		// Add header
		itemState = new ItemState();
		itemState.setTitle(getString(StringIds.temp_detection));
		itemState.setEnabled(false);
		listItem = new ListItem(baseId + 0, itemState);
		listItem.setTag(1);
		items.add(listItem);
		
		itemState = new ItemState();
		itemState.setTitle(getString(StringIds.temperature_threshold));
		itemState.setSubtitle("");
		itemState.setRightImageRes(DrawableIds.arrow_right);
		// The threshold row is added to the list but starts hidden.
		itemState.setVisible(false);
		listItem = new ListItem(baseId + 4, itemState);
		listItem.setTag(2);
		items.add(listItem);
	}
	
	/**
	 * The list and adapter are created only once so they survive repeated calls, but each call
	 * attaches a new listener and rebuilds the rows.
	 */
	@Override
	protected ListAdapter createAdapter() {
		if (adapter == null) {
			items = new ArrayList();
			adapter = new DeviceListAdapter(getActivity(), items);
		}
		
		adapter.setEventListener(new ItemListener());
		
		// Build items
		buildItems();
		
		return adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The shared camera objects are fetched before super.onCreateView so they are already set
		// for overridden hooks that read them, such as createBarConfig.
		cameraData = (CameraData)getData("id_camera_data");
		camera = cameraData.getCameraInfo();
		settings = cameraData.getSettings();
		cameraService = ComponentRegistry.getInstance().get(camera.getCameraId());
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		if (bottomBarConfig == null) {
			bottomBarConfig = new BottomBarFragment.BottomBarConfig();
		}
		
		bottomBarConfig.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
		bottomBarConfig.leftText = getString(StringIds.cancel);
		bottomBarConfig.rightText = getString(StringIds.save);
		
		// Runs after the bar config exists; the reply later fills both the baseline and the
		// settings.
		loadSettings();
		
		return view;
	}

	@Override
	public void onDestroy() {
		if ((dialog != null) && (dialog.isShowing() == true))
			dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Queries the camera for its current thresholds unless it has already loaded and the fragment
	 * was paused, or no service is registered for this camera id.
	 */
	private void loadSettings() {
		if ((paused && loaded) || (cameraService == null))
			return;
		
		WaitDialogHelper.showWaitView(this.getActivity(), true, this.getString(StringIds.loading), WaitDialogHelper.timeoutMs, new DialogFactory.TimeoutCallback(){
			@Override
			public void onTimeout() {
				handler.sendMessage(handler.obtainMessage(0, MessageType.WaitView_Timeout));
			}
		});
		
		// The baseline enable state comes from the cached settings, because the reply parsing
		// below reads no enable value.
		if (settings.enabled == 1) {
			detectionEnabled = true;
		}
		else {
			detectionEnabled = false;
		}
		cameraService.sendWifiConfig(new TempDetectionController.TempMapListener() {

			@Override
			public void onResult(Map m) {
				if (m == null) {
					TunnelSettings.logStageC(TAG, "getTempDetection", "return null");
					// A null reply still dismisses the wait view but leaves loaded false, so a
					// later view creation queries again.
					handler.sendMessage(handler.obtainMessage(0, MessageType.TEMPMODE));
				} else {
					TunnelSettings.logStageC(TAG, "getTempDetection", "return " + m);
					// Each field is copied, into both settings and the baseline, only when its key
					// is present, so missing keys keep their old values. Example:
					// {high_threshold=35, unit=F} sets both high values to 35 and celsius to false
					// and leaves the low thresholds unchanged.
					String value = null;
					value = (String) m.get("high_threshold");
					if (value != null) {
						settings.highThreshold = Integer.valueOf(value);
						highThreshold = Integer.valueOf(value);
					}
					
					value = (String) m.get("low_threshold");
					if (value != null) {
						settings.lowThreshold = Integer.valueOf(value);
						lowThreshold = Integer.valueOf(value);
					}
					
					value = (String) m.get("unit");
					if (value != null) {
						settings.celsius = (value.equals("C") ? true : false);
						celsius = (value.equals("C") ? true : false);
					}
					handler.sendMessage(handler.obtainMessage(0, MessageType.TEMPMODE));
					loaded = true;
				}
			}
			
		});
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		// On return from the threshold editor, compares the shared settings with the baseline: a
		// baseline high of 30 against a settings high of 35 sets dirty and shows the bar. dirty is
		// only raised here, never cleared.
		if (loaded) {
			if ((highThreshold != settings.highThreshold) ||
				(lowThreshold != settings.lowThreshold) ||
				(celsius != settings.celsius))
				dirty = true;
			
			if (dirty)
				applyBottomBarConfig(bottomBarConfig);
			else
				applyBottomBarConfig(null);
		}
		
		super.onResume();
	}


}
