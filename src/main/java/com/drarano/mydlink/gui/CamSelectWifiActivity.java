/*
 * Lets the user pick a Wi-Fi network for a camera from the list held by the WirelessController
 * singleton, recording the pick as the controller's current Wi-Fi. onCreate applies the tablet or
 * phone theme and orientation, builds the dialogs and views, then calls doExploring, which fetches
 * a fresh list only when the cached one is empty and the phone is online. A fetch shows a blocking
 * progress dialog until the controller's callback fills the list or switches to the no-Wi-Fi
 * layout. The choice is confirmed by finishing with RESULT_CAM_SELECTED: on tablets when an item
 * is tapped, on phones through the done button.
 */
package com.drarano.mydlink.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.gui.component.WifiListAdapter;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.WirelessController;
import com.drarano.mydlinkbase.controller.WirelessController.OnGetWirelessListListener;
import com.drarano.mydlinkbase.entity.WirelessInfo;
import com.drarano.mydlinkbase.util.PhoneStateUtil;

import java.util.ArrayList;

public class CamSelectWifiActivity extends Activity {

	/**
	 * Result code handed back to the caller once a network has been chosen, set by item taps on
	 * tablets and by the done button on phones.
	 */
	public static final int RESULT_CAM_SELECTED = 13;

	private RelativeLayout babyCamSelectWifiView;
	private RelativeLayout hasWifiListLayout, noWifiLayout;
	private ImageButton refreshButton;
	private ListView wifiListView;
	private Button doneButton;
	
	private ArrayList<WirelessInfo> wifiInfoList;
	private WifiListAdapter wifiListAdapter;
	private LoadingProgressDialog progressDialog;
	
	private CustomOneDialog noInternetForLocalDialog;
	private CustomTwoDialog airModeDialog;
	
