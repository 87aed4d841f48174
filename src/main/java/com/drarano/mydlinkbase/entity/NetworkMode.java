/*
 * Integer codes for a router's internet type: 0 DHCP, 1 PPPoE, 2 static IP.
 */
package com.drarano.mydlinkbase.entity;

/**
 * 路由器网络类型：三种类型
 */
public class NetworkMode {
	public static final int DHCP = 0;// DHCP
	public static final int PPPOE = 1;// PPPOE
	public static final int STATIC_IP = 2;// 静态IP
}
