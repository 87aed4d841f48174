/*
 * Edits a camera's Wi-Fi client settings from a pull-to-refresh list: a switch row, the camera's
 * scanned networks and a manual-entry row. Network scans, save results and the save timeout all
 * arrive as ActionType messages on ActionHandler, which calls back into the fragment to rebuild
 * the list or show dialogs. Picking a network opens a password or confirm dialog that writes the
 * choice into the WirelessController singleton and wifiConfig.ssid. updateBottomBar then compares
 * wifiConfig with the originalWifiOn/originalSsid baseline to show or hide the Cancel/Save bar.
 * Saving sends either the chosen network or just the on/off flag, and success moves the baseline
 * forward.
 */
package app.liveview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.camera.CameraCommands;
import app.camera.WirelessController;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.DeviceListAdapter;
import com.drarano.mydlink.common.ItemState;
import com.drarano.mydlink.common.WaitDialogHelper;
import app.net.Response;
import app.device.ActionType;
import app.device.CameraData;
import app.device.CameraDevice;
import app.device.RecordSettings;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.log.AppLog;
import camera.connection.ComponentRegistry;
import app.device.CameraInfoSource;
import app.device.DeviceInfo;
import app.device.DeviceModel;
import res.ColorRes;
import res.StringRes;
import app.host.HostActivity;
import app.host.PullRefreshListFragment;
import app.host.BottomBarFragment;
import app.host.FragmentBase;

public class CamWifiSetting extends PullRefreshListFragment {
   /**
    * Log tag passed to every AppLog call here, including those made from the static ActionHandler.
    */
   private static String TAG = "CamWifiSetting";
   private DeviceListAdapter wifiAdapter;
   private List wifiList = null;
   private List menuItems = null;
   private CustomDialog alertDialog;
   private CameraDevice cameraInfo;
   private CustomDialog passwordDialog;
   private EditText passwordInput;
   private CameraInfoSource.CameraCapability capability;
   private BottomBarFragment.BottomBarConfig bottomBarConfig;
   /**
    * Set by onBackKey; once the discard dialog confirms, it tells the handler to repeat the back
    * action, and it is cleared when the user cancels instead.
    */
   private boolean pendingExit = false;
   /**
    * Becomes true on the first onPause and is never reset, so a later onCreateView keeps the
    * earlier baselines instead of snapshotting edited values.
    */
   private boolean paused = false;
   /**
    * Only updateBottomBar sets this to true; it goes back to false on discard, on a save success,
    * and just before the switch handler recomputes it.
    */
   private boolean needsSave = false;
   /**
    * True from the moment a scan is requested until scanWifi's callback runs; while it is set,
    * buildMenuItems shows a loading row and onRefresh does nothing.
    */
   private boolean scanPending = false;
   /**
    * The network the user is editing, taken from wifiList; it is cleared when a dialog is
    * cancelled, on discard, on save success and when the manual row is opened.
    */
   private DeviceInfo selectedWifi = null;
   /**
    * Baseline of the last saved state, used to decide whether edits are pending; SAVE_SUCCESS
    * moves it to the current values.
    */
   private boolean originalWifiOn = false;
   private String originalSsid = "";
   /**
    * Values from the first view creation; they never change afterwards, so showSaveReminder can
    * compare the saved result with what the page first showed.
    */
   private boolean initialWifiOn = false;
   private String initialSsid = "";
   private CameraData cameraData;
   private RecordSettings wifiConfig;
   private CameraCommands cameraApi;
   /**
    * The handler keeps only a weak reference to this fragment, so a message that arrives after the
    * fragment is collected is dropped rather than holding the fragment alive.
    */
   private final ActionHandler mActionHandler = new ActionHandler(this);

   /**
    * With Wi-Fi off this leaves wifiList untouched. With Wi-Fi on it uses the networks cached in
    * WirelessController, or, if there are none, clears wifiList and posts a scan. wifiList must
    * already be non-null, which createAdapter ensures.
    */
   private void loadWifiList() {
      if(!this.wifiConfig.wifiEnabled) {
         return;
      }

      List wirelessList = WirelessController.getInstance().getWirelessList();
      if(wirelessList != null && wirelessList.size() != 0) {
         this.wifiList = wirelessList;
      } else {
         // scanPending is set before the message is posted, so a buildMenuItems run in between
         // shows the scanning row instead of an empty list.
         AppLog.logInfo(TAG, "checkWifiList", "wirelessList empty");
         this.wifiList.clear();
         this.scanPending = true;
         this.mActionHandler.sendMessage(this.mActionHandler.obtainMessage(0, ActionType.WIFI_SCAN));
      }
   }

   /**
    * Sends a request through sendOsdConfig with an ApModeCallback; the result is only logged and
    * does not change any state here.
    */
   private void closeApMode() {
      this.cameraApi.sendOsdConfig(new WirelessController.ApModeCallback() {
         @Override
         public void onResult(boolean result) {
            AppLog.logInfo(CamWifiSetting.TAG, "closeAPMode", "result " + result);
         }
      });
   }

