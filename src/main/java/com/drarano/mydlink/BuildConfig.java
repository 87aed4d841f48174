package com.drarano.mydlink;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
