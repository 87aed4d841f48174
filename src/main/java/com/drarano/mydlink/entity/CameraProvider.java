/*
 * Turns a newline-separated device list into Camera objects held in one shared map. build stores
 * each line after the first and clears the map. getBindableList parses the stored lines as
 * comma-separated fields, skips malformed ones and numbers accepted cameras from 1, so without a
 * prior build it returns an empty map. The lookup methods read that same map through the single
 * instance from Instance.
 */
package com.drarano.mydlink.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CameraProvider {
	private ArrayList<String> _arrayList;
	private String[] strArray;
	private static CameraProvider _self;
	private Map<Integer, Camera> _list = new HashMap<Integer, Camera>();
	
	public Camera getCameraByIndex(int index) {
	    if ( null != _list)
	    	return (Camera) _list.get(index);
	    else
	    	return null;
	}
	
	/**
	 * Walks keys 1 to size(), which getBindableList fills without gaps, and returns the first
	 * camera whose number matches, or null.
	 */
	public Camera getCameraByDlinkNo(int dlinkno){
		int N = _list.size();
		for ( int i=0 ; i < N; i++) {
			Camera cam = (Camera) _list.get(i+1); 
			if(cam.get_mydlinkno()== dlinkno)
				return cam;
		}
		return null;
	}
	/**
	 * 获取可绑定的设备列表
	 */
	public synchronized Map<Integer, Camera> getBindableList() {

		cleanList();
		int index = 0;
		if (null != _arrayList) {
			for (String tempStr : _arrayList) {
				Camera object = new Camera();

				String[] strArray = strToArray(tempStr);
				int length = strArray.length;
				if (length < 5)
					continue;
				int mydlinkno;
				try {
					mydlinkno = Integer.parseInt(strArray[0]);
				} catch (NumberFormatException e) {
					continue;
				}
				// After the name come interface, local ip, upnp ip, port and password, then site;
				// a line ending in "1" carries a trailing online flag, so the site sits one field
				// earlier.
				int site_index = 0;
				if (!tempStr.endsWith("1")) {
					object.set_online(false);
					object.set_site(strArray[length - 1]);
					site_index = length - 1;
				}  else {
					object.set_online(true);
					object.set_site(strArray[length - 2]);
					site_index = length - 2;
				}
				object.set_mydlinkno(mydlinkno);// mydlink no
				object.set_mac(strArray[1]);// mac address
				object.set_last_access_time(strArray[2]);// last_access_time
				object.set_model(strArray[3]);// product model name
				
				// hard-coded parser type per known model
				if ("DCS-1130".equals(strArray[3]) || "DCS-1100".equals(strArray[3])
						|| "DCS-1130L".equals(strArray[3]) || "DCS-1100L".equals(strArray[3]) || "DCS-5230L".equals(strArray[3])) {
					object.set_parserType(53250);
					object.set_isUnknown(false);
				}else if ("DCS-932L".equals(strArray[3]) || "DCS-930L".equals(strArray[3])) {
					object.set_parserType(53249);
					object.set_isUnknown(false);
			} else if ("DCS-940L".equals(strArray[3])) {
				object.set_parserType(53251);
				object.set_isUnknown(false);
			}else {
					object.set_isUnknown(true);
				}
				// a trailing backslash escapes a comma inside the device name
				int i = 4;
				String itemStr = strArray[i];
				// Example: "7,m,t,x,Cam\,A,e,l,u,80,pw,s,1" splits into 13 pieces; "Cam\" absorbs
				// "A" giving "Cam,A" with i=5, so interface is piece 6, port 80 is piece 9,
				// password piece 10 and site piece 11.
				while (itemStr.endsWith("\\") && i + 1 < length) {
					i++;
					itemStr = itemStr.substring(0, itemStr.length() - 1);
					itemStr = itemStr + ",";
					itemStr = itemStr.concat(strArray[i]);
				}
				// Five fields must follow the name; a shorter line is skipped and uses no index.
				if (i + 5 >= length)
					continue;
				object.set_device_name(getDeviceName(itemStr));// device_name
				object.set_interface(strArray[i + 1]);
				object.set_local_ip(strArray[i + 2]);
				object.set_upnp_ip(strArray[i + 3]);

				// True only when the port field is the empty string, which is stored as -1; a
				// non-numeric port skips the whole line.
				if ("".endsWith(strArray[i + 4]))
					object.set_upnp_port(-1);
				else {
					try {
						object.set_upnp_port(Integer.parseInt(strArray[i + 4]));
					} catch (NumberFormatException e) {
						continue;
					}
				}
				// password may itself contain commas, so rejoin up to the site field
				itemStr = strArray[i + 5];
				for (int idx = i + 5 + 1; idx < site_index; idx++) {
					itemStr = itemStr.concat(",");
					itemStr = itemStr.concat(strArray[idx]);
				}

				object.set_device_password(itemStr);// password

				index++;
				_list.put(index, object);
			}
		}


		return _list;
	}

	public static CameraProvider Instance() {
		if ( null == _self ) _self = new CameraProvider(); 
		return _self;
	}
	private CameraProvider(){}
	
	public ArrayList<String> build(String cameraList){
		if ( null != _list ) _list.clear();
		_arrayList = new ArrayList<String>();
		
		String[] tempCameraList = cameraList.split("\n");
		Log.d("build_cameras", "lines = " + tempCameraList.length);
		// Starting at 1 drops the first line as a header; each later line is kept as-is for
		// getBindableList.
		for (int i = 1; i < tempCameraList.length; i++) {
			String itemString = tempCameraList[i];
			_arrayList.add(itemString);
		}
		return _arrayList;
	}
	
	private String[] strToArray(String str) {
		strArray = str.split(",");
		return strArray;
	}
	private void cleanList() {
		_list.clear();
	}
		
	/**
	 * 截取设备名称
	 * 
	 */
	private String getDeviceName(String name) {
		// A name of 13 or more characters becomes its first 10 plus "...", so the result is 13
		// characters long; a 12-character name is left whole.
		if (name.length() >= 13) {
			name = name.substring(0, 10);
			name = name + "...";
		}
		return name;
	}


}
