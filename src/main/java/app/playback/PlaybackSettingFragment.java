/*
 * Builds a settings list for a camera's SD card: a storage meter row, a row for the card-full
 * action, and a format row. onCreateView reads the camera data and a PlaybackSettingStatus from
 * the host's stored data, and looks up the command object for the camera's device key.
 * createAdapter then fills the rows from that status. Tapping row 1 or 2 opens a dialog that sends
 * a command with this fragment as the callback. onResult turns each reply into a message for
 * messageHandler, which edits the status, rebuilds the list, hides the wait indicator or navigates
 * back.
 */
package app.playback;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.Toast;

import app.camera.CameraCommands;
import app.dialog.CustomDialog;
import app.host.BottomBarFragment.BottomBarConfig;
import app.host.FragmentBase.ToolbarConfig;
import app.host.HostActivity;
import app.host.PullRefreshListFragment.ListPageConfig;
import app.ids.DrawableIds;
import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.StyleRes;
import app.ids.ViewIds;
import app.log.TunnelSettings;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.MessageType;
import app.net.Callback;
import app.net.Response;
import camera.connection.ComponentRegistry;

import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ListItem;
import com.drarano.mydlink.common.DeviceListAdapter;
import com.drarano.mydlink.common.ItemState;
import com.drarano.mydlink.common.WaitDialogHelper;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements Callback so the command methods can pass replies straight back to onResult.
 */
public class PlaybackSettingFragment extends LiveviewPromptFragment implements Callback {
	/**
	 * Log tag passed to every TunnelSettings call in this class.
	 */
	private String tag = "PlaybackSetting";
	
	private DeviceListAdapter adapter;
	/**
	 * Row list shared with the adapter; it stays null until createAdapter runs, and buildItems
	 * clears and refills it in place.
	 */
	private List items = null;
	
	
	private CameraData cameraData;
	/**
	 * Format prompt, built on first use and shown again on later taps.
	 */
	private Dialog dialog2;
	/**
	 * Sends the card-full and format commands; taken from the registry in onCreateView.
	 */
	private CameraCommands playbackController;
	
	private CameraInfo camera;
	/**
	 * May be null, in which case buildItems shows only disabled placeholder rows; otherwise its
	 * fields decide which row layout is used.
	 */
	private PlaybackSettingStatus playbackStatus;

	/**
	 * These two values are compared with fullStatus and sent as the strings "1" and "0" to
	 * setSdFullAction.
	 */
	public final int enabledFlag = 1;
	public final int disabledFlag = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast result is used without a null check, so the host must have stored
		// id_camera_data before this fragment's view is created.
		cameraData = (CameraData) getData("id_camera_data");
		camera = cameraData.getCameraInfo();
		
		playbackStatus = (PlaybackSettingStatus) getData("playbacksettingstatus");
		// The registry singleton returns the command object registered under this camera's device
		// key.
		playbackController = ComponentRegistry.getInstance().get(camera.getDeviceKey());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Drops queued messages so a late reply cannot call getActivity, refreshList or
		// navigateBack after the fragment is destroyed.
		messageHandler.removeCallbacksAndMessages(null);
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

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	@Override
	protected ToolbarConfig createBarConfig() {
		// With no camera data the toolbar config is null; otherwise it carries the device model,
		// device name and the settings title.
		if(cameraData != null) {
			ToolbarConfig rtn = new ToolbarConfig();
			rtn.deviceModel = cameraData.getDeviceModel();
			rtn.deviceName = cameraData.getDeviceName();
			rtn.title =  getResources().getString(StringIds.home_title_setting);

			return rtn;
		} else {
			return null;
		}
	}

