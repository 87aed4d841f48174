/*
 * A dropdown that shows recording devices by name. Each constructor calls initView, which builds
 * one list of maps and a SimpleAdapter bound to it, then attaches the adapter. setDevices later
 * refills that same list and notifies the adapter so the spinner redraws. Errors in either step
 * are logged, not thrown.
 */
package com.drarano.mydlink.localrecording;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.drarano.framework.log.Logger;
import com.drarano.resource.R;
import com.drarano.mydlink.localrecording.data.RecordingRequests;
import com.drarano.mydlink.localrecording.data.model.RecordingDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDeviceView extends Spinner {
	private Context context;
	private String logTag = "LocalDeviceView";
	private SimpleAdapter adapter;
	
	/**
	 * The adapter keeps this list, so it is changed in place and never reassigned; a new list
	 * would not reach the spinner.
	 */
	private List<Map<String, Object>> deviceList;

	public LocalDeviceView(Context context) {
		super(context);
		initView(context);
	}

	public LocalDeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LocalDeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void initView(Context context) {
		String logMessage = null;
		try {
			this.context = context;
			
			// These null checks let the public initView run again without replacing the list or
			// adapter.
			if(deviceList == null)
				deviceList = new ArrayList<Map<String, Object>>();
			
			if(adapter == null){
				adapter = new SimpleAdapter(
						this.context,
						deviceList,
						R.layout.local_device_select,
						new String[] { "name" }, 
						new int[] { R.id.rowtext });
			}
			adapter.setDropDownViewResource(R.layout.local_device_list);
			this.setAdapter(adapter);
			this.setBackgroundColor(Color.parseColor("#ff3D3D3D"));
		} catch (Exception e) {
			logMessage =
					e != null ?
							"Exception : " + e.getMessage()
							: "Exception : ";
				Logger.d(
						logTag,
						"init",
						logMessage);
		}
	}

	public void setDevices(List<RecordingDevice> devices) {
		String logMessage = null;
		if(devices != null){
			try {					
				// Clearing first makes each call replace the rows rather than append; a null
				// argument leaves the current rows as they are.
				deviceList.clear();
				for (RecordingDevice device : devices) {
					Map<String, Object> map = new HashMap<String, Object>();
					String name = device.info.getName();
					// offline devices get a suffix after their name
					map.put("name", RecordingRequests.isOffline(context, device) ? name + "(" + getResources().getString(R.string.offline) + ")" : name);
					deviceList.add(map);
				}
				// The list was changed in place, so the adapter must be told before the spinner
				// shows the new rows.
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
				logMessage =
					e != null ?
							"Exception : " + e.getMessage()
							: "Exception : ";
				Logger.d(
						logTag,
						"initData",
						logMessage);
			}
		}
	}
}