   /**
    * Rebuilds menuItems from scratch using wifiConfig, wifiList and scanPending; refreshMenu then
    * hands the list to the adapter. Each row's tag is the id that MenuItemListener receives.
    */
   private void buildMenuItems() {
      this.menuItems.clear();
      int viewType;
      // Wide layouts use view type 1 and drop the list dividers. The other row types are offsets
      // from this base (+4, +10, +12), so both layouts keep the same set of rows.
      if(this.cameraData.isWideLayout()) {
         viewType = 1;
      } else {
         viewType = 0;
      }

      if(viewType == 1) {
         this.getListView().setDivider(null);
         this.getListView().setDividerHeight(0);
      }

      // Header row, tag 0, disabled so it cannot be tapped.
      ItemState state = new ItemState();
      state.setTitle(this.getString(StringRes.title_wifi_setting));
      state.setEnabled(false);
      ListItem item = new ListItem(viewType, state);
      item.setTag(0);
      this.menuItems.add(item);
      // The switch row, tag 1, exists only when the capability supports both Wi-Fi and AP mode;
      // its icon mirrors wifiConfig.wifiEnabled, and the listener reads the icon back to decide
      // which way to toggle.
      if(this.capability.supportsWifi && this.capability.supportsApMode) {
         state = new ItemState();
         state.setTitle(this.getString(StringRes.label_wifi_switch));
         state.setSubtitle("");
         if(this.wifiConfig.wifiEnabled) {
            state.setRightImageRes(ColorRes.switch_on);
         } else {
            state.setRightImageRes(ColorRes.switch_off);
         }

         item = new ListItem(viewType + 4, state);
         item.setTag(1);
         this.menuItems.add(item);
         if(!this.wifiConfig.wifiEnabled) {
            state.setVisible(false);
         }
      }

      // With Wi-Fi off, the list stops after the header and switch rows: no network, manual or
      // empty rows are built.
      if(this.wifiConfig.wifiEnabled) {
         state = new ItemState();
         // The connected-network row is built with tag 2 but hidden and disabled.
         state.setTitle(this.getString(StringRes.label_connected_network) + ": " + this.wifiConfig.ssid);
         state.setEnabled(false);
         state.setVisible(false);
         item = new ListItem(viewType + 10, state);
         item.setTag(2);
         this.menuItems.add(item);
         state = new ItemState();
         state.setTitle(this.getString(StringRes.label_available_networks));
         state.setEnabled(false);
         item = new ListItem(viewType, state);
         item.setTag(3);
         this.menuItems.add(item);
         // Network rows take ids from 4 upward; the manual-entry row follows them.
         int itemId = 3;
         // The scanning row appears only while a scan is pending and there are no results yet. It
         // takes tag 4, which pushes the manual row to 5; for example, with no networks the
         // listener sees 5 > 0 + 3 and opens manual entry.
         if(this.wifiList.size() == 0 && this.scanPending) {
            state = new ItemState();
            state.setTitle(this.getString(StringRes.msg_scanning));
            state.setLoading(true);
            state.setEnabled(false);
            item = new ListItem(viewType + 10, state);
            itemId = 4;
            item.setTag(4);
            this.menuItems.add(item);
         } else {
            Iterator iterator = this.wifiList.iterator();

            while(iterator.hasNext()) {
               DeviceInfo network = (DeviceInfo)iterator.next();
               ++itemId;
               state = new ItemState();
               state.setTitle(network.getSsid());
               state.setSubtitle("");
               if(network.getSsid().equals(this.wifiConfig.ssid)) {
                  state.setRightImageRes(ColorRes.radio_checked);
               } else {
                  state.setRightImageRes(ColorRes.radio_unchecked);
               }

               // Signal buckets: 0–25 gives level 1, 26–50 level 2, 51–75 level 3, and anything
               // above 75 keeps level 4. For example, a signal of 40 fails the first test and
               // passes the second, giving level 2.
               int signalRes = ColorRes.signal_level_4;
               if(network.getSignal() <= 25) {
                  signalRes = ColorRes.signal_level_1;
               } else if(network.getSignal() <= 50) {
                  signalRes = ColorRes.signal_level_2;
               } else if(network.getSignal() <= 75) {
                  signalRes = ColorRes.signal_level_3;
               }

               state.setSecondImageRes(signalRes);
               // The lock icon is the default. ALPHA cameras drop it when encryption is "0"; other
               // models drop it when security is "none" or "null". A null field leaves the lock
               // shown.
               int lockRes = ColorRes.icon_lock;
               if(this.cameraInfo.getModel() == DeviceModel.ALPHA) {
                  if(network.getEncryption() != null && network.getEncryption().equals("0")) {
                     lockRes = 0;
                  }
               } else if(network.getSecurity() != null && (network.getSecurity().equals("none") || network.getSecurity().equals("null"))) {
                  lockRes = 0;
               }

               state.setThirdImageRes(lockRes);
               item = new ListItem(viewType + 4, state);
               // The value given to setTag is the id the item listener receives. Fixed rows
               // use 0 to 3, networks count up from 4, and the manual row takes the next id.
               // Inserting a row here shifts every id the listener decodes.
               item.setTag(itemId);
               this.menuItems.add(item);
            }
         }

         // For example, three networks get tags 4, 5 and 6, so itemId ends at 6 and the manual row
         // gets 7, which the listener treats as id > 3 + 3.
         state = new ItemState();
         state.setTitle(this.getString(StringRes.label_manual_network));
         state.setSubtitle("");
         state.setRightImageRes(ColorRes.icon_arrow);
         item = new ListItem(viewType + 4, state);
         item.setTag(itemId + 1);
         this.menuItems.add(item);
         // The "no network" placeholder is added only once a scan has finished with no results; it
         // is created hidden and reuses tag 0.
         if(this.wifiList.size() == 0 && !this.scanPending) {
            state = new ItemState();
            state.setTitle("");
            state.setSubtitle(this.getString(StringRes.msg_no_network));
            state.setImageRes(ColorRes.icon_no_network);
            state.setVisible(false);
            ListItem emptyItem = new ListItem(viewType + 12, state);
            emptyItem.setTag(0);
            this.menuItems.add(emptyItem);
         }
      }

   }

