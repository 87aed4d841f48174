/*
 * Base for streams that upload to a camera: initServer turns the connection manager's connect type
 * and the camera's fields into a host:port string in mServerAddr, write(ByteBuffer) sends bytes
 * straight through the HttpEngine's socket channel, and close releases that engine.
 * setConnectionMgr must run before connect, since initServer reads mConMgr without a null check.
 */
package com.drarano.mydlinkbase.media;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.util.HttpEngine;
import com.drarano.mydlinkbase.comm.ConnectionManager;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.util.Loger;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public abstract class UpStream {
	protected ConnectionManager mConMgr;

	protected HttpEngine mHttp;

	protected String mServerAddr;

	protected OutputStream mOutputStream;

	public void setConnectionMgr(ConnectionManager connection) {

		mConMgr = connection;
	}

	public void connect(AdvancedDevice camera) throws Exception {
		initServer(camera);

	}

	public void write(byte[] data) throws Exception {

	}

	public abstract void write(MediaFrame frame) throws Exception;

	public void write(ByteBuffer data) throws Exception {
		if (mHttp != null) {
			SocketChannel channel = mHttp.getChannel();
			channel.write(data);
		}
	}

	public void close() {
		if (mHttp != null) {
			Loger.d("[upload] upstream close");
			mHttp.close();
			// Clearing the field makes a repeated close, or a later ByteBuffer write, do nothing.
			mHttp = null;
		}
	}	

	public void initServer(Device camera) {
		int type = mConMgr.getConnectTypeValue();
		TunnelWorker dgworker = mConMgr.getTunnelWorker();
		String address = camera.getLocalIP();
		// The default port comes from the first deviceInfo entry; parseInt throws
		// NumberFormatException if it is not numeric.
		int port = Integer.parseInt(camera.getDeviceInfo()[0]);

		// Any type other than 8 or 4 keeps the camera's local IP and that default port.
		switch (type) {
		case 8: // tunnelled connection through a local port
			address = "127.0.0.1";
			port = dgworker.getTunnel(1);
			break;
		case 4: // UPnP-mapped address
			address = camera.getUpnpIP();
			port = camera.getUpnpPort();
			break;
		}

		mServerAddr = address + ":" + port;
	}

	public HttpEngine getHttp() {
		return mHttp;
	}
}
