/*
 * The event passed to DCPListener.receive. DCPReceiver sets its source to the parsed DCPMessage.
 */
package com.drarano.mydlinkbase.dcp;

import java.util.EventObject;

public class DCPEvent extends EventObject {

	private static final long serialVersionUID = -2596627176309411953L;

	public DCPEvent(Object source) {
		super(source);
	}

}