	@Override
	protected BottomBarConfig createBottomBarConfig() {
		return null;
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
	protected void onOkClick() {
		
	}

	@Override
	protected void onRightButtonClick2() {

	}

	@Override
	protected ListAdapter createAdapter() {
		// The list and adapter are created once; later calls reuse them but still attach a fresh
		// click handler and rebuild the rows.
		if(adapter == null) {
			items = new ArrayList();
			adapter = new DeviceListAdapter(getActivity(), items);
		}
		adapter.setEventListener(new ItemClickHandler());
		buildItems();
		return adapter;
	}

	@Override
	protected boolean isRefreshEnabled() {
		return false;
	}

	@Override
	protected ListPageConfig createListConfig() {
		return null;
	}

	@Override
	public void onRefresh() {
		
	}
	/**
	 * Rebuilds the rows and hands the same list back to the adapter so the view redraws; used
	 * after a card-full status change.
	 */
	private void refreshList() {
		buildItems();
		adapter.setItems(items);
	}
	
	/**
	 * Always adds three rows tagged 0, 1 and 2 in that order. A null status gives disabled
	 * placeholders. A status not yet loaded shows the real meter and full-action rows with a
	 * disabled format row. A loaded status enables the format row.
	 */
	private void buildItems() {
		items.clear();

		if (playbackStatus == null) {
			ItemState item0 = new ItemState();
			item0.setTitle(getString(StringIds.pna_browsing_setting_meter_name));
			item0.setSubtitle("[xx MB free out of yy GB]");
			item0.setProgress(100);
			item0.setEnabled(false);
			ListItem liItem0 = new ListItem(8, item0);
			liItem0.setTag(0);
			items.add(liItem0);
			
			ItemState item1 = new ItemState();
			item1.setTitle(getString(StringIds.pna_browsing_setting_format_name));
			item1.setRightImageRes(DrawableIds.list_item_icon);
			item1.setEnabled(false);
			ListItem liItem1 = new ListItem(4, item1);
			liItem1.setTag(1);
			items.add(liItem1);
			
			ItemState item2 = new ItemState();
			item2.setTitle(getString(StringIds.pna_browsing_setting_image_name));
			item2.setEnabled(false);
			ListItem liItem2 = new ListItem(4, item2);
			liItem2.setTag(2);
			items.add(liItem2);

			return;
		}

		// Here the meter text comes from buildFreeSpaceText, so totalSpace and freeSpace must
		// parse as floats; the defaults "0" give 0.0 for both.
		if (!playbackStatus.loaded) {
			TunnelSettings.logStageC(tag, "initData", "Trace: Progress = " + playbackStatus.progress);
			ItemState item0 = new ItemState();
			item0.setTitle(getString(StringIds.pna_browsing_setting_meter_name));
			item0.setSubtitle(this.buildFreeSpaceText());
			item0.setProgress(playbackStatus.progress);
			ListItem liItem0 = new ListItem(8, item0);
			liItem0.setTag(0);
			items.add(liItem0);
			
			ItemState item1 = new ItemState();
			item1.setTitle(getString(StringIds.pna_browsing_setting_format_name));
			// fullStatus 1 and 0 each pick a subtitle; any other value, such as the default -1,
			// leaves the row without a subtitle and disabled.
			if (playbackStatus.fullStatus == 1) {
				item1.setSubtitle(getString(StringIds.pna_browsing_setting_rot));
			}
			else if(playbackStatus.fullStatus == 0) {
				item1.setSubtitle(getString(StringIds.pna_browsing_setting_stop));
			}
			else {
				item1.setEnabled(false);
			}
			item1.setRightImageRes(DrawableIds.list_item_icon);
			ListItem liItem1 = new ListItem(4, item1);
			liItem1.setTag(1);
			items.add(liItem1);
			
			ItemState item2 = new ItemState();
			item2.setTitle(getString(StringIds.pna_browsing_setting_image_name));
			item2.setSubtitle(getString(StringIds.pna_browsing_setting_do_mode));
			// Formatting stays disabled until the status is loaded.
			item2.setEnabled(false);
			ListItem liItem2 = new ListItem(4, item2);
			liItem2.setTag(2);
			items.add(liItem2);
			
			return;
		}
		
		ItemState item0 = new ItemState();
		// Only the exact text "0" selects the placeholder meter; a value such as "0.0" takes the
		// else branch and is parsed.
		if(playbackStatus.totalSpace.equals("0")) {
			item0.setTitle(getString(StringIds.pna_browsing_setting_meter_name));
			item0.setSubtitle("[xx MB free out of yy GB]");
			item0.setProgress(100);
			item0.setEnabled(false);
			ListItem liItem0 = new ListItem(8, item0);
			liItem0.setTag(0);
			items.add(liItem0);
		}
		else {
			item0.setTitle(getString(StringIds.pna_browsing_setting_meter_name));
			item0.setSubtitle(this.buildFreeSpaceText());
			item0.setProgress(playbackStatus.progress);
			ListItem liItem0 = new ListItem(8, item0);
			liItem0.setTag(0);
			items.add(liItem0);
		}
		
		ItemState item1 = new ItemState();
		item1.setTitle(getString(StringIds.pna_browsing_setting_format_name));
		if (playbackStatus.fullStatus == 1) {
			item1.setSubtitle(getString(StringIds.pna_browsing_setting_rot));
		}
		else if(playbackStatus.fullStatus == 0) {
			item1.setSubtitle(getString(StringIds.pna_browsing_setting_stop));
		}
		else {
			item1.setEnabled(false);
		}
		item1.setRightImageRes(DrawableIds.list_item_icon);
		ListItem liItem1 = new ListItem(4, item1);
		liItem1.setTag(1);
		items.add(liItem1);
		
		ItemState item2 = new ItemState();
		item2.setTitle(getString(StringIds.pna_browsing_setting_image_name));
		// Only a loaded status enables the format row, which makes the click on position 2 reach
		// showFormatDialog.
		item2.setEnabled(true);
		ListItem liItem2 = new ListItem(4, item2);
		liItem2.setTag(2);
		items.add(liItem2);		
	}
	

	/**
	 * Looks up the tapped row and acts on its position; clicks on row 0, unknown positions, or
	 * rows without data do nothing.
	 */
	private class ItemClickHandler implements ItemEventListener {
		@Override
		public void onItemEvent(ListItem.ListItemEvent type, int position, Object data) {
			TunnelSettings.logStageC(tag, "onAdapterRcv", "Trace: MyClickEvent type = " + type + ", position = "+ position);
			ListItem item = adapter.findItemById(position);
			if (item == null)
				return;

			ItemState state = (ItemState) item.getData();
			if (state == null)
				return;

			if (position == 1) { // recycling setting
				showSettingDialog();
			} else if (position == 2) { // Format
				showFormatDialog();
			}
		}
	}
	
	
	/**
	 * The sequence field is compared with HTTP_OK before statusCode is used to tell which command
	 * answered. Every reply becomes a message on messageHandler, so list and dialog updates run on
	 * the thread that created the handler.
	 */
	@Override
	public void onResult(Response commandResult) {
		if (commandResult == null) {
			TunnelSettings.logStageB(tag, "onCmdRcv", "Error empty result");
			return;
		}

        if (commandResult.sequence == HttpURLConnection.HTTP_OK) {			
			if(commandResult.statusCode == CameraCommands.CMD_SETSDFULLACTION)
			{
				TunnelSettings.logStageA(tag, "onCmdRcv", "Trace: CMD_SETSDFULLACTION");
	
				Map result = (Map) commandResult.payload;
				if (result != null) {			
					if(result.get("recycle") != null) {
						// The "recycle" value must be a numeric string, since parseInt throws
						// otherwise; "0" becomes what = 0 and selects the stop subtitle.
						messageHandler.sendMessage(messageHandler.obtainMessage(Integer.parseInt((String) result.get("recycle")),
								MessageType.SDCARDFULLSTATUS));
					}
					else {
						// With no "recycle" key the stored status is flipped instead: 1 becomes 0,
						// and 0 or -1 becomes 1.
						int temp = 0;
						if(playbackStatus.fullStatus == 1) {
							temp = 0;
						}
						else {
							temp = 1;
						}
						messageHandler.sendMessage(messageHandler.obtainMessage(temp, MessageType.SDCARDFULLSTATUS));
					}
				} else {
					// A null map sends -1, which disables the full-action row when the list is
					// rebuilt.
					messageHandler.sendMessage(messageHandler.obtainMessage(-1, MessageType.SDCARDFULLSTATUS));
				}
			}
			else if(commandResult.statusCode == CameraCommands.CMD_SETSDFORMAT)
			{
				TunnelSettings.logStageA(tag, "onCmdRcv", "Trace: CMD_SETSDFORMAT");
				// The payload is unboxed as an Integer here, so a format reply must carry one.
				int status = (Integer) commandResult.payload;
	
				if (status == HttpURLConnection.HTTP_OK) {
					messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.SDCARDOK));
				}
				else {
					messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.SDCARDNEED_REINIT));
				}
			}
		}
		else
		{
			// Any other sequence value is handled as a connection failure, whatever the command
			// was.
			TunnelSettings.logStageA(tag, "onCmdRcv", "Trace: command = "+ commandResult.statusCode + ", response = " + commandResult.sequence);
			messageHandler.sendMessage(messageHandler.obtainMessage(1, MessageType.CONNECT_FAIL));
		}
	}

	/**
	 * Each message carries its MessageType in obj and its value in what. Only SDCARDFULLSTATUS,
	 * SDCARDNEED_REINIT, SDCARDOK and CONNECT_FAIL change anything; the other cases only log.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
		
			switch ((MessageType) msg.obj) {

			case SDCARDFREESIZE:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDCARDFREESIZE, progress = " + msg.what);
				break;
			case SDCARDFULLSTATUS:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDCARDFULLSTATUS");
				
				// Hides the wait indicator shown before the command was sent.
				WaitDialogHelper.showWait(getActivity(), false, "");
				// Stores the reply value in the status, then rebuilds so row 1 shows the new
				// subtitle or becomes disabled for -1.
				playbackStatus.fullStatus = msg.what;
				refreshList();
				break;
			case SDSHOWDATA:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDSHOWDATA");
				break;
			case SDREFRESHDATA:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDREFRESHDATA");
				break;
			case SDCARDFORMAT:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDCARDFORMAT");
				break;
			case SDCARDFORMATSTATUS:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDCARDFORMATSTATUS");
				break;
			case SDCARDINVALID:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDCARDINVALID");
				break;
			case SDCARD_DELETE:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDCARD_DELETE");
				break;
			case SDCARDISRECORDING:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDCARDISRECORDING");
				break;
			case SDCARDNEED_REINIT:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDCARDNEED_REINIT");
				WaitDialogHelper.showWait(getActivity(), false, "");
				Toast.makeText(getActivity(), StringIds.pna_browsing_setting_be_recording, Toast.LENGTH_SHORT).show();
				break;
			case SDCARDOK:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive SDCARDOK");
				WaitDialogHelper.showWait(getActivity(), false, "");	
				// Set to TRUE only here; showFormatDialog sets it to FALSE before sending, so the
				// flag is TRUE only after a successful format.
				setData("format_ok_refresh", Boolean.TRUE);
				navigateBack();
				break;
			case CONNECT_FAIL:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive CONNECT_FAIL");
				WaitDialogHelper.showWait(getActivity(), false, "");
				PlaybackSettingFragment.this.showDialog();
				break;
			case CONNECT_SUCCESS:
				TunnelSettings.logStageA(tag, "handleMessage", "Trace: ### Receive CONNECT_SUCCESS");
				break;
			default:
				break;

			}
		}
	};
	
	/**
	 * Builds a new dialog on each call, with two checkboxes used as a pair of options. Any
	 * fullStatus other than 0, including -1, starts with the enabled box checked. OK only closes
	 * the dialog.
	 */
	protected void showSettingDialog() {
		final Dialog dialog1 = new Dialog(getActivity(),
				StyleRes.setting_dialog);
		dialog1.setContentView(LayoutIds.playback_setting_dialog);
		
		Button btnOk = (Button) dialog1.getWindow().findViewById(ViewIds.btn_ok);
		final CheckBox btnEnabled = (CheckBox) dialog1.getWindow().findViewById(ViewIds.checkbox_enabled);
		final CheckBox btnDisabled = (CheckBox) dialog1.getWindow().findViewById(ViewIds.checkbox_disabled);
		
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog1.dismiss();
			}

		});
		
		if (playbackStatus.fullStatus != disabledFlag)
		{
			btnEnabled.setChecked(true);
			btnDisabled.setChecked(false);
		} 
		else
		{
			btnEnabled.setChecked(false);
			btnDisabled.setChecked(true);
		}
		
		btnEnabled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnEnabled.setChecked(true);
				btnDisabled.setChecked(false);
				// Choosing the option that already matches the status only re-checks the boxes; no
				// command is sent and the dialog stays open.
				if (playbackStatus.fullStatus == enabledFlag)
					return;
				
				WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.pna_browsing_setting_sending_data));						
				dialog1.dismiss();
				// The reply reaches onResult as CMD_SETSDFULLACTION, and the wait indicator stays
				// up until messageHandler handles it.
				playbackController.setSdFullAction("" + enabledFlag, PlaybackSettingFragment.this);
			}

		});
		
		btnDisabled.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnEnabled.setChecked(false);
				btnDisabled.setChecked(true);
				// Same guard for the disabled option: fullStatus 0 means there is nothing to send.
				if (playbackStatus.fullStatus == disabledFlag)
					return;
				
				WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.pna_browsing_setting_sending_data));						
				dialog1.dismiss();
				playbackController.setSdFullAction("" + disabledFlag, PlaybackSettingFragment.this);
			}

		});
		
		dialog1.show();
	}
	
	/**
	 * Confirm closes the prompt, resets format_ok_refresh to FALSE, shows a wait indicator and
	 * starts the format. Cancel only closes it.
	 */
	protected void showFormatDialog() {
        if(dialog2 == null)
        {
	        dialog2 = ((HostActivity)getActivity())
	                .createPromptDialog(
							getString(StringIds.pna_browsing_setting_warning),
							getString(StringIds.pna_browsing_setting_format_warning),
							getString(StringIds.cancel),
							getString(StringIds.action_settings),
							new CustomDialog.DialogActionListener() {

								@Override
		                        public void onViewClick(View v) {
                                    // Each button's view tag holds an Integer that is compared
                                    // with the dialog's cancel and confirm constants.
                                    if(((Integer) v.getTag()).intValue() == CustomDialog.TAG_CANCEL_BUTTON)
                                    {
        								dialog2.dismiss();
                                    }
                                    else if(((Integer) v.getTag()).intValue() == CustomDialog.TAG_CONFIRM_BUTTON)
                                    {
        								dialog2.dismiss();
        								setData("format_ok_refresh", Boolean.FALSE);
        								WaitDialogHelper.showWait(getActivity(), true, getString(StringIds.browsing_message_stopping));
        								// Success leads to SDCARDOK and a return to the previous
        								// screen; any other status shows a toast and stays here.
        								playbackController.formatSdCard(PlaybackSettingFragment.this);
                                    }
	
		                        }

								@Override
		                        public void onCheckedChange(CompoundButton arg0, boolean arg1) {
	
		                        }

								@Override
		                        public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	
		                        }

							}, false);
        }
		dialog2.show();
	}
	
	/**
	 * Divides freeSpace by 1024 and totalSpace by 1048576, then rounds each half-up to two places.
	 * For example freeSpace "2048" and totalSpace "8388608" give "[2.0 size2 free 8.0 size1]",
	 * with each word taken from its string resource.
	 */
	protected String buildFreeSpaceText() {
		String unitTitle = getResources().getString(StringIds.pna_browsing_setting_free);
		String unitSubTitle1 = getResources().getString(StringIds.pna_browsing_setting_size2);
		String unitSubTitle2 = getResources().getString(StringIds.pna_browsing_setting_size1);
		
		// parseFloat throws on text that is not a number, so both fields must stay numeric
		// strings.
		float Total = Float.parseFloat(playbackStatus.totalSpace);
		float freeSpace = Float.parseFloat(playbackStatus.freeSpace) / 1024;

		// floatValue drops trailing zeros after rounding, so 2.50 prints as 2.5.
		return "[" + new BigDecimal(freeSpace).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + " " +
						unitSubTitle1 +" " + unitTitle + " " +
						new BigDecimal(Total/1048576).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + " " +
						unitSubTitle2 + "]";
	}
	
	/**
	 * Shared status record. The space fields are numeric strings, progress drives the meter,
	 * fullStatus holds 1, 0 or -1 (the default, which disables the row), and loaded selects which
	 * row layout buildItems uses.
	 */
	public static class PlaybackSettingStatus {
		public String freeSpace = "0";
		public String totalSpace = "0";
		
		public int progress = 100;
		public int fullStatus = -1;
		public boolean loaded = false;		
	}
}
