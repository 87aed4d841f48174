/*
 * Lets the user pick a camera timezone from a checkable list and save it to the camera. Rows are
 * built from TimezoneUtil's timezone list, one per entry, with the row id equal to its position.
 * The stored selected timezone is matched by index to find the saved position. Tapping a row moves
 * the check mark, and a two-button bottom bar appears only while the checked row differs from the
 * saved one. Saving sends the checked entry through the camera command API, checks the camera's
 * reply, and posts the outcome to ActionHandler, which updates the list, wait view, bar and
 * dialogs.
 */
package app.liveview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.camera.CameraCommands;
import app.camera.DateTimeController;
import app.device.DeviceModel;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.host.FragmentBase;
import app.log.TunnelSettings;
import app.device.ActionType;
import app.device.CameraData;
import app.device.CameraDevice;
import app.resources.ColorRes;
import app.resources.StringRes;
import camera.connection.ComponentRegistry;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.DeviceListAdapter;
import com.drarano.mydlink.common.ItemState;
import com.drarano.mydlink.common.TimezoneUtil;
import com.drarano.mydlink.common.WaitDialogHelper;

public class TimezoneSettingFragment extends PullRefreshListFragment {
	private static String TAG = "CamTimezone";

	private DeviceListAdapter adapter;
	private BottomBarFragment.BottomBarConfig bottomBar;
	private CustomDialog dialog;
	/**
	 * Row list shared with the adapter; row i always mirrors timezones entry i, so both lists are
	 * indexed by the same row id.
	 */
	private List items = null;
	/**
	 * Set by onBackKey so that confirming the discard dialog also leaves the page instead of only
	 * reverting the check.
	 */
	private boolean saveAfterConfirm = false;
	/**
	 * Set in onPause and cleared after a successful save; together with loaded it stops
	 * selectCurrentTimezone from overwriting an unsaved check when the view is rebuilt.
	 */
	private boolean paused = false;
	private boolean loaded = false;
	private boolean hasChanged = false;
	/**
	 * Position of the timezone last known as saved, or -1 if none matched; it is the baseline that
	 * decides whether a change is pending.
	 */
	private int selectedIndex = -1;
	/**
	 * Position whose row currently shows the check mark; -1 means no row has been checked yet.
	 */
	private int appliedIndex = -1;
	private CameraCommands cameraApi;
	private CameraData cameraData;
	private CameraDevice camera;
	private List timezones = null;
	private final ActionHandler handler = new ActionHandler(this);

	/**
	 * Carries out the UI side of each asynchronous step; every message has what 0 and an
	 * ActionType in obj.
	 */
	private static class ActionHandler extends Handler {
		/**
		 * Held weakly so queued messages do not keep the fragment reachable; once the reference is
		 * cleared every message is ignored.
		 */
		private final WeakReference ref;

