/*
 * Checked exception with no fields of its own; both constructors pass straight to Exception.
 */
package com.drarano.mydlink.exception;

public class FlyModeException extends Exception{

	private static final long serialVersionUID = -4572271750563612722L;

	public FlyModeException(){
		super();
	}
	
	public FlyModeException(String msg){
		super(msg);
	}
}
