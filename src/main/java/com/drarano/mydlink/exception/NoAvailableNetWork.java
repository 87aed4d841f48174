/*
 * Checked exception whose two constructors forward an optional detail message to Exception
 * unchanged.
 */
package com.drarano.mydlink.exception;

public class NoAvailableNetWork extends Exception{

	private static final long serialVersionUID = -6709878918811662412L;
	public NoAvailableNetWork() {
		super();
	}

	public NoAvailableNetWork(String detailMessage) {
		super(detailMessage);
	}
}