		public ActionHandler(TimezoneSettingFragment fragment) {
			ref = new WeakReference(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				TimezoneSettingFragment f = (TimezoneSettingFragment) ref.get();

				if (f != null) {
					ActionType action = (ActionType) msg.obj;
					switch (action) {
					case TIMEZONE:
						f.updateSelection(f.selectedIndex);
						f.scrollToSelection();
						break;
					case SAVE_SUCCESS:
						WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
						// The newly saved position becomes the baseline, so later taps compare
						// against it, and the bar is hidden because nothing is pending.
						f.selectedIndex = f.appliedIndex;
						f.paused = false;
						f.hasChanged = false;
						f.applyBottomBarConfig(null);
						break;
					case SAVE_FAIL:
						WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
						f.showErrorDialog(f.getString(StringRes.error_title), f.getString(StringRes.save_failed_message));
						break;
					// Posted by the wait view's timeout callback in onRightButtonClick2.
					case WaitView_Timeout:
						f.showErrorDialog(f.getString(StringRes.error_title), f.getString(StringRes.timeout_message));
						break;
					case VERIFY_FAIL:
						WaitDialogHelper.showWaitView(f.getActivity(), false, "", 0, null);
						// The camera reported a different timezone, so the check returns to the
						// saved position and the bar is hidden.
						f.revertSelection();
						f.applyBottomBarConfig(null);
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				// Any exception while handling a message is logged and swallowed so the handler
				// keeps processing later messages.
				e.printStackTrace();
				TunnelSettings.logStageB(TimezoneSettingFragment.TAG, "mActionHandler", "Exception: " + e.getMessage());
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Refills items in place, because it is the same list the adapter was created with. Row id i
	 * is what SelectionListener later receives and uses as an index into both lists.
	 */
	private void buildItems() {
		this.items.clear();

		// Card style lists use shifted item types and no dividers
		int listOffset = 0;
		if (this.cameraData.isCardStyle()) {
			listOffset = 1;
		}
		if (listOffset == 1) {
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}

		for (int i = 0; i < this.timezones.size(); i++) {
			TimezoneUtil.TimezoneEntry entry = (TimezoneUtil.TimezoneEntry) this.timezones.get(i);

			ItemState item = new ItemState();
			item.setTitle(entry.name);
			item.setSubtitle(entry.timezone);

			// The icon follows each entry's flagged field, so a rebuild keeps whichever row
			// updateSelection last marked.
			if (entry.flagged) {
				item.setRightImageRes(ColorRes.check_on);
			} else {
				item.setRightImageRes(ColorRes.check_off);
			}

			ListItem listItem = new ListItem(4 + listOffset, item);
			listItem.setId(i);

			this.items.add(listItem);
		}
	}

	/**
	 * Finds the saved timezone's position and queues a TIMEZONE message to check and scroll to it.
	 * After a pause, once loaded, it returns early so a rebuilt view keeps the user's current
	 * check.
	 */
	private void selectCurrentTimezone() {
		if ((this.paused) && (this.loaded)) {
			return;
		}
		TimezoneUtil.TimezoneEntry selectedEntry = TimezoneUtil.getInstance().getSelectedTimezone();
		// Entries are matched by their index field, not by identity; if nothing matches,
		// selectedIndex keeps its previous value.
		for (int i = 0; i < this.timezones.size(); i++) {
			TimezoneUtil.TimezoneEntry entry = (TimezoneUtil.TimezoneEntry) this.timezones.get(i);
			if (entry.index.equals(selectedEntry.index)) {
				this.selectedIndex = i;
				break;
			}
		}
		this.loaded = true;

		// Sent through the handler, so the check and scroll run in a later message rather than
		// inside onCreateView.
		Message msg = this.handler.obtainMessage(0, ActionType.TIMEZONE);
		this.handler.sendMessage(msg);
	}

	/**
	 * Drops the pending change and moves the check back to the saved position.
	 */
	private void revertSelection() {
		this.hasChanged = false;
		updateSelection(this.selectedIndex);
	}

	/**
	 * Only one error dialog is shown at a time; an error arriving while a dialog is visible is
	 * dropped. The OK button dismisses it.
	 */
	private void showErrorDialog(String title, String msg) {
		if ((this.dialog != null) && (this.dialog.isShowing())) {
			return;
		}
		this.dialog = ((HostActivity) getActivity()).createMessageDialog(getString(StringRes.alert_dialog_label), title, msg,

		new CustomDialog.DialogActionListener() {
			@Override
			public void onViewClick(View v) {
				if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_OK) {
					TimezoneSettingFragment.this.dialog.dismiss();
				}
			}

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onItemClick2(AdapterView adapterView, View v, int position, long id) {
			}
		}, false);

		this.dialog.show();
	}

	private class SelectionListener implements ItemEventListener {
		private SelectionListener() {
		}

		@Override
		public void onItemEvent(ListItem.ListItemEvent e, int id, Object data) {
			// Moves the check to the tapped row, then shows the bar only when that row differs
			// from the saved one. For example, with selectedIndex 3, tapping row 5 shows the bar
			// and tapping row 3 again hides it.
			TimezoneSettingFragment.this.updateSelection(id);
			TimezoneSettingFragment.this.hasChanged = false;
			if (id != TimezoneSettingFragment.this.selectedIndex) {
				TimezoneSettingFragment.this.hasChanged = true;
			}
			if (TimezoneSettingFragment.this.hasChanged) {
				TimezoneSettingFragment.this.applyBottomBarConfig(TimezoneSettingFragment.this.bottomBar);
			} else {
				TimezoneSettingFragment.this.applyBottomBarConfig(null);
			}
		}
	}

	/**
	 * The runnable runs 100 ms after being posted to the list view and reads selectedIndex at that
	 * moment, not when it is posted.
	 */
	private void scrollToSelection() {
		getListView().postDelayed(new Runnable() {
			@Override
			public void run() {
				TimezoneSettingFragment.this.getListView().setSelection(TimezoneSettingFragment.this.selectedIndex);
			}
		}, 100L);
	}

	/**
	 * Returns at once when index already equals appliedIndex. Otherwise every entry is unflagged
	 * and given the off icon, then the entry at index, if not negative, is flagged and given the
	 * on icon. Passing -1 clears all checks. The result is recorded in appliedIndex and the list
	 * handed back to the adapter.
	 */
	private void updateSelection(int index) {
		int i;
		if (index == this.appliedIndex) {
			TunnelSettings.logStageC(TAG, "updateSelection", "same position, skip this");
			return;
		}
		for (i = 0; i < this.timezones.size(); i++) {
			((TimezoneUtil.TimezoneEntry) this.timezones.get(i)).flagged = false;

			ListItem listItem = (ListItem) this.items.get(i);
			if (listItem != null) {
				ItemState item = (ItemState) listItem.getData();
				if (item != null) {
					item.setRightImageRes(ColorRes.check_off);
				}
			}
		}

		if (index >= 0) {
			((TimezoneUtil.TimezoneEntry) this.timezones.get(index)).flagged = true;

			ListItem listItem = (ListItem) this.items.get(index);
			if (listItem != null) {
				ItemState item = (ItemState) listItem.getData();
				if (item != null) {
					item.setRightImageRes(ColorRes.check_on);
				}
			}
		}
		this.appliedIndex = index;

		this.adapter.setItems(this.items);
	}

	protected void onPageEnter() {
	}

	protected void onPageExit() {
	}

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig topbar = new FragmentBase.ToolbarConfig();

		topbar.backgroundColor = this.cameraData.getBarColor();
		topbar.titleColor = this.cameraData.getTitleColor();
		topbar.title = getString(StringRes.timezone_page_title);
		return topbar;
	}

	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
		return null;
	}

	protected boolean hasOkButton() {
		return false;
	}

	/**
	 * Asks whether to discard the pending change, dismissing any open dialog first because the
	 * dialog field tracks only one. Cancel keeps the change and clears saveAfterConfirm. Confirm
	 * hides the bar and reverts the check, and if the dialog came from onBackKey it calls that
	 * again, which now leaves the page because hasChanged is false.
	 */
	@Override
	protected void onLeftButtonClick2() {
		if ((this.dialog != null) && (this.dialog.isShowing())) {
			this.dialog.dismiss();
		}
		this.dialog = ((HostActivity) getActivity()).createConfirmDialog(getString(StringRes.left_button_label),

		getString(StringRes.confirm_dialog_message), null, getString(StringRes.confirm_dialog_button),

		new CustomDialog.DialogActionListener() {
			@Override
			public void onViewClick(View v) {
				if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_CANCEL) {
					TimezoneSettingFragment.this.saveAfterConfirm = false;
					TimezoneSettingFragment.this.dialog.dismiss();
				} else if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_CONFIRM) {
					TimezoneSettingFragment.this.applyBottomBarConfig(null);
					TimezoneSettingFragment.this.revertSelection();
					TimezoneSettingFragment.this.dialog.dismiss();

					if (TimezoneSettingFragment.this.saveAfterConfirm) {
						TimezoneSettingFragment.this.onBackKey();
					}
				}
			}

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onItemClick2(AdapterView adapterView, View v, int position, long id) {
			}
		}, false);

