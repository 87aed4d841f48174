/*
 * Application subclass that stores itself and its application Context in static fields so other
 * code can reach a Context, and in onCreate turns Loger on or off depending on whether debug
 * output is enabled.
 */
package com.drarano.mydlinkbase.app;

import android.app.Application;
import android.content.Context;

import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;

public class MydlinkApp extends Application {
	private static MydlinkApp mApplicationContextApp = null;
	// 应用程序上下文
	private static Context mAppContext = null;
	// 调试开关
	public boolean mDebugEnabled = false;
	public MydlinkApp() {
		// Set in the constructor, so getContext returns this instance before onCreate runs, while
		// getAppContext stays null until onCreate.
		mApplicationContextApp= this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 注意：保存应用级别的context
		mAppContext = this.getApplicationContext();
		if (isDebugInfoEnabled()) {
			Loger.openLoger();
		} else {
			Loger.closeLoger();
		}
		
	}

	/**
	 * 获取应用程序操作上下文
	 */
	public static Context getContext() {
		return mApplicationContextApp;
	}

	/**
	 * 获取应用程序安装包上下文
	 */
	public static Context getAppContext() {
		return mAppContext;
	}
	/**
	 * 显示DLink Debug信息
	 */
	public void setDebugInfoEnabled(boolean isEnable) {
		mDebugEnabled = isEnable;
	}
	/**
	 * 检查是否开启Debug功能
	 */
	public boolean isDebugInfoEnabled() {
		// Debug counts as on if DlinkUtils reports the package as debuggable or the flag is set;
		// the flag only reaches Loger if set before onCreate.
		if (DlinkUtils.isDebugable(mAppContext) || mDebugEnabled) {
			return true;
		} else {
			return false;
		}
	}
}
