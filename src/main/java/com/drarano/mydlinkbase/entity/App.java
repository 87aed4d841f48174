package com.drarano.mydlinkbase.entity;

import com.drarano.mydlinkbase.parameterized.AppParameters;

/** A partner app tile: 0 installed, 1 known but not installed, 2 only named by the device table. */
public class App extends AppParameters {
	private final int appStatus;

	public App(AppParameters para, int appStatus) {
		super(para);
		this.appStatus = appStatus;
	}

	public App(String name, int appStatus) {
		super(name);
		this.appStatus = appStatus;
	}

	public int getAppStatus() { return appStatus; }

	public String getIntropage() { return getIntro(); }
}
