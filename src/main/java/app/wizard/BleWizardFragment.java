/*
 * Runs a wizard step that scans for nearby Bluetooth LE devices whose name contains the chosen
 * model. It lists them with a radio-style selector and takes a six-character PIN to unlock the
 * chosen one. A scan runs for up to 30 seconds and ends early at about 15 seconds once any match
 * is found; results are stored under "BleScanDevices" and reloaded into the parallel deviceNames
 * list that the adapter shows. Pressing OK connects or unlocks through the shared BleController,
 * and its events arrive in onEvent: the PIN is sent, device info is polled, the agent version is
 * checked, then the step opens either the Wi-Fi password step or requests an access-point list.
 * The controller, scan results and device info are shared with later steps through setData keys,
 * and onPause and onDestroy stop the scan and detach the listener.
 */
package app.wizard;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.ui.control.MyScrollList;

import app.ble.ApListParser;
import app.ble.BleController;
import app.ble.BleDevice;
import app.ble.BleManager;
import app.ble.EventListener2;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.host.FragmentBase;
import app.log.AppLog;
import permission.PermissionUtil;
import app.wifi.WifiUtil;

import java.util.ArrayList;
import java.util.List;

public class BleWizardFragment extends BaseWizardFragment implements EventListener2, DialogFactory.TimeoutCallback
{
	/** BLE_INPUT_PIN.
	 *
	 */
	private String logTag = "Wizard_BLE_InputPIN";

	//---- local resource ----
	private EditText pinInput;
	/**
	 * Shown on a rejected PIN or when the loading dialog times out; its button clears the PIN so a
	 * new one must be typed.
	 */
	private CustomDialog pinErrorDialog;
	/**
	 * Shown when the device disconnects or a non-unlock operation times out.
	 */
	private CustomDialog setupErrorDialog;
	private CustomDialog deviceNotFoundDialog;
	/**
	 * Countdown for the running scan; stopScanBle cancels it and sets it back to null.
	 */
	private CountDownTimer scanTimer;
	private Context appContext;

	private View rootView;
	private ListView deviceListView;
	private ListAdapter listAdapterView;
	/**
	 * Index into scanDevices of the device OK acts on, and the row the adapter marks with the
	 * selected radio icon.
	 */
	private int selectedIndex;

	/**
	 * Fetched lazily from BleController.getInstance and also published under "BleCrrl" so
	 * stopBleService can reach it.
	 */
	private BleController bleManager;

	/**
	 * Names shown in the list, rebuilt by loadScanDevices in the same order as scanDevices, so a
	 * row position is also a device index.
	 */
	private List<String> deviceNames = new ArrayList<String>();
	private List<BleDevice> scanDevices = new ArrayList<BleDevice>();

	/**
	 * Model and version picked in an earlier step, read from "SelectDeviceData"; its model filters
	 * scan results and selects deviceParameters.
	 */
	protected QrcSetupData.DeviceSelectData selectedDevice = null;
	/**
	 * Counts scans started and stops at 3; once it is 3, onRightButtonClick shows retryDialog
	 * instead of rescanning directly.
	 */
	private int scanAttempts;

	private DeviceListAdapter deviceAdapter;

    /**
     * Created with a 60 * 1000 ms timeout whose callback is this fragment's onTimeout.
     */
    private DialogView loadingDialog;
	private WifiManager wifiManager;
	/**
	 * Result of WifiUtil.getCurrentScanResult; after device info arrives, its frequency decides
	 * whether to go straight to the Wi-Fi password step.
	 */
	private ScanResult selectedScanResult;

	private CustomDialog retryDialog;

	private CustomDialog helpDialog;

	/**
	 * Camera entries read from "WizardLIBDataDef" and searched by findDeviceParameters.
	 */
	private List<WizardConfig.CameraEntry> wizardData = new ArrayList<WizardConfig.CameraEntry>();
	private BleDevice.DeviceInfo deviceInfo = null;

	/**
	 * Entry matching the selected model and variant, or null when none matches.
	 */
	private WizardConfig.CameraEntry deviceParameters = null;

