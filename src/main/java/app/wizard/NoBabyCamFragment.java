/*
 * Offers a retry when the setup camera was not found. The left button either reconnects the phone
 * to the saved router and then scans, or scans straight away; the right button finishes setup
 * directly. The retry path runs through CheckStatusHandler, which polls Wi-Fi state on a delay,
 * counts down retries and calls connectToRouter or scanForCamera. DcpDiscoveryListener matches
 * found devices against the stored AttachDevice by account and opens the device password page. The
 * scanDone flag shared by its two callbacks keeps one match from navigating twice.
 */
package app.wizard;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.AppLog;
import app.wifi.WifiUtil;
import dcp.DcpController;
import dcp.DcpDevice;

public class NoBabyCamFragment extends BaseWizardFragment {
	final String tag = "Wizard_NoBabyCamView";
	/**
	 * Delay before re-checking Wi-Fi after asking to join the router.
	 */
	private final int connectTimeoutMs = 7000;
	/**
	 * Retry budget, reloaded into the handler on each retry-button press.
	 */
	private final int maxRetries = 5;
	private View rootView;
	private WizardConfig wizardData;
	private WifiManager wifiManager;
	private WifiConfiguration routerConfig;
	private DcpController scanner;
	/**
	 * Set once onDiscovered has handled a match, and reset by each new scan.
	 */
	private boolean scanDone;
	private CheckStatusHandler statusHandler;
	private DialogView progressDialog;

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		getTitleBarConfig().title = getResources().getString(ResIds.noBabyCamTitle);
		return getTitleBarConfig();
	}

	@Override
	protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
		getBottomBarConfig().mode = BottomBarFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
		getBottomBarConfig().leftText = getResources().getString(ResIds.retryButton);

		// wizardData may still be null here, in which case the default right label is used.
		if (wizardData != null && wizardData.isReady()) {
			getBottomBarConfig().rightText = getResources().getString(ResIds.readyRightButton);
		}
		else {
			getBottomBarConfig().rightText = getResources().getString(ResIds.defaultRightButton);
		}

		return getBottomBarConfig();
	}

	@Override
	protected boolean isWeightedLayoutEnabled() {
		return true;
	}

	@Override
	protected int getContentLayoutId() {
		return LayoutIds.noBabyCamLayout;
	}

	@Override
	protected void onLeftButtonClick2() {

		progressDialog.show();
		// A stored router with an SSID means the phone must first be back on that router; the
		// first check runs after 10 ms on the handler.
		if (routerConfig != null && routerConfig.SSID != null) {
			statusHandler.setRetryCount(maxRetries);
			statusHandler.sendEmptyMessageDelayed(1,10);
		} else {
			scanForCamera();
		}

	}

	

	@Override
	protected void onRightButtonClick2() {
		finishSetup();
	}

	private void finishSetup() {
		// Passes the finish request to the host with no payload.
		setHostData("FinishSetupDirect", null);
	}


	@Override
	public void onBackKey() {
		navigateBack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		wifiPollCount = 15;
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Created here so the retry button can call show on it.
		progressDialog = WizardUtils.fetchDevices(getActivity(), "", 500000, null);
		// Built with maxRetries, so the handler has a budget even before the retry button resets
		// it.
		statusHandler = new CheckStatusHandler(this, maxRetries);
		scanner = DcpController.getInstance(getActivity().getApplicationContext());
		wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		Object obj = getData("WizardLIBDataDef");
		if (obj != null) {
			if (obj instanceof WizardConfig) {
				wizardData = (WizardConfig) obj;
			}
		}
		// A default config keeps later reads such as wizardData.cameras from failing when none was
		// stored.
		if ( wizardData == null) {
			wizardData = new WizardConfig();

		}
		obj = getData("ConnRouterConfig");
		if (obj != null) {
			// The router config is taken only when the stored item is a WifiConfiguration;
			// otherwise a retry goes straight to scanning.
			if (obj instanceof WifiConfiguration) {
				routerConfig  = (WifiConfiguration)obj;

			}
		}

		TextView textView = (TextView) rootView.findViewById(ViewIds.statusTextId);
		String str = getActivity().getResources().getString(ResIds.noBabyCamHint);
		str = str.replace("\\n", "\n");
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops discovery and releases the connection once the screen is left.
		if (scanner != null) {
			scanner.stopScanBabyCam();
			scanner.disconnect();
		}
	}


	// Polls the Wi-Fi state until the phone is back on the router, then starts the camera scan
	static class CheckStatusHandler extends Handler {

		private int retryCount = 5;
		/**
		 * Weak reference, so queued delayed messages do not keep the fragment alive.
		 */
		private final WeakReference activityRef;

		public CheckStatusHandler(NoBabyCamFragment baseConnectActivity,int _retryCount) {
			activityRef = new WeakReference(baseConnectActivity);
			retryCount = _retryCount;
		}

		public void setRetryCount(int rc) {
			retryCount = rc;
		}

		@Override
		public void handleMessage(Message msg) {
			NoBabyCamFragment noBabyCamFragment = (NoBabyCamFragment) activityRef.get();

			// Below zero the polling is over; only the spinner is cleared.
			if (retryCount < 0) {
				if (noBabyCamFragment.progressDialog != null)
					noBabyCamFragment.progressDialog.dismiss();
				return;
			}

			WifiInfo wifiInfo = noBabyCamFragment.wifiManager.getConnectionInfo();
			String ssid =  wifiInfo.getSSID();
			String ip = WizardUtils.intToIp(wifiInfo.getIpAddress());
			if (WifiUtil.isConnectedToAp(noBabyCamFragment.wifiManager) && retryCount > 0) {
				// Quotes are stripped from both SSIDs so that quoted and unquoted forms compare
				// equal.
				String strSSID =  noBabyCamFragment.routerConfig.SSID.replace("\"", "");
				ssid = ssid.replace("\"", "");
				AppLog.logStageA(noBabyCamFragment.tag, "CheckStatusHandler", "wifi ssid = " +  ssid + "  strSSID = " + strSSID + "  ip=  " + ip);
				Object obj = noBabyCamFragment.getData("DEVICE_APMODE_IP");
				String strAPModeIp = "";
				if (obj != null && obj instanceof String) {
					strAPModeIp = (String)obj;
				}
				if (ssid != null && ssid.compareTo(strSSID) == 0) {
					// The phone counts as back on the router only with a non-empty IP that differs
					// from the stored AP-mode address; otherwise it checks again after 7000 ms.
					if (ip.length() > 0 && strAPModeIp.compareTo(ip) != 0) {
						noBabyCamFragment.scanForCamera();
					} else {
						AppLog.logStageA(noBabyCamFragment.tag, "CheckStatusHandler", " connect to router (retry) " + retryCount);
						noBabyCamFragment.scheduleStatusCheck(7000);
					}
				} else {
					// On another network: ask to join the router, which also schedules the next
					// check.
					noBabyCamFragment.connectToRouter();
				}
			} else if (!WifiUtil.isConnectedToAp(noBabyCamFragment.wifiManager) && retryCount > 0) {
				AppLog.logStageA(noBabyCamFragment.tag, "CheckStatusHandler", " connect to router");
				noBabyCamFragment.connectToRouter();
			}
			else if(retryCount > 0){
				noBabyCamFragment.scheduleStatusCheck(7000);
			}
			else {
				noBabyCamFragment.progressDialog.dismiss();
			}

			// Each message uses one retry. Starting at 5, messages at counts 5 down to 1 act, and
			// a message at 0 dismisses the spinner and schedules nothing more.
			retryCount --;
			super.handleMessage(msg);

		}
	}

	public void scheduleStatusCheck(int interval) {
		statusHandler.sendEmptyMessageDelayed(1, interval);
	}



	/**
	 * True only when an AttachDevice is stored and a scanned device has the same account, ignoring
	 * case.
	 */
	public boolean isBabyCamAttached() {
		ArrayList<DcpDevice> deviceList = scanner.getDevices();
		List cameraList = wizardData.cameras;

		Object obj = getData("AttachDevice");

		if (obj != null && obj instanceof DcpDevice) {
			DcpDevice dcpDevice = (DcpDevice)obj;
			AppLog.logStageA(tag, "getBabyCam", "////////////>>>>>>>>>>>> attach device " + dcpDevice.getAccount());
			for (DcpDevice dev : deviceList) {
				AppLog.logStageA(tag, "getBabyCam", "////////////>>>>>>>>>>>> device " + dev.getAccount());
				if (dev.getAccount().compareToIgnoreCase(dcpDevice.getAccount()) == 0)
					return true;
			}
		}
		return false;
	}

	public void scanForCamera() {
		// Cleared so the new scan's callbacks may navigate again.
		scanDone = false;
		AppLog.logStageA(tag, "toScanCamByDCP", "Scan Camera");
		DcpController.DiscoveryListener discoveryListener = new DcpDiscoveryListener();
		scanner.startDiscoveryWithTimeout(discoveryListener, 300000);
		connectionManager.logRequest(scanner.getDeviceAddress());
	}

	public void connectToRouter() {
		try {
			// Without a router config or Wi-Fi manager nothing is scheduled, so polling stops.
			if (routerConfig == null || wifiManager == null)
				return;
			AppLog.logStageA(tag, "mobileConnectWifi", "Connect to Router");
			WifiUtil.connectWifi(wifiManager, routerConfig);
			// The next status check follows after connectTimeoutMs.
			scheduleStatusCheck(connectTimeoutMs);

		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logStageA(tag, "mobileConnectWifi", e.getMessage());
		}

	}



	private class DcpDiscoveryListener implements DcpController.DiscoveryListener {
		@Override
		public void onDiscoveryDone() {
			// Acts only if onDiscovered has not already handled a match; with no match by the end,
			// the connection manager shows a TIMEOUT error.
			if (scanDone == false) {
				connectionManager.setController(scanner);

				if (progressDialog != null)
					progressDialog.dismiss();

				boolean bFound = isBabyCamAttached();
				if (bFound == false) {
					connectionManager.showError("TIMEOUT");
				} else {
					openPasswordPage();
				}
			}
		}

		@Override
		public void onDiscovered() {
			AppLog.logStageA(tag, "onAddDCPDevices", " ");
			boolean bFound = isBabyCamAttached();
			// The first match stops the scan and disconnects, then sets scanDone so later
			// callbacks, including onDiscoveryDone, do nothing.
			if (bFound && (!scanDone)) {
				connectionManager.setController(scanner);
				DcpController.getInstance(getActivity()).stopScanBabyCam();
				DcpController.getInstance(getActivity()).disconnect();
				scanDone = true;
				if (progressDialog != null)
					progressDialog.dismiss();
				openPasswordPage();
			}
		}

		private void openPasswordPage() {
			try {
				DcpDevice dcpDevice = null;
				Object obj = getData("AttachDevice");
				if (obj != null && obj instanceof DcpDevice) {
					dcpDevice = (DcpDevice) obj;
				}
				// Passes the stored device, or null if none is stored, to the shared wizard flow
				// before the password page opens.
				WizardFlow.getInstance(getActivity()).setDeviceInfo(dcpDevice);
				DevicePasswordWizard wizardPage4 = new DevicePasswordWizard();
				openFragment(wizardPage4, "Wizard_SetDevicePassword");
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.logStageA(tag, "mobileConnectWifi", e.getMessage());
			}
		}


	}
}
