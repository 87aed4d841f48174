/*
 * Collects Wi-Fi settings for a camera in an editable list and sends them when OK is pressed.
 * Which rows appear depends on securityIndex: SSID and security always, a password row for any
 * option but the first, and an encryption row from the third option on. Text rows write into ssid
 * and password as the user types. The security and encryption rows open option dialogs whose
 * buttons set an index and rebuild the rows. onOkClick checks the input, turns the indices into
 * values for the camera model, passes them to WirelessController and records the new SSID.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.camera.WirelessController;
import app.device.DeviceInfo;
import app.device.DeviceModel;
import app.dialog.CustomDialog;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.host.FragmentBase;
import app.device.CameraData;
import app.device.CameraDevice;
import app.device.RecordSettings;
import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.StringRes;
import app.resources.ViewIds;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.DeviceListAdapter;
import com.drarano.mydlink.common.ItemState;

public class WifiSettingFragment extends PullRefreshListFragment {
	private DeviceListAdapter adapter;
	private CustomDialog dialog;
	private List items = null;
	private CameraData cameraData;
	private CameraDevice camera;
	/**
	 * Both start empty for each new fragment and are filled only from text input events.
	 */
	private String ssid = "";
	private String password = "";
	/**
	 * Position in securityOptions, 0 to 3; it decides which rows buildItems adds and which values
	 * onOkClick sends.
	 */
	private int securityIndex = 0;
	/**
	 * Position in encryptionOptions, 0 or 1; starts at the second entry.
	 */
	private int encryptionIndex = 1;
	private String[] securityOptions;
	private String[] encryptionOptions;
	/**
	 * The camera's RecordSettings, whose ssid is overwritten after OK.
	 */
	private RecordSettings wifiSettings;

	/**
	 * Refills the adapter's list in place. Row ids are fixed (0 title, 1 SSID, 2 security, 3
	 * encryption, 4 password) and OptionItemListener switches on them. For example, securityIndex
	 * 1 yields rows 0, 1, 2, 4 and securityIndex 3 yields rows 0 to 4.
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
		ItemState statusItem = new ItemState();
		statusItem.setTitle(getString(StringRes.wifi_header));
		// A disabled title row; OptionItemListener has no case for id 0.
		statusItem.setEnabled(false);

		ListItem statusListItem = new ListItem(listOffset + 0, statusItem);
		statusListItem.setId(0);
		this.items.add(statusListItem);

		ItemState ssidItem = new ItemState();
		ssidItem.setTitle(getString(StringRes.ssid_title));
		ssidItem.setInputText(this.ssid);
		ssidItem.setHint(getString(StringRes.ssid_hint));
		// SSID input is capped at 32 characters and the password at 64.
		ssidItem.setMaxLength(32);

		ListItem ssidListItem = new ListItem(6 + listOffset, ssidItem);
		ssidListItem.setId(1);
		this.items.add(ssidListItem);

		ItemState securityItem = new ItemState();
		securityItem.setTitle(getString(StringRes.security_title));
		securityItem.setSubtitle(this.securityOptions[this.securityIndex].toString());
		securityItem.setRightImageRes(ColorRes.arrow_right);
		ListItem securityListItem = new ListItem(4 + listOffset, securityItem);
		securityListItem.setId(2);
		this.items.add(securityListItem);

		// The encryption row exists only for the third and fourth security options.
		if (this.securityIndex >= 2) {
			ItemState encryptionItem = new ItemState();
			encryptionItem.setTitle(getString(StringRes.encryption_title));
			encryptionItem.setSubtitle(this.encryptionOptions[this.encryptionIndex].toString());
			encryptionItem.setRightImageRes(ColorRes.arrow_right);

			ListItem encryptionListItem = new ListItem(4 + listOffset, encryptionItem);
			encryptionListItem.setId(3);
			this.items.add(encryptionListItem);
		}

		// A password row for every option except the first, matching the empty-password check in
		// onOkClick.
		if (this.securityIndex >= 1) {
			ItemState passwordItem = new ItemState();
			passwordItem.setTitle(getString(StringRes.password_title));
			passwordItem.setInputText(this.password);
			passwordItem.setHint(getString(StringRes.password_hint));
			passwordItem.setPassword(true);
			passwordItem.setMaxLength(64);

			ListItem passwordListItem = new ListItem(6 + listOffset, passwordItem);
			passwordListItem.setId(4);
			this.items.add(passwordListItem);
		}
	}

	/**
	 * Maps the four dialog buttons to securityIndex 0 to 3 in order. It rebuilds the rows so the
	 * encryption and password rows appear or vanish, then closes the dialog in the dialog field.
	 */
	private View.OnClickListener securityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == ViewIds.first_option) {
				WifiSettingFragment.this.securityIndex = 0;
				WifiSettingFragment.this.refreshItems();
				WifiSettingFragment.this.dialog.dismiss();
			} else if (v.getId() == ViewIds.second_option) {
				WifiSettingFragment.this.securityIndex = 1;
				WifiSettingFragment.this.refreshItems();
				WifiSettingFragment.this.dialog.dismiss();
			} else if (v.getId() == ViewIds.third_option) {
				WifiSettingFragment.this.securityIndex = 2;
				WifiSettingFragment.this.refreshItems();
				WifiSettingFragment.this.dialog.dismiss();
			} else if (v.getId() == ViewIds.fourth_option) {
				WifiSettingFragment.this.securityIndex = 3;
				WifiSettingFragment.this.refreshItems();
				WifiSettingFragment.this.dialog.dismiss();
			}
		}
	};

	/**
	 * Only the first two buttons are handled, since the encryption dialog shows just those two;
	 * they set encryptionIndex to 0 or 1.
	 */
	private View.OnClickListener encryptionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == ViewIds.first_option) {
				WifiSettingFragment.this.encryptionIndex = 0;
				WifiSettingFragment.this.refreshItems();
				WifiSettingFragment.this.dialog.dismiss();
			} else if (v.getId() == ViewIds.second_option) {
				WifiSettingFragment.this.encryptionIndex = 1;
				WifiSettingFragment.this.refreshItems();
				WifiSettingFragment.this.dialog.dismiss();
			}
		}
	};

	/**
	 * Rebuilds the rows and hands the list back to the adapter so the display follows the current
	 * field values.
	 */
	private void refreshItems() {
		buildItems();
		this.adapter.setItems(this.items);
	}

	/**
	 * Routes row events by row id; ids the adapter cannot find and rows without data are ignored.
	 */
	private class OptionItemListener implements ItemEventListener {
		private OptionItemListener() {
		}

		@Override
		public void onItemEvent(ListItem.ListItemEvent event, int id, Object data) {
			ListItem listItem = WifiSettingFragment.this.adapter.findItemById(id);
			if (listItem == null) {
				return;
			}
			ItemState item = (ItemState) listItem.getData();
			if (item == null) {
				return;
			}
			switch (id) {
			case 1:
				// Only text input events change the stored SSID; other events on this row do
				// nothing.
				if (event == ListItem.ListItemEvent.EVENT_INPUT_TEXT) {
					WifiSettingFragment.this.ssid = ((String) data);
				}
				break;
			case 2:
				// The soft keyboard of the focused view is hidden before the picker opens.
				View focus = WifiSettingFragment.this.getActivity().getCurrentFocus();
				if (focus != null) {
					((InputMethodManager) WifiSettingFragment.this.getActivity().getSystemService("input_method"))
							.hideSoftInputFromWindow(focus.getWindowToken(), 2);
				}
				// The picker layout has four option buttons; all are made visible (0 is
				// View.VISIBLE), labelled with the four security options and wired to
				// securityClickListener.
				View securityDialog = LayoutInflater.from(WifiSettingFragment.this.getActivity()).inflate(LayoutIds.option_dialog, null);
				Button secNone = (Button) securityDialog.findViewById(ViewIds.first_option);
				Button secWep = (Button) securityDialog.findViewById(ViewIds.second_option);
				Button secWpaPsk = (Button) securityDialog.findViewById(ViewIds.third_option);
				Button secWpa2Psk = (Button) securityDialog.findViewById(ViewIds.fourth_option);

				secNone.setVisibility(0);
				secNone.setText(WifiSettingFragment.this.securityOptions[0].toString());
				secNone.setOnClickListener(WifiSettingFragment.this.securityClickListener);

				secWep.setVisibility(0);
				secWep.setText(WifiSettingFragment.this.securityOptions[1].toString());
				secWep.setOnClickListener(WifiSettingFragment.this.securityClickListener);

				secWpaPsk.setVisibility(0);
				secWpaPsk.setText(WifiSettingFragment.this.securityOptions[2].toString());
				secWpaPsk.setOnClickListener(WifiSettingFragment.this.securityClickListener);

				secWpa2Psk.setVisibility(0);
				secWpa2Psk.setText(WifiSettingFragment.this.securityOptions[3].toString());
				secWpa2Psk.setOnClickListener(WifiSettingFragment.this.securityClickListener);

				// The dialog's own action listener does nothing; a choice is taken only through
				// the button listeners, which also dismiss it.
				WifiSettingFragment.this.dialog = ((HostActivity) WifiSettingFragment.this.getActivity()).createViewDialog(securityDialog, WifiSettingFragment.this.getString(StringRes.security_title), null, null,

				new CustomDialog.DialogActionListener() {
					@Override
					public void onViewClick(View v) {
					}

					@Override
					public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
					}

					@Override
					public void onItemClick2(AdapterView adapterView, View v, int position, long id) {
					}
				}, true);

				WifiSettingFragment.this.dialog.show();
				break;
			case 3:
				View focus1 = WifiSettingFragment.this.getActivity().getCurrentFocus();
				if (focus1 != null) {
					((InputMethodManager) WifiSettingFragment.this.getActivity().getSystemService("input_method"))
							.hideSoftInputFromWindow(focus1.getWindowToken(), 2);
				}
				// Same layout, but only two buttons are labelled and wired; the third and fourth
				// get visibility 8, View.GONE.
				View encryptionDialog = LayoutInflater.from(WifiSettingFragment.this.getActivity()).inflate(LayoutIds.option_dialog, null);
				Button encTkip = (Button) encryptionDialog.findViewById(ViewIds.first_option);
				Button encAes = (Button) encryptionDialog.findViewById(ViewIds.second_option);
				Button encReserved1 = (Button) encryptionDialog.findViewById(ViewIds.third_option);
				Button encReserved2 = (Button) encryptionDialog.findViewById(ViewIds.fourth_option);

				encTkip.setVisibility(0);
				encTkip.setText(WifiSettingFragment.this.encryptionOptions[0].toString());
				encTkip.setOnClickListener(WifiSettingFragment.this.encryptionClickListener);

				encAes.setVisibility(0);
				encAes.setText(WifiSettingFragment.this.encryptionOptions[1].toString());
				encAes.setOnClickListener(WifiSettingFragment.this.encryptionClickListener);

				encReserved1.setVisibility(8);

				encReserved2.setVisibility(8);

				WifiSettingFragment.this.dialog = ((HostActivity) WifiSettingFragment.this.getActivity()).createViewDialog(encryptionDialog, WifiSettingFragment.this.getString(StringRes.encryption_title), null, null,

				new CustomDialog.DialogActionListener() {
					@Override
					public void onViewClick(View v) {
					}

					@Override
					public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
					}

					@Override
					public void onItemClick2(AdapterView adapterView, View v, int position, long id) {
					}
				}, true);

				WifiSettingFragment.this.dialog.show();
				break;
			case 4:
				// The password is stored exactly as typed, with no trimming.
				if (event == ListItem.ListItemEvent.EVENT_INPUT_TEXT) {
					WifiSettingFragment.this.password = ((String) data);
				}
				break;
			}
		}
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
		topbar.title = getString(StringRes.wifi_page_title);
		return topbar;
	}

	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
		// An OK-only bar; its button reaches onOkClick.
		BottomBarFragment.BottomBarConfig bottomBar = new BottomBarFragment.BottomBarConfig();
		bottomBar.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
		bottomBar.okText = getString(StringRes.ok_label);

		return bottomBar;
	}

	protected boolean hasOkButton() {
		return false;
	}

	@Override
	protected void onLeftButtonClick2() {
	}

	@Override
	protected void onOkClick() {
		// An empty SSID, or an empty password with any security option but the first, makes OK do
		// nothing, with no message shown.
		if (this.ssid.equals("")) {
			return;
		}
		if ((this.securityIndex >= 1) && (this.password.equals(""))) {
			return;
		}
		DeviceInfo info = new DeviceInfo();
		if (this.camera.getModel() == DeviceModel.ALPHA) {
			// ALPHA cameras take numeric security codes
			info.setSsid(this.ssid);
			info.setPassword(this.password);
			// The network mode is "1", and securityIndex 0, 1, 2, 3 map to security mode "0", "1",
			// "3", "6"; the encryption choice is not sent in this branch.
			info.setNetworkMode("1");
			if (this.securityIndex == 0) {
				info.setSecurityMode("0");
			}
			if (this.securityIndex == 1) {
				info.setSecurityMode("1");
			} else if (this.securityIndex == 2) {
				info.setSecurityMode("3");
			} else if (this.securityIndex == 3) {
				info.setSecurityMode("6");
			} else if (this.securityIndex == 4) {
				info.setSecurityMode("8");
			}

		} else {
			info.setSsid(this.ssid);
			info.setPassword(this.password);
			// Other models get text values: index 0 sends encryption none, 1 sends WEP, and 2 or 3
			// set auth type WPA-PSK or WPA2-PSK plus TKIP when encryptionIndex is 0, else AES. For
			// example, securityIndex 3 with encryptionIndex 1 sends WPA2-PSK and AES.
			info.setNetworkMode("infrastructure");
			if (this.securityIndex == 0) {
				info.setEncryption("none");
			} else if (this.securityIndex == 1) {
				info.setEncryption("WEP");
			} else if (this.securityIndex >= 2) {
				if (this.securityIndex == 2) {
					info.setAuthType("WPA-PSK");
				} else if ((this.securityIndex == 3) || (this.securityIndex == 4)) {
					info.setAuthType("WPA2-PSK");
				}
				if (this.encryptionIndex == 0) {
					info.setEncryption("TKIP");
				} else {
					info.setEncryption("AES");
				}
			}
		}
		// The config goes to the WirelessController singleton; this method does not wait for any
		// result.
		WirelessController.getInstance().setWirelessConfig(info);

		// Only the SSID is copied into RecordSettings before the page is left through onBackKey.
		this.wifiSettings.ssid = this.ssid;
		onBackKey();
	}

	@Override
	protected void onRightButtonClick2() {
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
	 * the row listener and rebuilds rows from the current fields.
	 */
	@Override
	protected ListAdapter createAdapter() {
		if (this.adapter == null) {
			this.items = new ArrayList();
			this.adapter = new DeviceListAdapter(getActivity(), this.items);
		}
		this.adapter.setEventListener(new OptionItemListener());

		buildItems();

		return this.adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.cameraData = ((CameraData) getData("id_camera_data"));
		this.camera = this.cameraData.getDevice();
		this.wifiSettings = this.cameraData.getRecordSettings();
		// buildItems and the pickers index these arrays by securityIndex and encryptionIndex, so
		// both are filled from string resources here, before super.onCreateView.
		this.securityOptions = new String[4];
		this.securityOptions[0] = getString(StringRes.security_none);
		this.securityOptions[1] = getString(StringRes.security_wep);
		this.securityOptions[2] = getString(StringRes.security_wpa_psk);
		this.securityOptions[3] = getString(StringRes.security_wpa2_psk);
		this.encryptionOptions = new String[2];
		this.encryptionOptions[0] = getString(StringRes.encryption_tkip);
		this.encryptionOptions[1] = getString(StringRes.encryption_aes);
		View page = super.onCreateView(inflater, container, savedInstanceState);

		return page;
	}

	@Override
	public void onDestroy() {
		// A picker dialog still showing is dismissed before the fragment is destroyed.
		if ((this.dialog != null) && (this.dialog.isShowing())) {
			this.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
