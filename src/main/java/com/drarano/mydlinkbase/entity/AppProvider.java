/*
 * Holds one lazily created instance with a list of App. getAppList hands out that live list, so
 * every caller sees the same contents.
 */
package com.drarano.mydlinkbase.entity;

import java.util.ArrayList;
import java.util.List;

public class AppProvider {

	private List<App> appList = new ArrayList<App>();

	private static AppProvider _self;

	public static AppProvider getInstance() {
		if (_self == null) {
			_self = new AppProvider();
		}

		return _self;
	}

	private AppProvider() {
	}

	public synchronized List<App> getAppList() {
		return appList;
	}

	public synchronized void setAppList(String appStr) {
		if (appList != null) {
			appList.clear();
		}
	}
}
