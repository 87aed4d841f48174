/*
 * Keeps a synchronized list of RelayTunnel2 objects found by the device id in their config. A
 * tunnel whose send thread has ended is reused before a new one is created. Closing sends
 * disconnect or shutdown before close. Relay health is checked with up to three attempts.
 */
package app.tunnel3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.connection.ConnectionState;
import app.connection.DebugLog;
import app.device.Device;
import app.connection.LogUtil;

public class TunnelManager
{
	List tunnels = null;

	public TunnelManager()
	{
		tunnels = Collections.synchronizedList(new ArrayList(10));
	}

	public RelayTunnel2 findTunnel(String deviceId) {
		for(int i=0;i<tunnels.size();i++)
		{
			RelayTunnel2 t = (RelayTunnel2) tunnels.get(i);
			if (t.getConfig().getDeviceId().equals(deviceId))
				return (RelayTunnel2) tunnels.get(i);
		}

		return null;
	}

	public RelayTunnel2 allocTunnel(ConnectionState config) {
		RelayTunnel2 tunnel = null;
		int idx = 0;

		boolean used = false;

		if (!tunnels.isEmpty())
		{
			// Scans every entry, so when several are free the last one found is returned, and idx
			// ends at the list size.
			for(; idx <tunnels.size(); idx++)
			{
				RelayTunnel2 tunneltemp = (RelayTunnel2)tunnels.get(idx);
				if (tunneltemp != null && tunneltemp.isAvailable())
				{
					LogUtil.logInfo(getClass().getName(), "allocTunnel", "Reuse Tunnel ["+idx+"]");
					// A reused tunnel keeps its earlier config; the config argument is used only
					// for a new tunnel.
					tunnel = tunneltemp;
					tunnel.resetStats();
					used = true;
				}else if (tunneltemp == null){
					break;
				}
			}
		}
		// A tunnel is refused only when the scan ends at index 9, meaning exactly 9 busy entries;
		// e.g. 9 busy gives null.
		if (used == false && idx==9)
		{
			DebugLog.log("Had reached the max tunnel number! So return alloc failed!");
			tunnel = null;
		}
		else if (used == false ){
			tunnel = new RelayTunnel2(config);
			tunnels.add(idx,tunnel);
		}

		return tunnel;
	}

	public RelayTunnel2 removeTunnel(String deviceId) {
		RelayTunnel2 tunnel = null;
		for(int i=0;i<tunnels.size();i++)
		{
			if (((RelayTunnel2) tunnels.get(i)).getConfig().getDeviceId().equals(deviceId))
				tunnel = (RelayTunnel2) tunnels.remove(i);
		}

		return tunnel;
	}

	public int closeTunnel(String deviceId)
	{
		RelayTunnel2 tunnel = findTunnel(deviceId);
		int ret = 0;
		if (tunnel == null)
			return -1;
		// Type stays 0 unless connect succeeded; a connected tunnel queues a bye via shutdown,
		// otherwise disconnect is called.
		if (tunnel.getTunnelType() == 0)
			tunnel.disconnect();
		else
			tunnel.shutdown();
		ret = tunnel.close();
		// close returns 0 on its normal path, so the tunnel is then dropped from the list.
		if (ret == 0)
			removeTunnel(deviceId);
		return ret;
	}

	public int closeAll()
	{
		for(int i=0;i<tunnels.size();i++)
		{
			if(tunnels.get(i)!=null)
			{
				RelayTunnel2 tunnel = (RelayTunnel2) tunnels.get(i);
				if (tunnel.getTunnelType() == 0)
					tunnel.disconnect();
				else
					tunnel.shutdown();
				// Unlike closeTunnel, this leaves each tunnel in the list.
				tunnel.close();//For Primary-Session remove.
			}
		}

		return 0;
	}

	public int checkServerHealth(String ip, String categoryName, String serverType, Device dev) {
		//Trying 3 times.
		int ret = 0;
		for(int i=0;i<3;i++)
		{
            // Any non-zero result becomes -11; e.g. three failures return -11, while success on
            // the second try returns 0.
            ret = RelayTunnel.checkRelayHealth(serverType, dev.getId(),8);
			if(ret!=0)
			{
				LogUtil.logInfo(getClass().getName(), "serverHealth", "Relay Server Fail in try ["+(1+i)+"]");
				ret = -11;
			}
			else
			{
					break;
			}

		}
		if(ret!=0)
		{
                  return ret;
		}
		else
		{
			return 0;
		}
	}
}