	/**
	 * getItem, getCount and getView all read the devices field, so setDevices can swap the backing
	 * list and refresh without building a new adapter.
	 */
	class DeviceListAdapter extends ArrayAdapter<String>
	{
		private LayoutInflater inflater;
		private List<String> devices;

		public DeviceListAdapter(Context context, int textViewResourceId, List<String> items)
		{
			super(context, textViewResourceId, items);
			inflater = LayoutInflater.from(context);
			devices = items;
		}

		@Override
		public String getItem(int position)
		{
			return devices.get(position);
		}

		public void setDevices(List<String> xList)
		{
			// A null list is ignored, so the adapter keeps showing its previous list.
			if(xList == null)
				return;
			devices = xList;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return devices.size();
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		class ViewHolder
		{
			public TextView nameText;
			public ImageView iconView;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder;
			// A fresh row is inflated, and its child views are cached in a ViewHolder tag, only
			// when no recycled view is passed in.
			if (view == null)
			{
				holder = new ViewHolder();
				view = inflater.inflate(LayoutIds.deviceListItem, parent, false);
				holder.nameText = ((TextView) view.findViewById(ViewIds.deviceName));
				holder.iconView = ((ImageView) view.findViewById(ViewIds.deviceIcon));
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			holder.nameText.setText(devices.get(position));
			// The icon follows the fragment's selectedIndex, so calling notifyDataSetChanged after
			// a click redraws which row is marked.
			if (selectedIndex == position)
			{
				holder.iconView.setImageResource(ImageRes.radioSelected);
			} else
				holder.iconView.setImageResource(ImageRes.radioUnselected);

			view.setBackgroundColor(Color.WHITE);

			return view;
		}
	}
	
	


	/** setup views.
	 *
	 */
	private void setupViews()
	{

        // initialize local data
        Object xData = super.getData("SelectDeviceData");
        // Only a value of the expected type is taken; otherwise selectedDevice stays null, and
        // findDeviceParameters and the scan filter have no model to use.
        if (xData != null && xData instanceof QrcSetupData.DeviceSelectData)
            selectedDevice = (QrcSetupData.DeviceSelectData) xData;

        Object xData2 = super.getData("WizardLIBDataDef");
        if (xData2 != null && xData2 instanceof WizardConfig)
            wizardData = ((WizardConfig) xData2).cameras;

        // Runs after both values are read, since it needs selectedDevice and wizardData.
        findDeviceParameters();
		
		/** Blocks PIN input while no device has been found.
         * 
		 */
		 InputFilter filter2 = new InputFilter()
		 {
			 @Override
			 public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			 {
				 // Returning the empty string discards the typed characters and null accepts them,
				 // so the PIN field takes no input while scanDevices is non-null and empty.
				 if(!(scanDevices == null)&&(scanDevices.size() ==0))
				 {

					 return "";
				 }
				 else
				 {
					 return null;
				 }
			 }
		 };
	
		selectedIndex = 0;  // initial values

		pinInput = (EditText) rootView.findViewById(ViewIds.pinInputView);

		InputFilter[] inputFilters = new InputFilter[]{filter2};
		// setFilters replaces any filters set in the layout with this single one.
		pinInput.setFilters(inputFilters);

		
		// OK starts disabled unless the field already holds six characters.
		if (pinInput.getText().toString().length() != 6)
			setOkEnabled(false);	

        // display loading
        this.loadingDialog = DialogFactory.createLoadingDialog(getActivity(), "", 60*1000, this);
		
		this.wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		this.selectedScanResult = WifiUtil.getCurrentScanResult(wifiManager);

		// Enables OK when the length checked in afterTextChanged is six and disables it for any
		// other length.
		pinInput.addTextChangedListener(new TextWatcher() {

			private CharSequence previousText;

			@Override
			public void afterTextChanged(Editable s) {

				if (previousText.length() == 6)
					setOkEnabled(true);
				else
					setOkEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		// Its button empties the PIN field and disables OK so the user types a new PIN before the
		// next attempt.
		pinErrorDialog = DialogFactory.createConfirmDialog(getActivity(), getString(StringIds.bleErrorTitle), getString(StringIds.pinErrorMessage), getString(StringIds.pinErrorButton), new CustomDialog.DialogActionListener()
		{
			@Override
			public void onViewClick(View v)
			{
				pinInput.setText("");
				setOkEnabled(false);
				pinErrorDialog.cancel();
			}

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onListItemClick(AdapterView parent, View view, int position, long id) {
				
			}
		});		

		setupErrorDialog = DialogFactory.createConfirmDialog(getActivity(), getString(StringIds.bleErrorTitle), getString(StringIds.bleSetup), getString(StringIds.setupErrorButton), new CustomDialog.DialogActionListener()
		{
			@Override
			public void onViewClick(View v)
			{
				pinInput.setText("");
				setOkEnabled(false);
				setupErrorDialog.cancel();
			}

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onListItemClick(AdapterView parent, View view, int position, long id) {

			}
		});

		// Same PIN reset as the other error dialogs, plus a setHostData("WizardDeviceList", null)
		// call after closing.
		deviceNotFoundDialog = DialogFactory.createConfirmDialog(getActivity(), getString(StringIds.bleErrorTitle), getString(StringIds.bleSetup), getString(StringIds.setupErrorButton), new CustomDialog.DialogActionListener()
		{
			@Override
			public void onViewClick(View v)
			{
				pinInput.setText("");
				setOkEnabled(false);

				deviceNotFoundDialog.cancel();

				setHostData("WizardDeviceList", null);
			}

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}

			@Override
			public void onListItemClick(AdapterView parent, View view, int position, long id) {

			}
		});

		// Both buttons close the dialog, and the clicked view's Integer tag is compared with the
		// CustomDialog tags; only the positive button starts another scan.
		retryDialog = DialogFactory.createChoiceDialog(getActivity(), this.getString(StringIds.retryTitle), this.getString(StringIds.retryMessage), this.getString(StringIds.retryPositive), this.getString(StringIds.retryNegative),	new CustomDialog.DialogActionListener()
		{
			@Override
			public void onViewClick(View v)
			{
				retryDialog.cancel();

				if(((Integer) v.getTag()) == CustomDialog.TAG_NEGATIVE)
				{
				} else if(((Integer) v.getTag()) == CustomDialog.TAG_POSITIVE)
				{
					startScanBle();
				}

			}

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

			}

			@Override
			public void onListItemClick(AdapterView parent, View view, int position, long id) {

			}
		});

        // dialog shown when the device agent version is not supported
		String storeURL = (String) getDataManager().getValue("Android");
		// The store link is the data manager's "Android" value. Both buttons dismiss and call
		// setHostData("WizardDeviceList", null); the store button also opens the link with a VIEW
		// intent, and any failure is only printed.
		helpDialog = ((HostActivity) getActivity()).createCustomDialog(getString(StringIds.updateTitle),
				getString(StringIds.updateMessage), getString(StringIds.updateCloseButton), getString(StringIds.updateStoreButton), new CustomDialog.DialogActionListener()
				{
					@Override
					public void onViewClick(View v)
					{
						if (v.getId() == ViewIds.buttonClose)
						{
							helpDialog.dismiss();
							setHostData("WizardDeviceList", null);
						} else if (v.getId() == ViewIds.buttonOpenUrl)
						{
							try
							{
								helpDialog.dismiss();
								setHostData("WizardDeviceList", null);
								Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(storeURL));
								startActivity(viewIntent);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

					}

					@Override
					public void onListItemClick(AdapterView parent, View view, int position, long id) {

					}
				}, false);
		
		
		// Both branches return true, so every key, Back included, is consumed and the dialog is
		// left only through its buttons.
		helpDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface arg0, int keyCode,
	                KeyEvent event) {
	            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	                return true;
	            }
	            return true;
	        }
	    });
	}
	
