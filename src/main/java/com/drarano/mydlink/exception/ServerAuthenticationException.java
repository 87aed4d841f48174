/*
 * Checked exception with only the no-argument and message constructors, each delegating directly
 * to Exception.
 */
package com.drarano.mydlink.exception;

public class ServerAuthenticationException extends Exception{

	private static final long serialVersionUID = -1135765416136631017L;

	public ServerAuthenticationException(){
		super();
	}
	
	public ServerAuthenticationException(String msg){
		super(msg);
	}
}
