/*
 * Lets the user pick a time zone for the current camera from a sorted list and sends that choice
 * to the device. initData binds the shared DateTimeController to the current device and its
 * connection manager and loads the list, which initView then hands to the adapter, so initData
 * must run first in every constructor. The row at mDefaultIndex stands for the camera's present
 * zone: choosing any other row reveals the apply/cancel bar, and a successful apply moves
 * mDefaultIndex to the new row. Results come back through a listener and are posted to
 * dateTimeHandler, which reports success or failure and closes the progress dialog.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.gui.component.TimeZoneAdapter;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.controller.DateTimeController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.util.TimezoneParseUtils;

import java.util.HashMap;
import java.util.List;

public class TimeZoneSetPage extends PageView {
	private LinearLayout timezone_action_layout;
	private RelativeLayout titlebar;
	private ListView listview;
	private List<HashMap> timezoneSortedList;
	private Button apply_btn;
	private Button cancel_btn;
	/**
	 * Position of the camera's current zone in timezoneSortedList; it stays 0, the first row,
	 * unless the index constructor supplies it.
	 */
	private int mDefaultIndex;
	private Context context;
	private TimeZoneAdapter mTimezoneSortedAdapter;
	private AdvancedDevice currentDevice;

	public TimeZoneSetPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initData();
		initView();
	}

	public TimeZoneSetPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initData();
		initView();
	}

	public TimeZoneSetPage(Context context) {
		super(context);
		this.context = context;
		initData();
		initView();
	}

	public TimeZoneSetPage(Context context, int index) {
		super(context);
		this.context = context;
		mDefaultIndex = index;
		initData();
		initView();
	}

	private void initData() {
		// DateTimeController is a singleton, so building this page rebinds it to whichever device
		// is current at that moment.
		currentDevice = DeviceProvider.getInstance().getCurrentDevice();
		DateTimeController.getInstance().attach(currentDevice);
		// The connection manager is taken from the camera controller registered under this
		// device's MAC address.
		DateTimeController.getInstance().setConnectionManager(CameraControllerProvider.getInstance().getCameraControllerByMac(currentDevice.getMac()).getConnectionManager());
		timezoneSortedList = TimezoneParseUtils.getSortedTimezone(context,currentDevice.get_camera_type());
	}

	private void initView() {
		View page = LayoutInflater.from(getContext()).inflate(
				R.layout.timezone_listview, null);
		this.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		titlebar = (RelativeLayout) page.findViewById(R.id.titlebar);
		if (DeviceInfo.isTablet(context)) {
			titlebar.setVisibility(View.GONE);
		}
		timezone_action_layout = (LinearLayout) page
				.findViewById(R.id.timezone_action_layout);
		cancel_btn = (Button) page.findViewById(R.id.cancel_btn);
		apply_btn = (Button) page.findViewById(R.id.apply_btn);
		cancel_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				timezone_action_layout.setVisibility(View.GONE);
			}
		});
		apply_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Applying the row that is already current does nothing, so no dialog is shown and
				// no request is sent. Each row is a map whose "id" entry is passed on as the zone
				// to set.
				if (listview.getCheckedItemPosition() != mDefaultIndex) {
					showProgressDialog();
					setCameraDatetime((String) timezoneSortedList.get(
									listview.getCheckedItemPosition()).get("id"));
				}
			}
		});
		listview = (ListView) page.findViewById(R.id.timezone_listview);
		mTimezoneSortedAdapter = new TimeZoneAdapter(context, timezoneSortedList);
		listview.setAdapter(mTimezoneSortedAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Example: with mDefaultIndex 5, tapping row 5 hides the apply/cancel bar and
				// tapping row 7 shows it.
				if (position == mDefaultIndex) {
					timezone_action_layout.setVisibility(View.GONE);
				} else {
					timezone_action_layout.setVisibility(View.VISIBLE);
				}
			}
		});
		// Scrolls to the current zone and marks it checked, so the list opens on it and apply
		// compares against it.
		listview.setSelection(mDefaultIndex);
		listview.setItemChecked(mDefaultIndex, true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void setCameraDatetime(String index) {
		DateTimeController.getInstance().setCameraDatetime(index,
				new DateTimeController.OnCameraDatetimeListener() {
					
					@Override
					public void onDatetimeResult(List<String> result) {
						// The result list travels as msg.obj; a null list is what the handler
						// treats as failure.
						Message msg = new Message();
						msg.obj = result;
						dateTimeHandler.sendMessage(msg);
					}

					@Override
					public void onDateTimeResult(String region, String gmt,
							int index) {
						// A null or empty region leaves the cached status unchanged; otherwise
						// region, gmt and index are copied into the device's mCapStatus.
						if (!TextUtils.isEmpty(region)) {
							currentDevice.mCapStatus.timeRegion = region;
							currentDevice.mCapStatus.timeGmt = gmt;
							currentDevice.mCapStatus.timeIndex = index;
						}
					}
				});
	}

	/**
	 * Created with no Looper argument, so it delivers on the thread that builds the page, which
	 * lets listener results touch views and show toasts there.
	 */
	private Handler dateTimeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(context, R.string.camera_setting_apply_failure,
						Toast.LENGTH_LONG).show();
				dismissDialog();
			} else {
				// the applied timezone becomes the new default
				Toast.makeText(context, R.string.camera_setting_apply_success,
						Toast.LENGTH_LONG).show();
				// Example: if row 7 was applied, row 7 becomes the default, so tapping it again
				// hides the bar and apply ignores it.
				mDefaultIndex = listview.getCheckedItemPosition();
				timezone_action_layout.setVisibility(View.GONE);
				dismissDialog();
			}
		}
	};

	private void showProgressDialog() {
		// The dialog is shown only while isAlive() reports true; dismissDialog uses the same
		// check.
		if(isAlive())
			LoadingProgressDialog.showLoadingProgress(context, R.string.saving);
	}

	private void dismissDialog() {
		if(isAlive())
			LoadingProgressDialog.dismissDialog();
	}
}