	/**
	 * OK is the only bottom-bar button for this step.
	 */
	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig()
	{
		getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
		getBottomBarConfig().okText = getResources().getString(StringIds.okButtonText);
		return getBottomBarConfig();
	}


	/** start to scan ble.
	 * 
	 * 
	 */
	private void startScanBle() {
        // Results are cleared in place so the adapter, which shares deviceNames, shows an empty
        // list at once; deviceAdapter must already exist, which refreshDeviceList ensures in
        // onCreateView.
        try
        {
            if (this.loadingDialog != null)
                this.loadingDialog.showLoading();

            // create new data
            if (scanDevices != null)
                scanDevices.clear();

            if (deviceNames != null)
                deviceNames.clear();

            // The controller is created once and reused, and its listener is set again on each
            // scan.
            if (this.bleManager == null)
                this.bleManager = BleController.getInstance(appContext);
            setData("BleCrrl", bleManager);
            this.bleManager.setListener(this);
            deviceAdapter.setDevices(deviceNames);


            BleManager bleScanner = BleManager.getInstance();
            // If the scanner cannot initialise, no timer starts and stopScanBle just closes the
            // loading dialog.
            if (bleScanner.init(appContext))
            {
                // Matches reach scanCallback, which appends them to scanDevices while the timer
                // runs.
                bleScanner.setListener(scanCallback);
                bleScanner.start();

                connectionManager.logAction("BLE scanUnregisteredDevices");
                AppLog.log(logTag, "startScanBLE", "scanUnregisteredDevices");

                // count scan attempts, up to three
                if (scanAttempts <= 2)
                    scanAttempts++;

                /** set timer to check if scan end.
                 *
                 */
                scanTimer = new CountDownTimer(30000, 1000)
                {
                    // CountDownTimer fires its first onTick right at start, so tickCount reaches
                    // 15 about 15 seconds in, when ble_timer equals 15000; the 30000 ms finish is
                    // the fallback.
                    private int  tickCount = 0;

                    // At the 30-second end, whatever was found, possibly nothing, is stored, shown
                    // and the scan stopped.
                    public void onFinish()
                    {
                        Log.i(logTag, "onFinish mBleDevices size=" + scanDevices.size());
                        if (scanDevices == null || scanDevices.size() == 0)
                            scanDevices.clear();

                        // Stored first because loadScanDevices reads scanDevices back from
                        // "BleScanDevices" before rebuilding deviceNames.
                        setData("BleScanDevices", scanDevices);
                        // reload data
                        loadScanDevices();
                        // update view
                        refreshDeviceList();
                        stopScanBle();
                    }

                    public void onTick(long millisUntilFinished)
                    {
                        int ble_timer = tickCount * 1000;
                        AppLog.log(logTag, "startScanBLE", "ble_timer=" + ble_timer + " onTick mBleDevices size=" + scanDevices.size());

                        // Early stop: at 15 seconds with at least one match the results are
                        // published and scanning ends; with none, scanning continues to the
                        // 30-second finish.
                        if (ble_timer == 15000)
                        {
                            if (scanDevices != null && scanDevices.size() >= 1)
                            {
                                setData("BleScanDevices", scanDevices);
                                // reload data
                                loadScanDevices();
                                // update view
                                refreshDeviceList();
                                // stopScanBle cancels this timer through a posted runnable, ending
                                // further ticks and the finish callback.
                                stopScanBle();
                            }
                        }
                        tickCount++;
                    }
                }.start();
            } else
            {
                stopScanBle();
                AppLog.log(logTag, "startScanBLE", "BLEManager init fail");
            }

        } catch (Exception e)
        {
            AppLog.log(logTag, "startScanBLE", "startScanBLE Exception");
            e.printStackTrace();
        }
    }