		this.dialog.show();
		this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Key code 4 is Android's back key and acts like cancel; returning true consumes
				// every key while the dialog is open.
				if (keyCode == 4) {
					TimezoneSettingFragment.this.saveAfterConfirm = false;
					TimezoneSettingFragment.this.dialog.dismiss();
				}
				return true;
			}
		});
	}

	@Override
	protected void onOkClick() {
	}

	@Override
	protected void onRightButtonClick2() {
		// Saves the checked entry at appliedIndex, which may differ from the saved selectedIndex.
		TimezoneUtil.TimezoneEntry entry = (TimezoneUtil.TimezoneEntry) this.timezones.get(this.appliedIndex);
		if (entry == null) {
			return;
		}
		// On timeout the callback posts WaitView_Timeout instead of touching the UI itself.
		WaitDialogHelper.showWaitView(getActivity(), true, getString(StringRes.saving_message), WaitDialogHelper.timeoutMs,
				new DialogFactory.TimeoutCallback() {
			@Override
			public void onTimeout() {
				Message msg = TimezoneSettingFragment.this.handler.obtainMessage(0, ActionType.WaitView_Timeout);
				TimezoneSettingFragment.this.handler.sendMessage(msg);
			}
		});
		// The system 12/24-hour clock setting is read and sent along with the timezone index.
		String format24H = Settings.System.getString(getActivity().getContentResolver(), "time_12_24");
		this.cameraApi.sendUpgradeRequest(entry.index, format24H, new DateTimeController.ListCallback() {
			@Override
			public void onResult(List result) {
				// A missing or empty reply counts as a failed save.
				if ((result == null) || (result.size() == 0)) {
					TunnelSettings.logStageC(TimezoneSettingFragment.TAG, "setCameraDatetime", "failed");

					Message msg = TimezoneSettingFragment.this.handler.obtainMessage(0, ActionType.SAVE_FAIL);
					TimezoneSettingFragment.this.handler.sendMessage(msg);
					return;
				}
				// Verify the timezone the camera reports back
				for (int i = 0; i < result.size(); i++) {
					// Reply lines are lowercased, so the key match ignores case; ALPHA models use
					// the key timezoneindex, others timezone. The first line containing the key
					// and '=' decides: the text after the first '=' must equal entry.index, e.g.
					// "TimeZone=12" yields "12".
					String value = ((String) result.get(i)).toLowerCase();

					String timezoneIndex = TimezoneSettingFragment.this.camera.getModel() == DeviceModel.ALPHA ? "timezoneindex" : "timezone";
					if ((value.contains(timezoneIndex)) && (value.contains("="))) {
						String[] list = value.split("=");
						if (!entry.index.equals(list[1])) {
							Message msg = TimezoneSettingFragment.this.handler.obtainMessage(0, ActionType.VERIFY_FAIL);
							TimezoneSettingFragment.this.handler.sendMessage(msg);
							return;
						}
						// On a match the entry becomes TimezoneUtil's selected timezone, which
						// selectCurrentTimezone reads next time.
						TimezoneUtil.getInstance().setSelectedTimezone(entry);
						break;
					}
				}
				// Also reached when no line holds the key; the save then counts as successful
				// without updating TimezoneUtil.
				Message msg = TimezoneSettingFragment.this.handler.obtainMessage(0, ActionType.SAVE_SUCCESS);
				TimezoneSettingFragment.this.handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onRefresh() {
	}

	@Override
	protected PullRefreshListFragment.ListPageConfig createListConfig() {
		return null;
	}

	@Override
	protected boolean isRefreshEnabled() {
		return false;
	}

	/**
	 * The first call creates the items list and the adapter bound to it; every call re-registers
	 * the selection listener, reloads timezones from TimezoneUtil and rebuilds the rows.
	 */
	@Override
	protected ListAdapter createAdapter() {
		if (this.adapter == null) {
			this.timezones = new ArrayList();
			this.items = new ArrayList();
			this.adapter = new DeviceListAdapter(getActivity(), this.items);
		}
		this.adapter.setEventListener(new SelectionListener());

		this.timezones = TimezoneUtil.getInstance().getTimezones();
		buildItems();

		return this.adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// createBarConfig, buildItems and onRightButtonClick2 read these fields; cameraApi is
		// looked up in ComponentRegistry by the device id.
		this.cameraData = ((CameraData) getData("id_camera_data"));
		this.camera = this.cameraData.getDevice();
		this.cameraApi = ComponentRegistry.getInstance().get(this.camera.getDeviceId());

		View page = super.onCreateView(inflater, container, savedInstanceState);

		// The bar config is created once and kept; it only becomes visible through
		// SelectionListener.
		if (this.bottomBar == null) {
			this.bottomBar = new BottomBarFragment.BottomBarConfig();
		}
		this.bottomBar.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
		this.bottomBar.leftText = getString(StringRes.left_button_label);
		this.bottomBar.rightText = getString(StringRes.right_button_label);

		// Reselects the saved timezone each time the view is created, unless skipped after a
		// pause.
		selectCurrentTimezone();

		return page;
	}

	@Override
	public void onDestroy() {
		if ((this.dialog != null) && (this.dialog.isShowing())) {
			this.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Makes selectCurrentTimezone keep the user's check when the view is recreated.
		this.paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackKey() {
		this.saveAfterConfirm = true;
		if (this.hasChanged) {
			onLeftButtonClick2();
		} else {
			super.onBackKey();
		}
	}
}
