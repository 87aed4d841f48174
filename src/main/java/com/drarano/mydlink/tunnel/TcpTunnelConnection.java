/*
 * Opens a data channel to a peer through the XStunt library and prepares it for non-blocking use.
 * init boots against the two configured servers and registers this device's ID, with retries.
 * connect then asks for the configured peer, exchanges one keep-alive packet, and registers the
 * channel with separate send and receive selectors kept in inherited fields. init must run before
 * connect, and close discards the XStunt instance, so the object cannot be reused afterwards.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.SystemConfig;
import com.drarano.mydlink.xstunt.XStunt;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class TcpTunnelConnection extends TunnelConnection {
	private static final int CONNECT_TRY_TIMES = 1;
	private static final int INIT_RETRY_TIME = 3;
	private XStunt xstunt = null;
	
	public TcpTunnelConnection(SystemConfig sysConfig) {
		systemConfig = sysConfig;
		xstunt = new XStunt();
	}

	public int close() {

		try {
			if (sendSelector != null) {
				sendSelector.close();
			}
			
			if (recvSelector != null) {
				recvSelector.close();
			}
			
			if (xstunt != null) {
				xstunt.XDeRegister();
				xstunt.close();
			}
			
			sendSelector = null;
			recvSelector = null;
			xstunt = null;
			
			Common.LOG_DEBUG(getClass().getName(), "close", "Xstunt-Tunnel closed.");
		}
		catch (Exception ex) {

		}

		return 0;
	}

	public int init() {
	
		int ret = -1;
		// XBoot must return 0 before any XInit attempt; otherwise the retry loop is skipped and
		// init fails.
		ret = xstunt.XBoot(systemConfig.getXStuntServerIp1(), systemConfig.getXStuntServerIp2());

    	
    	if (ret == 0) {
    		String srvIP1 = systemConfig.getXStuntServerIp1();
    		String srvIP2 = systemConfig.getXStuntServerIp2();
    		String selfID = systemConfig.getMyId();
    		
	    	int i=0;
	    	for (; i<INIT_RETRY_TIME; i++)
	    	{	    		
	    		ret = xstunt.XInit(srvIP1, srvIP2, selfID);
	    		Common.LOG_DEBUG(getClass().getName(), "init", "XInit Try [" + (i+1) + "] result = [" + ret + "]");

	    		// -3996 is treated like success. There are up to three tries, with a deregister
	    		// and a one-second wait after each failure, so a full failure takes about three
	    		// seconds.
	    		if ((ret == 0) || (ret == -3996)) {
	    			if (ret == -3996) {
	    				Common.LOG_DEBUG(getClass().getName(), "init", "Ingore PROBE Error");
	    				ret = 0;
	    			}
	    			
	    			break;
	    		}
	    		xstunt.XDeRegister();
	    		
	    		try {
	    			Thread.sleep(1000);	
	    		} catch (Exception ex) {  }	    		
	    	}	    	
    	}
    	else {
    		Common.LOG_DEBUG(getClass().getName(), "init", "XBoot return :" + ret);
    	}
		
		// Any nonzero result, including an XBoot failure, is reduced to -1.
		if (ret == 0) {
			Common.LOG_DEBUG(getClass().getName(), "init", "XInit SUCCESS!");
			ret = 0;
		}
		else {
			Common.LOG_DEBUG(getClass().getName(), "init", "XInit Try ["+INIT_RETRY_TIME+"] times, but not success.");
			ret = -1;
		}
		

		return ret;
	}

	public int connect() {

		int ret = 0;
		
		for (int nTry=0; nTry<CONNECT_TRY_TIMES; nTry++) {
			ret = xstunt.XConnect(systemConfig.getPeerId());
			if (ret == 0) {
				try {
	    			Thread.sleep(3000);	
	    		} catch (Exception ex) {  }	
				break;
			}
		}
		
		if (ret == 0) {
			try {
				if (sendSelector != null) {
					try { sendSelector.close(); } catch (Exception e) {}
				}
				
				if (recvSelector != null) {
					try { recvSelector.close(); } catch (Exception e) {}
				}
				
				dataChannel = xstunt.getConnectChannel();
				
				TunnelData rstTunnelData = new TunnelData();
				// The keep-alive is written and one reply is read while the channel is still
				// blocking, so the read waits for the peer to answer.
				rstTunnelData.genKeepAliveData(0);
				dataChannel.write(rstTunnelData.getDataBuffer());
				rstTunnelData.reset();
				dataChannel.read(rstTunnelData.getDataBuffer());
				
				// Selectors accept only non-blocking channels, so this must come before the
				// register calls.
				dataChannel.configureBlocking(false);
				sendSelector = Selector.open();
				dataChannel.register(sendSelector, SelectionKey.OP_WRITE);
				recvSelector = Selector.open();
				dataChannel.register(recvSelector, SelectionKey.OP_READ);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				ret = -1;
			} finally {
				// On failure, both selectors and the channel are closed and nulled, so callers see
				// no half-set-up channel.
				if (ret != 0) {
					if (sendSelector != null) {
						try { sendSelector.close(); } catch (Exception e) {}
					}
					
					if (recvSelector != null) {
						try { recvSelector.close(); } catch (Exception e) {}
					}
					
					if (dataChannel != null) {
						try { dataChannel.close(); } catch (Exception e) {}
					}
					
					sendSelector = null;
					recvSelector = null;
					dataChannel = null;
				}
			}
		}
				
		return ret;
	}

	public static int serverHealth(String ip1, String ip2, int timeout)
	{
		return XStunt.XServerHealth(ip1, ip2, timeout);
	}
}