   /**
    * Asks the camera for nearby networks. A non-empty result is cached in WirelessController and
    * becomes wifiList; an empty or null result is still stored there while wifiList is cleared.
    * Either way scanPending drops and a message to rebuild the menu is posted.
    */
   private void scanWifi() {
      this.cameraApi.sendEncodeConfig(new WirelessController.WirelessListCallback() {
         @Override
         public void onResult(ArrayList list) {
            // The callback does not touch the views itself; it only posts messages, so the list is
            // rebuilt on the handler's thread.
            if(list != null && list.size() != 0) {
               WirelessController.getInstance().setWirelessList(list);
               CamWifiSetting.this.wifiList = list;
               CamWifiSetting.this.scanPending = false;
               CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(0, ActionType.WIFI_SCAN_SUCCESS));
            } else {
               WirelessController.getInstance().setWirelessList(list);
               CamWifiSetting.this.wifiList.clear();
               CamWifiSetting.this.scanPending = false;
               CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(0, ActionType.WIFI_SCAN_FAILED));
            }

         }
      });
   }

   /**
    * Undoes every edit by restoring wifiConfig from the last saved baseline and clearing the
    * pending selection. needsSave is cleared so a following onBackKey leaves the page instead of
    * asking again.
    */
   private void resetEditState() {
      this.needsSave = false;
      this.scanPending = false;
      this.selectedWifi = null;
      this.wifiConfig.wifiEnabled = this.originalWifiOn;
      this.wifiConfig.ssid = this.originalSsid;
   }

   /**
    * Confirms an open network by showing its SSID. Only one alertDialog is shown at a time: if one
    * is already showing, this call does nothing. selectedWifi must be non-null when this is
    * called.
    */
   private void showSecurityDialog() {
      if(this.alertDialog == null || !this.alertDialog.isShowing()) {
         this.alertDialog = ((HostActivity)this.getActivity()).showConfirmDialog(this.getString(StringRes.button_cancel), this.getString(StringRes.button_confirm), this.getString(StringRes.title_wifi_setting), this.getString(StringRes.label_network_name) + " : " + this.selectedWifi.getSsid(), new CustomDialog.DialogActionListener() {
            @Override
            public void onCheckedChange(CompoundButton button, boolean checked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long rowId) {
            }

            @Override
            public void onViewClick(View view) {
               // Cancel drops the selection, so updateBottomBar no longer counts a password on it
               // as a pending edit.
               if(((Integer)view.getTag()).intValue() == CustomDialog.TAG_NEGATIVE) {
                  CamWifiSetting.this.alertDialog.dismiss();
                  CamWifiSetting.this.selectedWifi = null;
               } else {
                  if(((Integer)view.getTag()).intValue() == CustomDialog.TAG_POSITIVE) {
                     CamWifiSetting.this.alertDialog.dismiss();
                     // On confirm the choice is stored in the shared controller, where
                     // onRightButtonClick2 reads it back if selectedWifi is later cleared.
                     // wifiConfig.ssid is updated so the radio icons and the bar's SSID check both
                     // see the new network.
                     WirelessController.getInstance().setWirelessConfig(CamWifiSetting.this.selectedWifi);
                     CamWifiSetting.this.wifiConfig.ssid = CamWifiSetting.this.selectedWifi.getSsid();
                     CamWifiSetting.this.refreshMenu();
                     CamWifiSetting.this.updateBottomBar();
                     return;
                  }
               }

            }
         }, false);
         this.alertDialog.show();
         // Key code 4 is the back key, which cancels like the Cancel button; every other key is
         // consumed as well because the listener always returns true.
         this.alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               if(keyCode == 4) {
                  CamWifiSetting.this.alertDialog.dismiss();
                  CamWifiSetting.this.selectedWifi = null;
               }

               return true;
            }
         });
      }
   }

   /**
    * Shows a single-button error. If another alertDialog is already showing, the error is not
    * shown.
    */
   private void showErrorDialog(String title, String message) {
      if(this.alertDialog == null || !this.alertDialog.isShowing()) {
         this.alertDialog = ((HostActivity)this.getActivity()).showAlertDialog(this.getString(StringRes.button_ok), title, message, new CustomDialog.DialogActionListener() {
            @Override
            public void onCheckedChange(CompoundButton button, boolean checked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long rowId) {
            }

            @Override
            public void onViewClick(View view) {
               if(((Integer)view.getTag()).intValue() == CustomDialog.TAG_SINGLE) {
                  CamWifiSetting.this.alertDialog.dismiss();
               }

            }
         }, false);
         this.alertDialog.show();
      }
   }

   /**
    * Runs after each successful save. When both Wi-Fi and AP mode are supported, a hint page opens
    * if Wi-Fi is now off (type 2) or was off when the page first opened (type 3). Otherwise a
    * dialog is shown if the SSID differs from the one first shown.
    */
   private void showSaveReminder() {
      if(this.capability.supportsWifi && this.capability.supportsApMode) {
         if(!this.wifiConfig.wifiEnabled) {
            CameraHintFragment hintFragment = new CameraHintFragment();
            hintFragment.setHintType(2);
            this.openFragment(hintFragment, "CamWifiReminding");
            return;
         }

         if(!this.initialWifiOn) {
            CameraHintFragment hintFragment = new CameraHintFragment();
            hintFragment.setHintType(3);
            this.openFragment(hintFragment, "CamWifiReminding");
            return;
         }
      }

      // Compares against initialSsid rather than originalSsid, since SAVE_SUCCESS has just copied
      // the current SSID into originalSsid.
      if(!this.initialSsid.equals(this.wifiConfig.ssid) && (this.alertDialog == null || !this.alertDialog.isShowing())) {
         this.alertDialog = ((HostActivity)this.getActivity()).showAlertDialog(this.getString(StringRes.button_ok), this.getString(StringRes.title_wifi_changed), this.getString(StringRes.msg_wifi_changed), new CustomDialog.DialogActionListener() {
            @Override
            public void onCheckedChange(CompoundButton button, boolean checked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long rowId) {
            }

            @Override
            public void onViewClick(View view) {
               if(((Integer)view.getTag()).intValue() == CustomDialog.TAG_SINGLE) {
                  // After the user acknowledges, the host is told that the camera's Wi-Fi status
                  // changed and that the device selection should be cleared.
                  CamWifiSetting.this.alertDialog.dismiss();
                  ((HostActivity)CamWifiSetting.this.getActivity()).sendEvent("id_change_cam_wifi_status", CamWifiSetting.this.cameraData.getDevice());
                  ((HostActivity)CamWifiSetting.this.getActivity()).sendEvent("id_updatedevice_clearselection", null);
               }

            }
         }, false);
         this.alertDialog.show();
         return;
      }

   }

   /**
    * Every state change that affects the rows goes through this method, so menuItems and the
    * adapter stay in step.
    */
   private void refreshMenu() {
      this.buildMenuItems();
      this.wifiAdapter.setItems(this.menuItems);
   }

   /**
    * Asks for the selected network's password; if a password dialog is already showing, it only
    * logs. The EditText is created fresh each time, so text typed earlier is not kept.
    */
   private void showPasswordDialog() {
      if(this.passwordDialog != null && this.passwordDialog.isShowing()) {
         AppLog.logInfo(TAG, "ShowPasswordDialog", "mPasswordDialog exists");
      } else {
         this.passwordInput = new EditText(this.getActivity());
         this.passwordDialog = ((HostActivity)this.getActivity()).createViewDialog(this.passwordInput, this.getString(StringRes.title_password) + " - " + this.getString(StringRes.label_network_name) + " : " + this.selectedWifi.getSsid(), this.getString(StringRes.button_confirm), this.getString(StringRes.button_cancel), new CustomDialog.DialogListener() {
            @Override
            public void afterTextChanged2(Editable editable) {
            }

            @Override
            public void beforeTextChanged2(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onCheckedChange(CompoundButton button, boolean checked) {
            }

            @Override
            public void onItemClick2(AdapterView parent, View view, int position, long rowId) {
            }

            @Override
            public void onTextChanged2(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void onViewClick(View view) {
               if(((Integer)view.getTag()).intValue() == CustomDialog.TAG_NEGATIVE) {
                  CamWifiSetting.this.passwordDialog.dismiss();
                  CamWifiSetting.this.selectedWifi = null;
               } else if(((Integer)view.getTag()).intValue() == CustomDialog.TAG_POSITIVE) {
                  EditText passwordField = CamWifiSetting.this.passwordInput;
                  // Confirm does nothing while the field is blank or only spaces, so the dialog
                  // stays open. The stored password is the untrimmed text, which keeps leading and
                  // trailing spaces.
                  if(passwordField.getText().toString().trim().length() > 0) {
                     // Storing a non-empty password on selectedWifi is itself enough for
                     // updateBottomBar to show the Save bar, even if the SSID is unchanged.
                     CamWifiSetting.this.selectedWifi.setPassword(passwordField.getText().toString());
                     ((InputMethodManager)CamWifiSetting.this.getActivity().getSystemService("input_method")).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                     CamWifiSetting.this.passwordDialog.dismiss();
                     WirelessController.getInstance().setWirelessConfig(CamWifiSetting.this.selectedWifi);
                     CamWifiSetting.this.wifiConfig.ssid = CamWifiSetting.this.selectedWifi.getSsid();
                     CamWifiSetting.this.refreshMenu();
                     CamWifiSetting.this.updateBottomBar();
                     return;
                  }
               }

            }
         }, false);
         this.passwordInput.setHint(this.getString(StringRes.hint_password));
         // 129 is TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD, so the typed
         // characters are masked.
         this.passwordInput.setInputType(129);
         this.passwordDialog.show();
         // Unlike the other dialogs, this one passes keys other than back through (returns false),
         // so typing still reaches the EditText.
         this.passwordDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               if(keyCode == 4) {
                  CamWifiSetting.this.passwordDialog.dismiss();
                  CamWifiSetting.this.selectedWifi = null;
                  return true;
               } else {
                  return false;
               }
            }
         });
      }
   }

   @Override
   protected PullRefreshListFragment.ListPageConfig createListConfig() {
      return null;
   }

   @Override
   protected FragmentBase.ToolbarConfig createBarConfig() {
      FragmentBase.ToolbarConfig titleInfo = new FragmentBase.ToolbarConfig();
      titleInfo.backgroundColor = this.cameraData.getBackgroundColor();
      titleInfo.titleColor = this.cameraData.getTitleColor();
      titleInfo.title = this.getString(StringRes.title_wifi_setting);
      titleInfo.rightIconRes = ColorRes.icon_refresh;
      return titleInfo;
   }

   /**
    * pendingExit is set first: if changes are pending, the discard dialog will call this method
    * again after resetting, and the second call reaches super.onBackKey because needsSave is then
    * false.
    */
   @Override
   public void onBackKey() {
      this.pendingExit = true;
      if(this.needsSave) {
         this.onLeftButtonClick2();
      } else {
         super.onBackKey();
      }
   }
   protected void onEnter() {
   }

   /**
    * Ignored while a scan is already pending. Otherwise it clears the old results and rebuilds
    * right away, so the scanning row shows before the scan message is handled.
    */
   @Override
   public void onRefresh() {
      if(!this.scanPending) {
         this.wifiList.clear();
         this.scanPending = true;
         this.mActionHandler.sendMessage(this.mActionHandler.obtainMessage(0, ActionType.WIFI_SCAN));
         this.refreshMenu();
      }
   }

   /**
    * Each test can only set needsSave to true. For example, if the page was saved with Wi-Fi on
    * and SSID "A", turning the switch off makes originalWifiOn differ from wifiEnabled and the
    * Save bar appears.
    */
   public void updateBottomBar() {
      if(this.originalWifiOn != this.wifiConfig.wifiEnabled) {
         this.needsSave = true;
      }

      if(!this.originalSsid.equals(this.wifiConfig.ssid)) {
         this.needsSave = true;
      }

      if(this.selectedWifi != null && this.selectedWifi.getPassword() != null && !this.selectedWifi.getPassword().isEmpty()) {
         this.needsSave = true;
      }

      // Passing null removes the bar, so Cancel/Save show only while there is something to save.
      if(this.needsSave) {
         this.applyBottomBarConfig(this.bottomBarConfig);
      } else {
         this.applyBottomBarConfig(null);
      }

   }

   @Override
   protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
      return null;
   }
   protected boolean isBottomBarEnabled() {
      return false;
   }

   @Override
   protected boolean isRefreshEnabled() {
      return false;
   }
   protected void onPageHide() {
   }

   /**
    * Cancel on the bar, and back with pending changes, both land here. Any alert already showing
    * is dismissed first so the discard prompt replaces it.
    */
   @Override
   protected void onLeftButtonClick2() {
      if(this.alertDialog != null && this.alertDialog.isShowing()) {
         this.alertDialog.dismiss();
      }

      this.alertDialog = ((HostActivity)this.getActivity()).showConfirmDialog(this.getString(StringRes.button_cancel), this.getString(StringRes.button_discard), null, this.getString(StringRes.msg_discard_changes), new CustomDialog.DialogActionListener() {
         @Override
         public void onCheckedChange(CompoundButton button, boolean checked) {
         }

         @Override
         public void onItemClick2(AdapterView parent, View view, int position, long rowId) {
         }

         @Override
         public void onViewClick(View view) {
            // Keeping the changes clears pendingExit, so a later discard from the bar's Cancel
            // does not also leave the page.
            if(((Integer)view.getTag()).intValue() == CustomDialog.TAG_NEGATIVE) {
               CamWifiSetting.this.pendingExit = false;
               CamWifiSetting.this.alertDialog.dismiss();
            } else if(((Integer)view.getTag()).intValue() == CustomDialog.TAG_POSITIVE) {
               // Discard hides the bar and restores the baseline before rebuilding, so the switch
               // and radio icons return to the saved state.
               CamWifiSetting.this.applyBottomBarConfig(null);
               CamWifiSetting.this.resetEditState();
               CamWifiSetting.this.refreshMenu();
               CamWifiSetting.this.alertDialog.dismiss();
               if(CamWifiSetting.this.pendingExit) {
                  CamWifiSetting.this.onBackKey();
                  return;
               }
            }

         }
      }, false);
      this.alertDialog.show();
      // Back on this dialog acts like keeping the changes, and every key is consumed.
      this.alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode == 4) {
               CamWifiSetting.this.pendingExit = false;
               CamWifiSetting.this.alertDialog.dismiss();
            }

            return true;
         }
      });
   }

   /**
    * Saves the current edit behind a wait view. With Wi-Fi on, it sends the selected network, or
    * the one stored in WirelessController by a dialog; if neither exists, or Wi-Fi is off, it
    * sends only the on/off flag.
    */
   @Override
   protected void onRightButtonClick2() {
      DeviceInfo network = null;
      if(this.wifiConfig.wifiEnabled) {
         DeviceInfo selected = this.selectedWifi;
         network = selected;
         if(selected == null) {
            network = WirelessController.getInstance().getWirelessConfig();
         }
      }

      // If the wait view times out, a WaitView_Timeout message is posted and the handler shows a
      // timeout error.
      WaitDialogHelper.showWaitView(this.getActivity(), true, this.getString(StringRes.msg_saving), WaitDialogHelper.timeoutMs, new DialogFactory.WaitViewCallback() {
         @Override
         public void onTimeout() {
            CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(0, ActionType.WaitView_Timeout));
         }
      });
      // msg.what marks which callback answered: 1 for onSuccess, 2 for onFailure, 0 otherwise. The
      // handler uses it on SAVE_FAIL to choose between the save-failed and apply-failed messages.
      if(network != null && network.getSsid() != null) {
         AppLog.logInfo(TAG, "onBottomBarRightButtonClick", "Apply ssid " + network.getSsid());
         this.cameraApi.sendOverlayConfig(network, new WirelessController.WirelessSetCallback() {
            @Override
            public void onError() {
               CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(0, ActionType.SAVE_SUCCESS));
            }

            @Override
            public void onFailure() {
               Response result = CamWifiSetting.this.cameraApi.getResponse(CameraCommands.CMD_SET_WIRELESS);
               // A stored response for CMD_SET_WIRELESS whose sequence equals 200 is treated as
               // success.
               if(result != null && result.sequence == 200) {
                  CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(2, ActionType.SAVE_SUCCESS));
               } else {
                  CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(2, ActionType.SAVE_FAIL));
               }
            }

            @Override
            public void onSuccess() {
               // APPRO cameras count onSuccess as saved without checking the stored response;
               // other models require sequence 200.
               if(CamWifiSetting.this.cameraInfo.getModel() == DeviceModel.APPRO) {
                  CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(1, ActionType.SAVE_SUCCESS));
               } else {
                  Response result = CamWifiSetting.this.cameraApi.getResponse(CameraCommands.CMD_SET_WIRELESS);
                  if(result != null && result.sequence == 200) {
                     CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(1, ActionType.SAVE_SUCCESS));
                  } else {
                     CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(1, ActionType.SAVE_FAIL));
                  }
               }
            }
         });
      } else {
         // Sends only wifiEnabled through sendMaskConfig, using CMD_SET_WIFI_ENABLED when checking
         // the response.
         this.cameraApi.sendMaskConfig(this.wifiConfig.wifiEnabled, new WirelessController.WirelessSetCallback() {
            @Override
            public void onError() {
               CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(0, ActionType.SAVE_SUCCESS));
            }

            @Override
            public void onFailure() {
               Response result = CamWifiSetting.this.cameraApi.getResponse(CameraCommands.CMD_SET_WIFI_ENABLED);
               // Turning Wi-Fi off counts as saved whatever the response, so only a failed attempt
               // to turn it on shows an error.
               if(result != null && result.sequence == 200 || !CamWifiSetting.this.wifiConfig.wifiEnabled) {
                  CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(2, ActionType.SAVE_SUCCESS));
               } else {
                  CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(2, ActionType.SAVE_FAIL));
               }
            }

            @Override
            public void onSuccess() {
               if(CamWifiSetting.this.cameraInfo.getModel() == DeviceModel.APPRO) {
                  CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(1, ActionType.SAVE_SUCCESS));
               } else {
                  Response result = CamWifiSetting.this.cameraApi.getResponse(CameraCommands.CMD_SET_WIFI_ENABLED);
                  if(result != null && result.sequence == 200 || !CamWifiSetting.this.wifiConfig.wifiEnabled) {
                     CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(1, ActionType.SAVE_SUCCESS));
                  } else {
                     CamWifiSetting.this.mActionHandler.sendMessage(CamWifiSetting.this.mActionHandler.obtainMessage(1, ActionType.SAVE_FAIL));
                  }
               }
            }
         });
      }

   }

   /**
    * Called when the list is set up. The adapter and both lists are created once and reused on
    * later calls, while the listener and capability are set each time. The list must exist before
    * loadWifiList and buildMenuItems run.
    */
   @Override
   protected ListAdapter createAdapter() {
      if(this.wifiAdapter == null) {
         this.wifiList = new ArrayList();
         this.menuItems = new ArrayList();
         this.wifiAdapter = new DeviceListAdapter(this.getActivity(), this.menuItems);
      }

      this.wifiAdapter.setEventListener(new MenuItemListener());
      // The secondary capability, when present, replaces the primary one; it decides whether the
      // switch row is built and which save hints appear.
      this.capability = this.cameraInfo.primaryCapability;
      if(this.cameraInfo.hasSecondaryCapability()) {
         this.capability = this.cameraInfo.secondaryCapability;
      }

      this.loadWifiList();
      this.buildMenuItems();
      return this.wifiAdapter;
   }

   @Override
   public void onOkClick() {
   }

   /**
    * Pulls the camera data passed in under "id_camera_data" and finds the command object
    * registered for the camera's UID.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // These fields are set before super.onCreateView, because createAdapter and createBarConfig
      // read them and must not run before they are set.
      this.cameraData = (CameraData)this.getData("id_camera_data");
      this.cameraInfo = this.cameraData.getDevice();
      this.wifiConfig = this.cameraData.getRecordSettings();
      this.cameraApi = ComponentRegistry.getInstance().get(this.cameraInfo.getUid());
      View view = super.onCreateView(inflater, container, savedInstanceState);
      if(this.bottomBarConfig == null) {
         this.bottomBarConfig = new BottomBarFragment.BottomBarConfig();
      }

      this.bottomBarConfig.mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
      this.bottomBarConfig.leftText = this.getString(StringRes.button_cancel);
      this.bottomBarConfig.rightText = this.getString(StringRes.button_save);
      // Baselines are taken only before the first pause. Recreating the view after returning from
      // a hint or the manual page keeps the original values, and edits stay pending.
      if(!this.paused) {
         this.originalWifiOn = this.wifiConfig.wifiEnabled;
         this.originalSsid = this.wifiConfig.ssid;
         this.initialWifiOn = this.originalWifiOn;
         this.initialSsid = this.originalSsid;
      }

      return view;
   }

   /**
    * Clears the networks and selection cached in the WirelessController singleton, so the next
    * page opened for a camera starts with a new scan. Dialogs still showing are dismissed.
    */
   @Override
   public void onDestroy() {
      WirelessController.getInstance().setWirelessList(null);
      WirelessController.getInstance().setWirelessConfig(null);
      if(this.passwordDialog != null && this.passwordDialog.isShowing()) {
         this.passwordDialog.dismiss();
      }

      if(this.alertDialog != null && this.alertDialog.isShowing()) {
         this.alertDialog.dismiss();
      }

      super.onDestroy();
   }

   /**
    * Marks the fragment as paused so onCreateView will not overwrite the baselines.
    */
   @Override
   public void onPause() {
      this.paused = true;
      super.onPause();
   }

   /**
    * Recomputes the bar on return, since wifiConfig and the selection may have changed while the
    * page was hidden.
    */
   @Override
   public void onResume() {
      this.updateBottomBar();
      super.onResume();
   }

   /**
    * Carries the results of camera calls, which arrive through callbacks, back into the fragment
    * on the looper of the thread that built it. Every message must carry an ActionType in obj,
    * because the cast in the log line runs outside the try.
    */
   private static class ActionHandler extends Handler {
      private final WeakReference ownerRef;

      public ActionHandler(CamWifiSetting owner) {
         this.ownerRef = new WeakReference(owner);
      }

      @Override
      public void handleMessage(Message message) {
         // Exceptions in the switch are caught and logged, so a failing dialog or callback cannot
         // end message handling.
         AppLog.logInfo(CamWifiSetting.TAG, "mActionHandler", "Handler " + ((ActionType)message.obj).name());

         try {
            CamWifiSetting owner = (CamWifiSetting)this.ownerRef.get();
            if(owner != null) {
               int what;
               switch((ActionType)message.obj) {
               // For what 1 the save-failed message is shown and for what 2 the apply-failed
               // message; for what 0 only the wait view is closed.
               case SAVE_FAIL:
                  WaitDialogHelper.showWaitView(owner.getActivity(), false, "", 0, null);
                  what = message.what;
                  if(what == 1) {
                     owner.showErrorDialog(owner.getString(StringRes.title_error), owner.getString(StringRes.msg_save_failed));
                  } else if(what == 2) {
                     owner.showErrorDialog(owner.getString(StringRes.title_error), owner.getString(StringRes.msg_apply_failed));
                  }
                  break;
               // A save makes the current values the new baseline, clears the pending selection
               // both here and in the controller, and hides the bar, so updateBottomBar finds
               // nothing left to save.
               case SAVE_SUCCESS:
                  WaitDialogHelper.showWaitView(owner.getActivity(), false, "", 0, null);
                  owner.originalWifiOn = owner.wifiConfig.wifiEnabled;
                  owner.originalSsid = owner.wifiConfig.ssid;
                  owner.selectedWifi = null;
                  WirelessController.getInstance().setWirelessConfig(null);
                  owner.needsSave = false;
                  owner.applyBottomBarConfig(null);
                  // The AP-mode close request goes out only when the saved state has Wi-Fi on.
                  if(owner.wifiConfig.wifiEnabled) {
                     owner.closeApMode();
                  }

                  // This must run after originalSsid is updated, because the reminder compares
                  // against initialSsid.
                  owner.showSaveReminder();
                  break;
               case WaitView_Timeout:
                  owner.showErrorDialog(owner.getString(StringRes.title_error), owner.getString(StringRes.msg_timeout));
                  break;
               case WIFI_SCAN:
                  owner.scanWifi();
                  break;
               case WIFI_SCAN_FAILED:
                  owner.refreshMenu();
                  break;
               case WIFI_SCAN_SUCCESS:
                  owner.refreshMenu();
                  break;
               default:
                  break;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError(CamWifiSetting.TAG, "mActionHandler", "Exception: " + e.getMessage());
         }

         super.handleMessage(message);
      }
   }

   /**
    * Turns adapter row events into actions using the tags that buildMenuItems assigned: 1 is the
    * switch, 4 to count+3 are networks, and anything above that is manual entry.
    */
   private class MenuItemListener implements ItemEventListener {
      @Override
      public void onItemEvent(ListItem.ListItemEvent event, int id, Object data) {
         ListItem item = CamWifiSetting.this.wifiAdapter.findItemById(id);
         if(item != null) {
            ItemState state = (ItemState)item.getData();
            if(state != null) {
               int networkCount = CamWifiSetting.this.wifiList.size();
               // Only a tap on the switch image toggles; other events on row 1 do nothing.
               if(id == 1) {
                  if(event == ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK) {
                     // needsSave is cleared first so updateBottomBar works it out again from
                     // scratch. Turning the switch back to its saved position then hides the bar,
                     // unless the SSID or a password still differs.
                     CamWifiSetting.this.needsSave = false;
                     // The new state is taken from the icon rather than from wifiConfig, so the
                     // icon and the flag are flipped together.
                     if(state.getRightImageRes() == ColorRes.switch_off) {
                        state.setRightImageRes(ColorRes.switch_on);
                        CamWifiSetting.this.wifiConfig.wifiEnabled = true;
                     } else {
                        state.setRightImageRes(ColorRes.switch_off);
                        CamWifiSetting.this.wifiConfig.wifiEnabled = false;
                     }

                     CamWifiSetting.this.updateBottomBar();
                     CamWifiSetting.this.loadWifiList();
                     CamWifiSetting.this.refreshMenu();
                     return;
                  }
               } else if(id > 3 && id <= networkCount + 3) {
                  // A tag of 4 maps to index 0, so the row order must match wifiList's order.
                  CamWifiSetting.this.selectedWifi = (DeviceInfo)CamWifiSetting.this.wifiList.get(id - 4);
                  // ALPHA cameras use the encryption field: "0" is treated as open (blank
                  // password, then confirm), any other value asks for a password, and null does
                  // nothing.
                  if(CamWifiSetting.this.cameraInfo.getModel() == DeviceModel.ALPHA) {
                     if(CamWifiSetting.this.selectedWifi.getEncryption() != null) {
                        if(CamWifiSetting.this.selectedWifi.getEncryption().equals("0")) {
                           CamWifiSetting.this.selectedWifi.setPassword("");
                           CamWifiSetting.this.showSecurityDialog();
                           return;
                        }

                        CamWifiSetting.this.showPasswordDialog();
                     }
                  } else if(CamWifiSetting.this.selectedWifi.getSecurity() != null) {
                     // Other models use the security string: anything except "none" or "null" asks
                     // for a password; those two values clear the password and ask for
                     // confirmation.
                     if(!CamWifiSetting.this.selectedWifi.getSecurity().equals("none") && !CamWifiSetting.this.selectedWifi.getSecurity().equals("null")) {
                        CamWifiSetting.this.showPasswordDialog();
                        return;
                     }

                     CamWifiSetting.this.selectedWifi.setPassword("");
                     CamWifiSetting.this.showSecurityDialog();
                     return;
                  } else {
                     // With no security field, the confirm dialog opens without clearing any
                     // password already set on the network.
                     CamWifiSetting.this.showSecurityDialog();
                  }
               } else if(id > networkCount + 3) {
                  // The manual page runs with no selection, so a save afterwards falls back to the
                  // network stored in WirelessController.
                  CamWifiSetting.this.selectedWifi = null;
                  CamWifiSetting.this.openFragment(new WifiSettingFragment(), "CamWifiManual");
                  return;
               }
            }
         }

      }
   }
}
