/*
 * A callback for DCP events. It also supplies the pending command text that DCPSender polls and
 * clears.
 */
package com.drarano.mydlinkbase.dcp;

import java.util.EventListener;

public interface DCPListener extends EventListener {
	public boolean receive(DCPEvent event);
	
	public String getCommand();
	
	public void clearCommand();
}