	private static final int SHOW_NO_WIFI = 11;
	private static final int SHOW_WIFI_LIST = 22;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView because a theme set with setTheme must be in place before the
		// layout is inflated.
		setMyTheme();
		setContentView(R.layout.babycam_select_wifi);
		// Must follow setContentView, since on tablets it looks up babycam_select_wifi_view to
		// resize it.
		setOrientation();
		initDialogs();
		initViews();
		initListeners();				
		// Runs last because it needs wifiInfoList from initViews and the dialogs from initDialogs.
		doExploring();
	}

	

	private void setMyTheme(){
		if(DeviceInfo.isTablet(CamSelectWifiActivity.this)){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);  
			setTheme(R.style.activity_transparent);
		}
	}
	
	
	
	private void setOrientation(){
		if(DeviceInfo.isTablet(CamSelectWifiActivity.this)){			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
			babyCamSelectWifiView = (RelativeLayout)findViewById(R.id.babycam_select_wifi_view);
			RelativeLayout.LayoutParams surfaceParams = (RelativeLayout.LayoutParams) babyCamSelectWifiView.getLayoutParams();			
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);					
			// on tablets the view takes 7/9 of the screen in each direction
			surfaceParams.width = wm.getDefaultDisplay().getWidth() / 9 * 7;
			// Integer division comes first, so an 800-pixel height gives 800 / 9 = 88, then 88 * 7
			// = 616, a little under the exact 622.
			surfaceParams.height = wm.getDefaultDisplay().getHeight() / 9 * 7;			
			babyCamSelectWifiView.setLayoutParams(surfaceParams);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	
	
	private void initDialogs(){
		noInternetForLocalDialog = CommonDialogUtils.createNoInternetForLocalDialog(this);
		airModeDialog = CommonDialogUtils.createAirModeDialog(this);
	}
	
	
	
	/**
	 * Skips showing when the activity is finishing, so no dialog is attached to a window being
	 * torn down.
	 */
	private void showDialogs(Dialog dialog){
		if(!isFinishing()){
			dialog.show();
		}
	}
	
	
	
	/**
	 * Returns false when there is no internet, after showing the airplane-mode dialog if that mode
	 * is on and the general no-internet dialog otherwise.
	 */
	private boolean isNetworkAvailableForLocal(){
		if(!PhoneStateUtil.hasInternet(this)){
			if(PhoneStateUtil.isAirplaneModeOn(this)){
				showDialogs(airModeDialog);
			}else{
				showDialogs(noInternetForLocalDialog);
			}
			
			return false;
		}
		
		return true;
	}
	
	
	
	private void initViews(){
		hasWifiListLayout = (RelativeLayout)findViewById(R.id.has_wifi_list_layout);
		noWifiLayout = (RelativeLayout)findViewById(R.id.no_wifi_layout);
		refreshButton = (ImageButton)findViewById(R.id.wifi_list_refresh);
		wifiListView = (ListView)findViewById(R.id.babycam_wifi_list);
		doneButton = (Button)findViewById(R.id.babycam_select_wifi_done);
		// Starts from the list the controller already holds, which lets doExploring skip a fetch
		// when it is non-empty.
		wifiInfoList = WirelessController.getInstance().getCurrentWifiList();			
		wifiListAdapter = new WifiListAdapter(this, wifiInfoList);
		wifiListView.setAdapter(wifiListAdapter);
	}



	private void doExploring(){
		// An empty list is fetched when online and replaced by the no-Wi-Fi layout when offline; a
		// non-empty list is kept and only hidden when offline.
		if(wifiInfoList.size() == 0){
			if(isNetworkAvailableForLocal()){
				getWirelessList();
			}else{
				noWifiList();
			}
		}else{		
			if(!isNetworkAvailableForLocal()){
				noWifiList();
			}
		}
	}
	
	
	
	private void initListeners(){
		refreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the entries and the current selection first, so stale networks are not
				// shown while loading or after a failed fetch.
				wifiInfoList.clear();
				WirelessController.getInstance().setCurrentWifi(null);
				wifiListAdapter.notifyDataSetChanged();				
				if(isNetworkAvailableForLocal()){
					getWirelessList();
				}else{
					noWifiList();
				}
			}
		});
		
		
		
		wifiListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes wifiInfoList, which matches the adapter's data because
				// getWirelessList replaces both together.
				WirelessController.getInstance().setCurrentWifi(wifiInfoList.get(position));
				wifiListAdapter.notifyDataSetChanged();

				if(DeviceInfo.isTablet(CamSelectWifiActivity.this)){
					CamSelectWifiActivity.this.setResult(RESULT_CAM_SELECTED);
					CamSelectWifiActivity.this.finish();
				}
			}
		});
		
		
		
		// Tablets get no done-button listener, since tapping an item already finishes there.
		if(!DeviceInfo.isTablet(CamSelectWifiActivity.this)){
			doneButton.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					CamSelectWifiActivity.this.setResult(RESULT_CAM_SELECTED);
					CamSelectWifiActivity.this.finish();
				}
			});
		}
	}
	
	
	
	private void getWirelessList(){
		showProgressDialog();
		WirelessController.getInstance().getWirelessList(new OnGetWirelessListListener() {			
			@Override
			public void onGetWirelessList(ArrayList<WirelessInfo> wirelessList) {
				dismissProgressDialog();
				if(wirelessList != null && wirelessList.size() > 0){
					wifiInfoList = wirelessList;
					WirelessController.getInstance().setCurrentWifiList(wirelessList);
					WirelessController.getInstance().setCurrentWifi(wifiInfoList.get(0));
					hasWifiListLayout.setVisibility(View.VISIBLE);
					noWifiLayout.setVisibility(View.INVISIBLE);
					// A new adapter is needed because wifiInfoList now refers to a different list
					// object than the one the old adapter was built with.
					wifiListAdapter = new WifiListAdapter(CamSelectWifiActivity.this, wifiInfoList);  	
					wifiListView.setAdapter(wifiListAdapter);
					wifiListAdapter.notifyDataSetChanged();
				}else{
					noWifiList();
				}
			}
		});
	}
	
	
	
	private void noWifiList(){
		hasWifiListLayout.setVisibility(View.INVISIBLE);
		noWifiLayout.setVisibility(View.VISIBLE);
	}
	
	
	
	/**
	 * Dismisses through the static LoadingProgressDialog call, matching showProgressDialog, and
	 * skips it while finishing.
	 */
	private void dismissProgressDialog(){
		if(!isFinishing()){			
			LoadingProgressDialog.dismissDialog();
		}
	}
	
	
	
	private void showProgressDialog(){
		if(!isFinishing()){
			LoadingProgressDialog.showCannotCancelLoadingProgress(this, R.string.exploring);
		}
	}

}
