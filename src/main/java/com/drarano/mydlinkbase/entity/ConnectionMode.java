/*
 * Integer codes for a router's connection type: 0 wired, 1 wireless.
 */
package com.drarano.mydlinkbase.entity;

/**
 * 路由器的连接方式:有线连接和无线连接
 */
public class ConnectionMode {
	public static final int WIRED_CONNECTED = 0;// 有线连接
	public static final int WIRELESS_CONNECTED = 1;// 无线连接
}