	/** Click to select device.
	 *
	 */
	public class DeviceClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			selectedIndex = position - 1;
			deviceAdapter.notifyDataSetChanged();
		}
	}

	/** BLE scan call back.
	 *
	 *
	 */
	protected BleManager.ScanListener scanCallback = new BleManager.ScanListener()
	{
		// Only traces; devices are collected one at a time in onDeviceChanged.
		@Override
		public void onDevicesChanged(ArrayList devices)
		{
			AppLog.trace(logTag, "BLEManager", "onUpdateDevices");
		}

		@Override
		public void onDeviceChanged(BleDevice device)
		{
			try
			{
				AppLog.trace(logTag, "onScanDevice", device.getDeviceName());

				// Keeps only devices whose name contains the selected model, ignoring case; model
				// "ab" accepts "XAB-01". Any exception, such as from a null name, is caught and
				// printed, and that device is dropped.
				if (device.getDeviceName().toLowerCase().contains(selectedDevice.model.toLowerCase()))
				{
					scanDevices.add(device);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/** Connect or unlock the devices
	 *
	 */
	private void unlockOrConnectDevice()
	{
		// Does nothing until a device has been found. A connected device gets the PIN at once; a
		// disconnected one is connected first, and the PIN is sent later when MSG_SERVICE_READY
		// arrives.
		if (scanDevices != null && scanDevices.size() > 0)
		{
			if (this.loadingDialog != null)
                this.loadingDialog.showLoading();

			BleDevice selectedBleDevice = scanDevices.get(selectedIndex);

			// start device
			if (bleManager == null)
			{
				bleManager = BleController.getInstance(appContext);
				setData("BleCrrl", bleManager);
			}
			// Set again every time because releaseBleManager removes this listener on pause,
			// timeout and failure.
			bleManager.setListener(this);
			bleManager.setDevice(selectedBleDevice);

			if (selectedBleDevice.isConnected())
			{
				String pinCode = pinInput.getText().toString();
				connectionManager.logAction("BLE unlockDevice");
				bleManager.sendPassword(pinCode);
			} else
			{
				connectionManager.logAction("BLE connectBLE:name=" + selectedBleDevice.getDeviceName() + " mac=" + selectedBleDevice.getAddress());
				bleManager.connectDevice(selectedBleDevice);
			}
		}
	}

	/** stop scan
	 * 
	 */
	private void stopScanBle() {

		// new Handler() binds to the calling thread's looper, so the shutdown runs on a later pass
		// of that thread rather than inside the caller.
		Handler handler = new Handler();
		handler.post(new Runnable() {

          @Override
           public void run() {
               try
               {
                   if (loadingDialog != null)
                       loadingDialog.dismiss();

                   if (scanTimer != null)
                   {
                       scanTimer.cancel();
                       AppLog.log(logTag, "stopScanBLE", "mTimer cancel");
                       scanTimer = null;
                   }
                   // stop current scanner
                   BleManager bleScanner = BleManager.getInstance();
                   // Stopping the shared scanner also ends matches arriving at scanCallback.
                   if (bleScanner != null)
                   {
                       connectionManager.logAction("BLE:stopScanBLE");
                       bleScanner.stop();
                   }
               } catch (Exception e)
               {
                   e.printStackTrace();
               }
           }

        });
	}

	/**
	 * Detaches this fragment from controller events and hides the loading dialog; the device
	 * connection itself is left for releaseDevice.
	 */
	private void releaseBleManager()
	{
		if (this.bleManager != null)
			this.bleManager.removeListener(this);
		if (this.loadingDialog != null)
			this.loadingDialog.dismiss();

	}

	/**
	 * Replaces scanDevices with the list stored under "BleScanDevices" and rebuilds deviceNames
	 * from it in the same order; when nothing is stored, scanDevices becomes a fresh empty list,
	 * which also makes the PIN filter reject input.
	 */
	private void loadScanDevices()
	{
		scanDevices = (List<BleDevice>) getData("BleScanDevices");

		deviceNames.clear();
		if (scanDevices != null && scanDevices.size() > 0)
		{
			connectionManager.logDevices(scanDevices);

			for (BleDevice device : scanDevices)
			{
				String ble_name = device.getDeviceName();
				deviceNames.add(ble_name);
			}

		} else
		{
			scanDevices = new ArrayList<BleDevice>();
		}
	}

	
	/**
	 * Creates the adapter over deviceNames on first use, then sizes the list view to fit every
	 * row.
	 */
	private void refreshDeviceList()
	{
		if (deviceAdapter == null)
			deviceAdapter = new DeviceListAdapter(getActivity(), android.R.layout.simple_list_item_1, deviceNames);
		deviceListView.setAdapter(deviceAdapter);

		// refresh ui
		deviceAdapter.setDevices(deviceNames);

		listAdapterView = deviceListView.getAdapter();
		int totalHeight = 0;


		// Height is the sum of the measured rows plus one divider between each pair; three
		// 48-pixel rows with 2-pixel dividers give 144 + 2 * 2 = 148.
		for (int i = 0; i < listAdapterView.getCount(); i++)
		{
			View listItem = listAdapterView.getView(i, null, deviceListView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = deviceListView.getLayoutParams();
		params.height = totalHeight + (deviceListView.getDividerHeight() * (listAdapterView.getCount() - 1));
		deviceListView.setLayoutParams(params);
		deviceListView.requestLayout();

		deviceListView.setOnItemClickListener(new DeviceClickListener());
	}

	/**
	 * The right-hand help icon leads to onRightButtonClick.
	 */
	@Override
	protected FragmentBase.ToolbarConfig createBarConfig()
	{
		FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
		config.title = this.getResources().getString(StringIds.bleSetup);
		config.rightIconRes = ImageRes.iconHelp;
		return config;
	}

	/**
	 * Clears the PIN, then rescans while fewer than three scans have started; because scanAttempts
	 * stops at 3, every later click shows retryDialog, whose positive button scans again.
	 */
	@Override
	protected void onRightButtonClick()
	{
		if (this.pinInput != null)
		{
			this.pinInput.setText("");
			setOkEnabled(false);

		}

        if (scanAttempts == 3)
            retryDialog.show();
        else
        {
            startScanBle();
        }
	}

	/**
	 * On a device with no Bluetooth adapter nothing happens. Disabled Bluetooth launches the
	 * system enable request and returns, and missing permissions show permissionDialog instead of
	 * connecting.
	 */
	@Override
	protected void onOkClick()
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null)
		{
			if (!bluetoothAdapter.isEnabled())
			{
				startActivity(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
				return;
			}

			if (PermissionUtil.hasPermissions(getActivity()))
			{
				unlockOrConnectDevice();
				return;
			}

			if (permissionDialog != null)
				permissionDialog.show();
		}
	}

	@Override
	protected boolean isWeightedLayoutEnabled()
	{
		return true;
	}

	@Override
	protected int getContentLayoutId()
	{
		return LayoutIds.blePinContent;
	}

	/**
	 * Called when the loading dialog's 60-second timeout expires; the attempt is abandoned and the
	 * PIN error dialog offers a fresh start.
	 */
	@Override
	public void onTimeout()
	{
		stopScanBle();
		releaseBleManager();

		if (pinErrorDialog != null)
			pinErrorDialog.show();
	}
	
	/**
	 * Releases the device on a new background thread, taking the controller from the "BleCrrl"
	 * data rather than the field.
	 */
	void stopBleService()
	{
		try
		{
			new Thread(new Runnable() {
				@Override
					public void run()
				{
					BleController bleManger = (BleController) getData("BleCrrl");
					if (bleManger != null)
					{
						bleManger.releaseDevice();

					}
				}
			}).start();
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Picks the first entry whose model equals the selected one and whose sameVariant accepts the
	 * model and version; deviceParameters stays null when nothing matches.
	 */
	void findDeviceParameters()
	{
		if ((wizardData != null)&&(selectedDevice!=null))
		{
			String model = selectedDevice.model;
			String version = selectedDevice.version;

			deviceParameters = null;
			for (WizardConfig.CameraEntry parameter : wizardData)
			{
				if (model.equals(parameter.model) && parameter.sameVariant(model, version) )
				{
					deviceParameters = parameter;
					AppLog.log(logTag, "getParameter", " model " + model + " ver " + version);

					break;
				}
			}
		}
	}

	/**
	 * The typed PIN travels to the next step as the "pincode" argument.
	 */
	void gotoWifiPassword()
	{
		Fragment fragment = new BleWifiPasswordFragment();
		Bundle args = new Bundle();
		args.putString("pincode", pinInput.getText().toString());
		fragment.setArguments(args);
		openFragment(fragment, "Wizard_BLE_Input_Wifi_PW");
	}


	/**
	 * Controller events drive the unlock chain: MSG_SERVICE_READY sends the PIN, MSG_UNLOCK_OK
	 * polls device info, MSG_DEVICE_INFO chooses the next step, and MSG_AP_INFO opens Wi-Fi
	 * selection.
	 */
	@Override
	public void onEvent(int event, Object param)
	{
		AppLog.log(logTag, "onDeviceRcv", "Event type = " + event);
		if (event == BleController.MSG_UNLOCK_OK)
		{
			AppLog.log(logTag, "onDeviceRcv", "BLE_SUCCESS_UNLOCK");
			connectionManager.logResult("BLE_SUCCESS_UNLOCK");

			if (bleManager != null)
			{
				connectionManager.logAction("BLE getDeviceInfo");
				// Cleared before polling so a value from an earlier run is not read by later
				// steps.
				setData("BleDeviceInfo", null);
				bleManager.pollDevice();
			}
		} else if (event == BleController.MSG_CONNECTED)
		{
			AppLog.log(logTag, "onDeviceRcv", "BLE_CONNECT");
			connectionManager.logResult("BLE_CONNECT");

		} else if (event == BleController.MSG_DEVICE_INFO)
		{
			AppLog.log(logTag, "onDeviceRcv", "BLE_SUCCESS_GETDEVINFO");

			if(param!=null &&param instanceof BleDevice.DeviceInfo)
			{
				deviceInfo = (BleDevice.DeviceInfo) param;
				setData("BleDeviceInfo", deviceInfo);

				String data = "BLE DeviceInfo:" + "Name=" + deviceInfo.deviceName + " PswSet="  + deviceInfo.productId+ " TimeStamp=" + deviceInfo.type
						+ " Timezone=" + deviceInfo.zone + " FwVer=" + deviceInfo.firmwareVersion + " HwVer=" + deviceInfo.hardwareVersion + " Mac=" + deviceInfo.modelName
						+ " AgentVer=" + deviceInfo.vendorName;
				AppLog.log(logTag, "onDeviceRcv", data);
				connectionManager.logResult(data);
			}
			
			// Only agent versions whose first character is "2" continue; any other first character
			// stops scanning, detaches, releases the device in the background and shows the update
			// dialog.
			if ((deviceInfo.vendorName!= null) && (!deviceInfo.vendorName.substring(0,1).equals("2")))
			{
				stopScanBle();
				releaseBleManager();
				stopBleService();
				// unsupported agent version
				if (helpDialog != null)
					helpDialog.show();
				return;
			}
			
			if(selectedScanResult != null && deviceInfo != null)
			{
				// 2400 to 2500 MHz is the 2.4 GHz band and goes straight to the password step;
				// 4900 to 5900 MHz, the 5 GHz band, does so only when
				// deviceParameters.supportsMode3 accepts the agent version.
				if(selectedScanResult.frequency >= 2400 && selectedScanResult.frequency <= 2500)
				{
					gotoWifiPassword();
					return;
				}
					
				if(selectedScanResult.frequency >= 4900 && selectedScanResult.frequency <= 5900 && deviceParameters.supportsMode3(deviceInfo.vendorName))
				{
					gotoWifiPassword();
					return;
				}
			}

			// Every other case, including no current scan result, asks the device for its
			// access-point list, which comes back as MSG_AP_INFO.
			if (bleManager != null)
			{
				connectionManager.logAction("BLE getApList");
				bleManager.enableDevice();
			}

		} else if (event == BleController.MSG_SERVICE_READY)
		{
			AppLog.log(logTag, "onDeviceRcv", "BLE_SERVICE_READY");
			connectionManager.logResult("BLE_SERVICE_READY");

			String pinCode = pinInput.getText().toString();
			if (bleManager != null)
			{
				connectionManager.logAction("BLE unlockDevice");
				bleManager.sendPassword(pinCode);
			}
		} else if (event == BleController.MSG_AP_INFO)
		{
			AppLog.log(logTag, "onDeviceRcv", "BLE_RECEIVE_APINFO");
			connectionManager.logResult("BLE_RECEIVE_APINFO");

			// The parsed list goes into "BleApListData" for the Wi-Fi selection step, which also
			// receives the PIN.
			ApListParser parser = (ApListParser) param;
			setData("BleApListData", parser.getApList());

			Fragment fragment = new SelectWifiFragment();
			Bundle args = new Bundle();
			args.putString("pincode", pinInput.getText().toString());
			fragment.setArguments(args);
			openFragment(fragment, "Wizard_BLE_SelectWifi");
		} else if (event == BleController.MSG_DISCONNECTED)
		{

			// The disconnect action is only logged; the loading dialog is closed and the setup
			// error shown.
			BleDevice.Action action = (BleDevice.Action) param;
			AppLog.log(logTag, "onDeviceRcv", "action=" + action);

			if (loadingDialog != null)
				loadingDialog.dismiss();

			if (setupErrorDialog != null)
			{
				AppLog.log(logTag, "onDeviceRcv", "BLE_DISCONNECT");
				connectionManager.logResult("BLE_DISCONNECT");

				setupErrorDialog.show();
			}
		} else if (event == BleController.MSG_TIMEOUT)
		{
			AppLog.log(logTag, "onDeviceRcv", "BLE_FAIL");
			// The listener is detached first. An Unlock action means the PIN was rejected; any
			// other action also releases the device and shows the setup error instead.
			releaseBleManager();
			BleDevice.Action action = (BleDevice.Action) param;
			if (action == BleDevice.Action.Unlock)
			{
				if (pinErrorDialog != null)
				{
					connectionManager.logResult("BLE_FAIL:PINCODE_ERROR");
					pinErrorDialog.show();
				}
			} else
			{
				if(bleManager != null)
					bleManager.releaseDevice();

				if (setupErrorDialog != null)
				{
					connectionManager.logResult("BLE_FAIL:SETUP_BLE_ERROR");
					setupErrorDialog.show();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// rootView must be set before setupViews, which looks up the PIN field in it.
		rootView = super.onCreateView(inflater, container, savedInstanceState);

		appContext = getActivity().getApplicationContext();
		deviceListView = (MyScrollList) rootView.findViewById(ViewIds.deviceList);

		setupViews();

		// Order matters: loadScanDevices fills deviceNames, refreshDeviceList creates
		// deviceAdapter, and only then may startScanBle call deviceAdapter.setDevices.
		loadScanDevices();
        refreshDeviceList();

        connectionManager.setStep(22);

		// Scans only when nothing is stored, so returning to this step with stored results shows
		// them without a new scan.
		if (scanDevices != null && scanDevices.size() == 0)
            startScanBle();

		return rootView;
	}

	@Override
	public void onDestroy()
	{
        // Unlike onPause, this also releases the device and drops the shared scan list, so the
        // next visit starts a fresh scan.
        stopScanBle();
		releaseBleManager();
		if (bleManager != null)
			bleManager.releaseDevice();

		if(scanDevices!=null) scanDevices.clear();
		setData("BleScanDevices", null);

		if(deviceNames!=null) deviceNames.clear();

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Scanning and event delivery stop whenever the step leaves the foreground; OK rebuilds
		// the listener on the next attempt.
		stopScanBle();
		releaseBleManager();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Recomputes the OK state from the current PIN length each time the step returns to the
		// screen.
		if (pinInput.getText().toString().length() == 6)
			setOkEnabled(true);
		else
			setOkEnabled(false);

		super.onResume();
	}
}
