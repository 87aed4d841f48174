/*
 * A process-wide registry of DCPDevice objects keyed by MAC string, created lazily by getInstance.
 * Adding under an existing MAC replaces the earlier device. Keys are matched as exact strings, so
 * differently cased MACs are separate entries.
 */
package com.drarano.mydlinkbase.dcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DCPDeviceManager {
	private static DCPDeviceManager manager = null;
	private HashMap<String, DCPDevice> hash = null;
	
	private DCPDeviceManager() {
		hash = new HashMap<String, DCPDevice>();
	}
	
	public static DCPDeviceManager getInstance() {
		if (manager == null) {
			manager = new DCPDeviceManager();
		}
		return manager;
	}
	
	public boolean addNewDevice(String mac, DCPDevice device) {
		hash.put(mac, device);
		return true;
	}
	
	public boolean addNewDevice(String mac, DCPMessage dcpMessage) {
		// The message is converted by DCPTool before it is stored. Here the key is the mac
		// argument, whereas setDeviceList keys each device by its own getMac.
		DCPDevice device = DCPTool.tranMsgToDevice(dcpMessage);
		hash.put(mac, device);
		return true;
	}
	
	public void clear() {
		hash.clear();
	}

	public List<DCPDevice> getDeviceList() {
		// Builds a new list in HashMap order, so changing the list leaves the registry untouched.
		List<DCPDevice> list = new ArrayList<DCPDevice>();
		Iterator<DCPDevice> iter = hash.values().iterator();
		
		while (iter.hasNext()) {
			list.add(iter.next());
		}
		return list;
	}

	public void setDeviceList(List<DCPDevice> list) {
		hash.clear();
		for (DCPDevice device : list) {
			hash.put(device.getMac(), device);
		}
	}
	
	public void clearDeviceList() {
		hash.clear();
	}
	
	public DCPDevice getDevice(String mac) {
		DCPDevice device = hash.get(mac);
		return device;
	}
	
	public DCPDevice removeDevice(String mac) {
		DCPDevice device = hash.remove(mac);
		return device;
	}
}
