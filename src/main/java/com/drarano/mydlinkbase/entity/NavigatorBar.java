/*
 * Navigation bar states, covering live view, router pages and a default.
 */
package com.drarano.mydlinkbase.entity;

public enum NavigatorBar {
	LIVEVIEW, LIVEVIEW_SETTINGS, LIVEVIEW_PLAYBACK, MYAPP, ROUTER, ROUTER_SETTINGS, DEFAULT;
}
