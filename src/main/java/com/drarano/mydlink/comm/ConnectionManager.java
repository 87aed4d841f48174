/*
 * Opens a video stream from a camera by racing up to three connection attempts and keeping
 * whichever succeeds first: direct to the camera's local address, to its forwarded UPnP address,
 * and through a tunnel negotiated with the server and a TsaController. connect() checks the
 * network, refreshes the camera list from the server, confirms the camera is still listed and
 * online, then starts the attempt threads plus a TimeCounter that reports a timeout. Each thread
 * carries the pid current when it was built, and the shared _connectListener accepts only the
 * first success whose pid still matches. It records the winning mode, stops the other threads and
 * reports NO_ERROR, after which getInputStream returns the winner's stream. stop() bumps pid so
 * late results are ignored and tears every thread down. connect dereferences _listener and context
 * without checks, so set_listener and setContext must be called first.
 */
package com.drarano.mydlink.comm;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.drarano.mydlink.controller.TsaController;
import com.drarano.mydlink.entity.Camera;
import com.drarano.mydlink.entity.CameraProvider;
import com.drarano.mydlink.entity.DlinkApp;
import com.drarano.mydlink.exception.MaxConnException;
import com.drarano.mydlink.exception.MyConnTimeoutException;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlink.util.HttpRequestUtil;
import com.drarano.mydlink.util.PhoneStateUtil;
import com.drarano.mydlink.util.RelayPort;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class ConnectionManager
{
	/**
	 * Generation counter shared by every round; connect and stop increment it, each thread copies
	 * it at construction, and callbacks compare against it. Example: connect makes it 1 and the
	 * threads carry 1; stop makes it 2, so a late onConnFinish(mode, 1) is ignored.
	 */
	private static int pid = 0;
	/**
	 * NO_CONNECT until the first accepted success of a round, then the winning mode;
	 * getInputStream switches on it to pick the thread whose stream to return.
	 */
	private int CONNECT_MODE;

	/**
	 * Timeout thread of the current round; set to null once stopped by success or stop().
	 */
	private TimeCounter timeCounter;

	private static ConnectionManager _connectionManager;
	/**
	 * Attempt threads of the current round; each is nulled when stopped, and the advanced one
	 * serves both RELAY_MODE and XSTUNT_MODE.
	 */
	private ConnectThread _localConnThread;
	private ConnectThread _remoteConnThread;
	private ConnectThread _advancedConnThread;
	private TunnelRecvClosedListener _tunnelClosedListener;
	/**
	 * When true, connect returns at its next check and refreshCameras skips rebuilding the camera
	 * list, so no new threads are started.
	 */
	private boolean stop_startThread = false;

	/**
	 * False only while connect is starting threads; stop() polls it every 200 ms and proceeds once
	 * it is true again.
	 */
	private boolean flag = true;

	public boolean state = true;


	public boolean getStop_StartThread()
	{
		return stop_startThread;
	}

	public void setStop_StartThread(boolean flag)
	{
		stop_startThread = flag;
	}

	/**
	 * Lazily creates the single instance on first call; the constructor is private, so this is the
	 * only way to get one.
	 */
	public static ConnectionManager Instance()
	{
		if (_connectionManager == null)
			_connectionManager = new ConnectionManager();
		return _connectionManager;
	}

	/**
	 * Threads already built keep their own copies (TimeCounter copies _listener,
	 * AdvancedConnThread copies _tunnelClosedListener); only objects created later see the nulls.
	 */
	public void removeListeners()
	{
		_listener = null;
		_tunnelClosedListener = null;
	}

	/**
	 * Used for the network checks in connect and for the app version in refreshCameras' User-Agent
	 * header.
	 */
	private Context context;

	public synchronized void connect(Camera camera)
	{
		// Incremented before the stop check, so even a call that aborts at once invalidates
		// callbacks from the previous round.
		pid++;
		if (stop_startThread)
			return;
		// Puts CONNECT_MODE back to NO_CONNECT so onConnFinish will accept this round's first
		// success.
		reset();
		// Without connectivity nothing is started; airplane mode and plain lack of network are
		// reported with different codes.
		if (!PhoneStateUtil.hasInternet(context))
		{
			if (PhoneStateUtil.isAirplaneModeOn(context))
			{
				_listener.OnErrorGen(OnErrorListener.ERROT_FLIGHT_MODE);
				return;
			} else
			{
				_listener.OnErrorGen(OnErrorListener.ERROT_NO_AVAILABLE_NETWORK);
				return;
			}
		}

		// Refreshes the provider from the server so the online state and addresses read below are
		// current; on failure the previous list is left as it was.
		refreshCameras();

		if (stop_startThread)
			return;
		// Looks the camera up by its number in the refreshed provider rather than using the passed
		// object, so the threads get the latest addresses.
		Camera cam = CameraProvider.Instance().getCameraByDlinkNo(camera.get_mydlinkno());
		if (cam == null)
		{
			_listener.OnErrorGen(OnErrorListener.ERROR_CAMERA_REMOVED);
			return;
		}
		if (!cam.get_online())
		{
			_listener.OnErrorGen(OnErrorListener.ERROR_CAMERA_OFFLINE);
			return;
		}

		if (stop_startThread)
			return;
		// SDK 4 and below get only the local and remote attempts with a 15-second timeout; newer
		// versions also get the tunnel attempt, with 60 seconds.
		int version = Build.VERSION.SDK_INT;
		Log.d("SDK_VERSION", "SDK_VERSION = " + version);

		// SDK 版本 4 及以下只进行本地与远程连接
		flag = false;
		if (version <= 4)
		{
			connect_version_4(cam);
		} else
		{
			connect_version(cam);
		}
		flag = true;
	}

	/**
	 * One callback serves both failures and success: NO_ERROR tells the UI a stream is ready, and
	 * the others end the attempt.
	 */
	public interface OnErrorListener
	{
		final public static int ERROR_CONN_TIMEOUT = 1;// 连接超时
		final public static int ERROT_FLIGHT_MODE = 2;// 飞行模式
		final public static int ERROT_NO_AVAILABLE_NETWORK = 3;// 没有可用网络
		final public static int ERROR_NETACCESS = 4;// 网络访问出错
		final public static int NO_ERROR = 5;// 没有错误
		final public static int ERROR_MAX_CONNECT_REACHED = 6;// 远程连接到达上限
		final public static int ERROR_CAMERA_REMOVED = 7;// 相机连接时已被删除
		final public static int ERROR_CAMERA_OFFLINE = 8;// 相机连接时离线
		public void OnErrorGen(int errorCode);
	}

	/**
	 * The mode codes double as the values stored in CONNECT_MODE; NO_CONNECT (0) means nothing has
	 * won yet.
	 */
	public interface ConnectListener
	{
		final public static int NO_CONNECT = 0;
		final public static int LOCAL_MODE = 1;
		final public static int REMOTE_MODE = 2;
		final public static int RELAY_MODE = 3;
		final public static int XSTUNT_MODE = 4;
		public void onConnFinish(int mode, int pid);

		public void onErrorMsg(int mode, int pid);
	}

	/**
	 * Returns null while no mode has been accepted; RELAY_MODE and XSTUNT_MODE both read from the
	 * advanced thread because that one thread produces either kind.
	 */
	public InputStream getInputStream()
	{
		InputStream in = null;
		switch (CONNECT_MODE)
		{
		case ConnectListener.LOCAL_MODE:
			in = _localConnThread.getInputStream();
			break;
		case ConnectListener.REMOTE_MODE:
			in = _remoteConnThread.getInputStream();
			break;
		case ConnectListener.RELAY_MODE:
			in = _advancedConnThread.getInputStream();
			break;
		case ConnectListener.XSTUNT_MODE:
			in = _advancedConnThread.getInputStream();
			break;
		default:
			break;
		}
		return in;
	}

	private OnErrorListener _listener;

	/**
	 * Called once by ListenTunnelStateThread when the controller reports the tunnel's receive side
	 * closed.
	 */
	public interface TunnelRecvClosedListener
	{
		public void tunnelRecvClosed();
	}

	// 连接方法初始化
	private ConnectListener _connectListener = new ConnectListener()
	{
		// Forwards an error only from a thread of the current round; the method locks this
		// anonymous object, not the manager, so it serialises only with onConnFinish.
		public synchronized void onErrorMsg(int ErrorListenerMsg, int mpid)
		{
			if (pid == mpid)
				_listener.OnErrorGen(ErrorListenerMsg);
		}

		// First success wins. Example: the local thread reports LOCAL_MODE with the current pid,
		// so CONNECT_MODE becomes 1 and the others are stopped; if the remote thread reports
		// later, CONNECT_MODE is no longer NO_CONNECT and it is ignored.
		public synchronized void onConnFinish(int connectedMode, int mpid)
		{
			// 如果连接模式为没有连接且与当前连接线程标识 pid 相同，则通知UI线程连接成功
			if (CONNECT_MODE == ConnectListener.NO_CONNECT && pid == mpid)
			{
				CONNECT_MODE = connectedMode;
				// Stops every thread except the winner, whose client and stream must stay open for
				// getInputStream.
				cancelConnThread(connectedMode);
				// The timer is stopped before success is reported so it cannot later report a
				// timeout for a connection that already works.
				if (timeCounter != null)
				{
					Log.d("timeCounter", "timeCounter_stop");
					timeCounter.stopCounting();
					timeCounter = null;
				}
				_listener.OnErrorGen(OnErrorListener.NO_ERROR);
			}
		}
	};

	public synchronized void stop()
	{
		// Bumping pid first makes any callback still in flight from running threads fail the pid
		// check.
		pid++;
		while (true)
		{
			if (!flag)
			{
				try
				{
					Thread.sleep(200);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			} else
			{
				break;
			}
		}

		// Every thread is stopped, the winner included, so a stream already handed out by
		// getInputStream is closed as well.
		if (_localConnThread != null)
		{
			_localConnThread.stopRunning();
			_localConnThread = null;
		}
		if (_remoteConnThread != null)
		{
			_remoteConnThread.stopRunning();
			_remoteConnThread = null;
		}
		if (_advancedConnThread != null)
		{
			_advancedConnThread.stopRunning();
			_advancedConnThread = null;
		}
		if (timeCounter != null)
		{
			Log.d("timeCounter", "timeCounter_stop");
			timeCounter.stopCounting();
			timeCounter = null;
		}
		Log.d("connect", "stop");
	}

	// 只启动本地与远程连接线程，超时 15 秒
	private void connect_version_4(Camera camera)
	{
		// Both threads capture the pid set by connect, tying their callbacks to this round.
		_localConnThread = new LocalConnThread(camera, pid);
		_remoteConnThread = new RemoteConnThread(camera, pid);
		// The counter ticks once per second, so a timeout is reported after about 15 seconds if
		// nothing has won.
		timeCounter = new TimeCounter(15);

		_remoteConnThread.start();
		_localConnThread.start();
		timeCounter.start();
	}

	/**
	 * Timeout thread: reports ERROR_CONN_TIMEOUT once after maxValue one-second ticks unless
	 * stopCounting is called first.
	 */
	private class TimeCounter extends Thread
	{
		private boolean running = true;
		private int step = 1000;
		private int count = 0;
		private int maxValue;
		private OnErrorListener mListener;

		/**
		 * Copies the manager's current listener, so a later removeListeners does not silence a
		 * counter already running.
		 */
		public TimeCounter(int maxValue)
		{
			this.maxValue = maxValue;
			mListener = _listener;
		}

		/**
		 * The loop ends after the current sleep; nulling mListener means a tick already past the
		 * check hits the caught exception instead of reporting a timeout.
		 */
		public void stopCounting()
		{
			Log.d("stopCounting", "stopCounting");
			running = false;
			mListener = null;
		}

		/**
		 * count rises after each 1000 ms sleep; with maxValue 60 the 60th tick reports the timeout
		 * and clears running. The report goes straight to the listener, without the pid check used
		 * by the attempt threads.
		 */
		public void run()
		{
			while (running)
			{
				try
				{
					Thread.sleep(step);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				count++;
				Log.d("TimeCounter", "count = " + count);
				if (count >= maxValue)
				{
					running = false;
					Log.d("TimeCounter", "TimeCounter timeout");
					try
					{
						mListener.OnErrorGen(OnErrorListener.ERROR_CONN_TIMEOUT);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					Log.d("TimeCounter", "send listener msg");
				}
			}
		}
	}

	// 一般android设备都适应的方法
	private void connect_version(Camera camera)
	{
		// Same as connect_version_4 plus the tunnel thread, which receives the tunnel-closed
		// listener set before connect.
		_localConnThread = new LocalConnThread(camera, pid);
		_remoteConnThread = new RemoteConnThread(camera, pid);
		_advancedConnThread = new AdvancedConnThread(camera, _tunnelClosedListener, pid);
		// Sixty ticks gives the advanced path, whose key poll alone may run past 20 seconds, time
		// to finish.
		timeCounter = new TimeCounter(60);

		_remoteConnThread.start();
		_localConnThread.start();
		_advancedConnThread.start();
		timeCounter.start();
	}

	/**
	 * Direct attempt against the camera's address on the local network.
	 */
	private class LocalConnThread extends ConnectThread
	{
		/**
		 * The client is built here, before start(), so stopRunning can shut it down even if run
		 * has not begun.
		 */
		public LocalConnThread(Camera camera, int pid)
		{
			this.camera = camera;
			initClient(camera);
			mpid = pid;
		}

		/**
		 * Success is reported only for a non-null stream; exceptions are only logged, so this
		 * thread never reports an error and failure is left to the other threads or the timer.
		 */
		@Override
		public void run()
		{
			Log.d("connect", "Local thread start");
			try
			{
				in = _localConnect(camera);
				if (in != null)
				{
					notifyConnFinish(ConnectListener.LOCAL_MODE, mpid);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			Log.d("connect", "Local thread end");
		}

		/**
		 * Shutting down the client aborts a pending request; nulling mconnectListener makes a late
		 * notifyConnFinish fail inside its own try, so nothing is reported.
		 */
		@Override
		public void stopRunning()
		{
			Log.d("connect", "Local thread set stop running");
			client.getConnectionManager().shutdown();
			client = null;

			try
			{
				if (in != null)
					in.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (mconnectListener != null)
			{
				mconnectListener = null;
			}
		}

		private InputStream _localConnect(Camera camera)
				throws MyConnTimeoutException, NetAccessException
		{
			InputStream in = null;

			// Without a local IP there is nothing to try; the exception is caught and logged in
			// run.
			if ("".equals(camera.get_local_ip()))
				throw new NetAccessException("Local IP is null");

			String tmpMac;

			// Confirms the host at that address is this camera by comparing MACs; an unreachable
			// host or a different device there gives null, so no success is reported.
			tmpMac = getMacAddressByIp(camera.get_local_ip());
			if (tmpMac == null)
				return null;
			if (!tmpMac.equalsIgnoreCase(
					camera.get_mac()))
				return null;

			String cameraIp;
			// The parser type picks the stream URL: one form passes the device password in the
			// query, the other requests the MJPEG path and relies on the client's credentials.
			if (camera.get_parserType() == 53251)
			{
				cameraIp = "http://" + camera.get_local_ip()
						+ "/GetStream.cgi?Video=1&password="
						+ camera.get_device_password();
			} else
			{
				cameraIp = "http://" + camera.get_local_ip()
						+ "/video/mjpg.cgi";
			}
			in = HttpRequestUtil.execute(client, new HttpGet(cameraIp),
					15000);

			return in;
		}

		/**
		 * Six-second connect and read timeouts; credentials with a fixed user name and the device
		 * password apply to any auth scope.
		 */
		@Override
		protected void initClient(Camera camera)
		{
			if (client == null)
			{
				client = HttpClientHelper.createHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(),
						6000);
				HttpConnectionParams.setSoTimeout(client.getParams(), 6000);
				HttpConnectionParams
						.setStaleCheckingEnabled(client.getParams(), true);

				client.getCredentialsProvider()
						.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
										"admin", camera.get_device_password()));
			}
		}
	}

	public int getCONNECT_MODE()
	{
		return CONNECT_MODE;
	}

	/**
	 * Same flow as the local attempt, but against the forwarded UPnP IP and port.
	 */
	private class RemoteConnThread extends ConnectThread
	{
		public RemoteConnThread(Camera camera, int pid)
		{
			this.camera = camera;
			initClient(camera);
			mpid = pid;
		}

		/**
		 * As in the local thread, failures are only logged and success needs a non-null stream.
		 */
		@Override
		public void run()
		{
			Log.d("connect", "remote thread start");
			try
			{
				in = _remoteConnect(camera);
				if (in != null)
				{
					notifyConnFinish(ConnectListener.REMOTE_MODE, mpid);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			Log.d("connect", "remote thread end");
		}

		/**
		 * Same teardown as the local thread: shut down the client, close the stream, drop the
		 * listener so late callbacks are swallowed.
		 */
		@Override
		public void stopRunning()
		{
			Log.d("connect", "remote thread set stop running");
			client.getConnectionManager().shutdown();
			client = null;
			try
			{
				if (in != null)
					in.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (mconnectListener != null)
			{
				mconnectListener = null;
			}
		}

		/**
		 * Same settings as the local client: six-second timeouts and the device credentials.
		 */
		@Override
		protected void initClient(Camera camera)
		{
			if (client == null)
			{
				client = HttpClientHelper.createHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(),
						6000);
				HttpConnectionParams.setSoTimeout(client.getParams(), 6000);
				HttpConnectionParams
						.setStaleCheckingEnabled(client.getParams(), true);

				client.getCredentialsProvider()
						.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
										"admin", camera.get_device_password()));
			}
		}

		// 远程
		private InputStream _remoteConnect(Camera camera)
				throws MyConnTimeoutException, NetAccessException
		{
			InputStream in = null;
			// A negative port or an empty IP means no forwarded address is known, so the attempt
			// stops with NetAccessException, caught in run.
			if (camera.get_upnp_port() < 0)
				throw new NetAccessException("Upnp port is null");
			if ("".equals(camera.get_upnp_ip()))
				throw new NetAccessException("Upnp ip is null");
			String tmpMac;

			// The info request goes to "ip:port", so the MAC check passes through the same
			// forwarded port the stream will use.
			tmpMac = getMacAddressByIp(camera.get_upnp_ip()
					+ ":" + camera.get_upnp_port());
			if (tmpMac == null)
				return null;
			if (!tmpMac.equalsIgnoreCase(
					camera.get_mac()))
				return null;

			String cameraIp;
			// Same URL choice as the local attempt, with the forwarded port added.
			if (camera.get_parserType() == 53251)
				cameraIp = "http://" + camera.get_upnp_ip()
						+ ":" + camera.get_upnp_port()
						+ "/GetStream.cgi?Video=1&password="
						+ camera.get_device_password();
			else
				cameraIp = "http://" + camera.get_upnp_ip()
						+ ":" + camera.get_upnp_port()
						+ "/video/mjpg.cgi";
			in = HttpRequestUtil.execute(client, new HttpGet(cameraIp),
					15000);
			return in;
		}
	}

	/**
	 * Shared base of the attempt threads: holds the camera, client, resulting stream and round
	 * pid, and provides the MAC check and callback helpers.
	 */
	private abstract class ConnectThread extends Thread
	{
		protected Camera camera;
		protected DefaultHttpClient client;
		protected InputStream in;
		protected int mpid;

		/**
		 * Copied from the manager's listener at construction; stopRunning nulls it so callbacks
		 * after a stop are dropped.
		 */
		protected ConnectListener mconnectListener = _connectListener;

		protected InputStream getInputStream()
		{
			return in;
		}

		/**
		 * Exceptions, including the null listener after stopRunning, are swallowed so a losing
		 * thread simply ends.
		 */
		protected void notifyConnFinish(int MODE, int pid)
		{
			try
			{
				mconnectListener.onConnFinish(MODE, pid);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		protected void notifyErrorMsg(int ErrorListenerMsg, int pid)
		{
			try
			{
				mconnectListener.onErrorMsg(ErrorListenerMsg, pid);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Uses its own short-lived client with 5-second timeouts, shut down in finally; a timeout
		 * or access error gives null instead of throwing.
		 */
		protected String getMacAddressByIp(String ipAddr)
		{
			String strMac = null;

			HttpGet get = new HttpGet("http://" + ipAddr
					+ "/common/info.cgi");

			DefaultHttpClient client = HttpClientHelper.createHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
			HttpConnectionParams.setStaleCheckingEnabled(client.getParams(),
					true);
			try
			{
				String str = HttpRequestUtil.executeRequest(client, get, 15000);
				Log.d("MAC", "MAC = " + str);
				strMac = getMacAddress(str);
				Log.d("MAC", "MAC = " + strMac);
			} catch (MyConnTimeoutException e)
			{
				e.printStackTrace();
			} catch (NetAccessException e)
			{
				e.printStackTrace();
			} finally
			{
				client.getConnectionManager().shutdown();
			}
			return strMac;
		}

		/**
		 * Takes the characters from 8 past "macaddr" up to 25 past it and strips colons. Example:
		 * "macaddr=AA:BB:CC:DD:EE:FF" gives "AA:BB:CC:DD:EE:FF" and then "AABBCCDDEEFF", which
		 * callers compare case-insensitively with the camera's MAC.
		 */
		private String getMacAddress(String str)
		{
			int start = str.indexOf("macaddr");
			str = str.substring(start + 8, start + 25);
			str = str.replaceAll(":", "");
			return str;
		}

		protected abstract void stopRunning();

		protected abstract void initClient(Camera camera);

	}

	private class AdvancedConnThread extends ConnectThread
	{
		/**
		 * HTTPS client for the server calls, kept apart from client, which talks to the camera
		 * through the tunnel.
		 */
		private DefaultHttpClient http;
		private ListenTunnelStateThread tunnelStateThread;
		private TsaController controller;
		/**
		 * bid and did come from fields 4 and 3 of the server reply; closeXstuntAndRelay does
		 * nothing until both are set.
		 */
		private String bid;
		private String did;
		private boolean stop = false;
		/**
		 * Set by the background teardown once the key is released and the controller stopped; a
		 * later teardown is then skipped.
		 */
		private boolean isClosed = false;
		/**
		 * Stays -1 until the controller's result is read; 0 reports XSTUNT_MODE, 1 reports
		 * RELAY_MODE, and any other value reports nothing.
		 */
		private int connType = -1;
		private TunnelRecvClosedListener mtunnelClosedListener;

		public AdvancedConnThread(Camera camera,
				TunnelRecvClosedListener tunnelClosedListener, int pid)
		{
			this.camera = camera;
			mtunnelClosedListener = tunnelClosedListener;
			initClient(camera);
			mpid = pid;
		}

		/**
		 * Setting stop ends the key poll at its next check; shutting down both clients aborts
		 * pending requests before the tunnel is released.
		 */
		@Override
		public void stopRunning()
		{
			Log.d("connect", "advanced thread set stop running");
			stop = true;
			if (client != null)
			{
				client.getConnectionManager().shutdown();
			}
			if (http != null)
			{
				http.getConnectionManager().shutdown();
			}
			closeXstuntAndRelay();
			try
			{
				if (in != null)
				{
					in.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (mconnectListener != null)
			{
				mconnectListener = null;
			}
		}

		// 关闭穿透与中继连接方法
		private synchronized void closeXstuntAndRelay()
		{
			// Returns at once if the server reply was never parsed, since there is no key or
			// tunnel to release.
			if (bid == null || did == null)
				return;
			// The tunnel watcher is stopped first; stopListening also drops its listener and
			// controller references.
			if (tunnelStateThread != null)
			{
				tunnelStateThread.stopListening();
				tunnelStateThread = null;
			}
			if (!isClosed)
			{
				// Release and controller teardown run on a new thread, so stopRunning, called from
				// stop and onConnFinish, does not wait on the 5-second HTTP call.
				new Thread()
				{
					public void run()
					{
						try
						{
							release_key();
							if (controller != null)
							{
								controller.tsa_stop(bid);
								controller.tsa_terminate();
							}
							isClosed = true;
							controller = null;
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}.start();
			}
		}

		/**
		 * Camera-side client with 5-second timeouts and the device credentials, used for the
		 * stream request through the tunnel.
		 */
		@Override
		protected void initClient(Camera camera)
		{
			if (client == null)
			{
				client = HttpClientHelper.createHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(),
						5000);
				HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
				HttpConnectionParams
						.setStaleCheckingEnabled(client.getParams(), true);

				client.getCredentialsProvider()
						.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
										"admin", camera.get_device_password()));
			}
		}

		/**
		 * Unlike the other two threads, this one reports failures: timeout, network access and the
		 * server's connection limit each map to an error code, passed through the pid check.
		 */
		public void run()
		{
			Log.d("connect", "advancedConn start");
			try
			{
				in = _relayConnect(camera);
				if (in != null)
				{
					if (connType == 0)
					{
						notifyConnFinish(ConnectListener.XSTUNT_MODE, mpid);
					} else if (connType == 1)
					{
						notifyConnFinish(ConnectListener.RELAY_MODE, mpid);
					}
				}
			} catch (MyConnTimeoutException e)
			{
				e.printStackTrace();
				notifyErrorMsg(ConnectionManager.OnErrorListener.ERROR_CONN_TIMEOUT, mpid);
			} catch (NetAccessException e)
			{
				notifyErrorMsg(ConnectionManager.OnErrorListener.ERROR_NETACCESS, mpid);
				e.printStackTrace();

			} catch (MaxConnException e)
			{
				e.printStackTrace();
				notifyErrorMsg(ConnectionManager.OnErrorListener.ERROR_MAX_CONNECT_REACHED, mpid);
			}
			Log.d("connect", "advancedConn end");
		}

		private InputStream _relayConnect(Camera camera)
				throws MyConnTimeoutException, NetAccessException,
				MaxConnException
		{
			// The request names the camera by number; the redirect address comes from the stored
			// login info.
			String url = DlinkApp.getInstance().getLogInfo().getRedirectAddr() + "/8D/tssm/tssmw.php?no="
					+ camera.get_mydlinkno();
			InputStream in = null;
			controller = new TsaController();

			http = HttpClientHelper.createHttpsClient();
			HttpConnectionParams.setConnectionTimeout(http.getParams(), 3000);
			HttpConnectionParams.setSoTimeout(http.getParams(), 3000);
			HttpGet get = new HttpGet(url);
			String result_tmp = null;
			boolean flag_success = false;
			try
			{
				result_tmp = HttpRequestUtil.executeRequest(http, get, 10000);
				if (result_tmp == null)
					return null;
				System.out.println(result_tmp);

				// A reply starting with "-1" means the connection limit is reached and "-2" a
				// server-side failure; the substring is only logged.
				if (result_tmp.startsWith("-1"))
				{
					result_tmp = result_tmp.substring(3, 15);
					Log.d("error", result_tmp);
					throw new MaxConnException();
				}
				if (result_tmp.startsWith("-2"))
				{
					result_tmp = result_tmp.substring(3, 15);
					Log.d("error", result_tmp);
					throw new NetAccessException("-2");
				}

				// The reply is a bracketed, comma-separated list; the text between its first
				// character and the first "]" is split, and chat strips each element's surrounding
				// characters. Fields 0 to 2 go to tsa_input, field 3 is did and the key, field 4
				// is bid.
				int tmp = result_tmp.indexOf("]");
				result_tmp = result_tmp.substring(1, tmp);
				System.out.println(result_tmp);

				String[] strs = result_tmp.split(",");

				for (int i = 0; i < strs.length; i++)
				{
					strs[i] = chat(strs[i]);
					System.out.println(strs[i]);
				}

				did = strs[3];
				bid = strs[4];

				String key = strs[3];
				String url_key = DlinkApp.getInstance().getLogInfo().getRedirectAddr() + "/8D/tssm/tssmg.php?key=" + key;
				HttpGet getKey = new HttpGet(url_key);

				long time = System.currentTimeMillis();// 当前时间
				boolean readKeyFlag = false;

				// Polls the key URL about every 500 ms until a reply begins with "0". Example: if
				// the key is still not ready when more than 20 000 ms have passed since the first
				// poll, MyConnTimeoutException is thrown; a stop returns null instead.
				while (true)
				{
					if (readKeyFlag)
					{
						Log.d("readKey", "success");
						break;
					}

					if (stop)
						return null;
					readKeyFlag = connect_key(getKey, http);

					long time_read = System.currentTimeMillis();
					try
					{
						Thread.sleep(500);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					if (((time_read - time) > 20 * 1000) && (!readKeyFlag))
					{
						throw new MyConnTimeoutException("read key 20s timeout");
					}
				}

				// The server client is no longer needed once the key is ready; only release_key
				// contacts the server again, with its own client.
				http.getConnectionManager().shutdown();

				RelayPort relayPort = new RelayPort(443, 80);
				// tsa_input gets fields 0 to 2, and tsa_client_connect gets did and bid; the
				// result is read one second later under bid.
				int ret = controller.tsa_input(strs[0], strs[1], strs[2],
						relayPort);
				Common.LOG_INFO("", "",
						"== Setup XStunt == [" + strs[0] + "][" + strs[1] + "] ==> [" + ret + "]");

				controller.tsa_client_connect(strs[3], strs[4], relayPort);

				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				String strResult = controller.tsa_get_result(strs[4]);
				Common.LOG_INFO("", "", "== Setup XStunt Result ==" + strResult);

				// The result is "mode,port". Example: "1,5000" sets connType to 1 (relay) and uses
				// local port 5000; a negative port aborts with NetAccessException.
				strs = strResult.split(",");
				// result[0] = 0 xstunt; 1 relay
				// result[1] = local port
				if (strs[0].equals("0"))
				{
					connType = 0;
				} else if (strs[0].equals("1"))
				{
					connType = 1;
				}
				if (Integer.valueOf(strs[1]) < 0)
				{
					throw new NetAccessException("127.0.0.1:" + strs[1]);
				}
				// 监听Tunnel状态
				tunnelStateThread = new ListenTunnelStateThread(controller, bid, mtunnelClosedListener);
				// The tunnel watcher starts before the camera check, so a closed tunnel is
				// reported even while the stream is being opened.
				tunnelStateThread.start();

				try
				{
					Thread.sleep(50);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				String tmpMac;

				// The same MAC check as the other threads, made through the tunnel's local port.
				tmpMac = getMacAddressByIp("127.0.0.1:" + strs[1]);
				if (tmpMac == null)
					return null;
				if (!tmpMac.equalsIgnoreCase(
						camera.get_mac()))
					return null;

				String cameraIp;
				if (camera.get_parserType() == 53251)
				{
					cameraIp = "http://127.0.0.1:" + strs[1]
							+ "/GetStream.cgi?Video=1&password="
							+ camera.get_device_password();
				} else
				{
					cameraIp = "http://127.0.0.1:" + strs[1]
							+ "/video/mjpg.cgi";
				}

				Log.d("cameraIp", "http://127.0.0.1:" + strs[1]);

				HttpGet cameraHttp = new HttpGet(cameraIp);

				// Requested with the camera-side client rather than HttpRequestUtil; a status
				// other than 200 aborts, and a response with a body is the success case.
				HttpResponse execute = client.execute(cameraHttp);

				if (execute.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					throw new NetAccessException("statusCode="
							+ execute.getStatusLine().getStatusCode());
				}

				HttpEntity entity = execute.getEntity();

				if (entity != null)
				{
					// Marks success so the finally block leaves the tunnel open for the stream.
					flag_success = true;
					in = entity.getContent();
					return in;
				}
			} catch (SocketTimeoutException e)
			{
				// Timeout-type failures, including HTTP response errors, become
				// MyConnTimeoutException and other I/O failures become NetAccessException; the
				// specific IOException subclasses are caught before IOException so each keeps its
				// mapping.
				e.printStackTrace();
				throw new MyConnTimeoutException(e.getMessage());
			} catch (ConnectTimeoutException e)
			{
				e.printStackTrace();
				throw new MyConnTimeoutException(e.getMessage());
			} catch (HttpResponseException e)
			{
				e.printStackTrace();
				throw new MyConnTimeoutException(e.getMessage());
			} catch (NoHttpResponseException e)
			{
				e.printStackTrace();
				throw new MyConnTimeoutException(e.getMessage());
			} catch (MyConnTimeoutException e)
			{
				e.printStackTrace();
				throw e;
			} catch (NetAccessException e)
			{
				e.printStackTrace();
				throw e;
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
				throw new NetAccessException(e.getMessage());
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
				throw new NetAccessException(e.getMessage());
			} catch (IOException e)
			{
				e.printStackTrace();
				throw new NetAccessException(e.getMessage());
			} catch (MaxConnException e)
			{
				e.printStackTrace();
				throw new MaxConnException();
			} catch (Exception e)
			{
				// Any other exception ends with a null return, so no mode and no error code are
				// reported.
				e.printStackTrace();
			} finally
			{
				// Every path that did not return a stream, including the null returns from a MAC
				// mismatch, tears the tunnel and key down.
				if (!flag_success)
					closeXstuntAndRelay();
			}
			return null;
		}

		/**
		 * Tells the server to release the bid and did pair; the response is ignored, errors are
		 * only logged, and the client is always shut down.
		 */
		private void release_key()
		{
			DefaultHttpClient http = HttpClientHelper.createHttpsClient();
			HttpConnectionParams.setConnectionTimeout(http.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(http.getParams(), 5000);
			Log.d("releaseKey", "release key");

			String url = DlinkApp.getInstance().getLogInfo().getRedirectAddr() + "/8D/tssm/tssmc.php?bid="
					+ bid + "&did=" + did;
			HttpGet get = new HttpGet(url);
			try
			{
				http.execute(get);
				Log.d("releaseKey_url", url);
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			} finally
			{
				http.getConnectionManager().shutdown();
			}
		}

		/**
		 * Drops the first and last character. Example: "\"abc\"" (with its quotes) becomes abc.
		 */
		private String chat(String str)
		{
			return str.substring(1, str.length() - 1);
		}

		/**
		 * Reads the whole key reply and returns true only when its first character is "0"; request
		 * and read failures are logged and give false, so the caller polls again.
		 */
		private boolean connect_key(HttpGet getKey, DefaultHttpClient http)
		{
			try
			{
				String key = "";
				HttpResponse execute = http.execute(getKey);
				HttpEntity entity = execute.getEntity();

				if (entity != null)
				{
					DataInputStream dis = new DataInputStream(
							entity.getContent());

					// Reads 1024-byte chunks until end of stream, decoding each with the platform
					// default charset.
					byte[] b = new byte[1024];
					StringBuilder str = new StringBuilder();
					while (true)
					{
						int len = dis.read(b);
						if (len == -1)
							break;
						String string = new String(b, 0, len);
						str.append(string);
					}
					key = str.toString();

					System.out.println(key);
					if (key.substring(0, 1).equals("0"))
					{
						return true;
					}

				}
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			return false;
		}

	}

	/**
	 * 监听Tunnel状态
	 */
	private class ListenTunnelStateThread extends Thread
	{
		/**
		 * Controller and bid identify the tunnel to watch; both come from the AdvancedConnThread
		 * that started it.
		 */
		private TsaController controller;
		private String bid;
		private boolean stopListenTunnelState = false;
		private TunnelRecvClosedListener tunnelListener;

		public ListenTunnelStateThread(TsaController controller, String bid,
				TunnelRecvClosedListener tunnelListener)
		{
			this.controller = controller;
			this.bid = bid;
			this.tunnelListener = tunnelListener;
		}

		/**
		 * Polls the controller once a second; -1 means the tunnel's receive side closed, which is
		 * reported once before the thread ends.
		 */
		public void run()
		{
			Log.d("ListenTunnel", "startListening Tunnel");
			while (!stopListenTunnelState)
			{
				int ret = controller.isTunnelRecvClose(bid);
				if (ret != -1)
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}
				try
				{
					tunnelListener.tunnelRecvClosed();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return;
			}
			Log.d("ListenTunnel", "listening Tunnel thread dead");
		}

		/**
		 * The loop ends at its next check; nulling the listener and controller releases them
		 * before the thread exits.
		 */
		public void stopListening()
		{
			Log.d("ListenTunnel", "stopListening Tunnel");
			stopListenTunnelState = true;
			tunnelListener = null;
			controller = null;
		}
	}

	private ConnectionManager()
	{
	}

	/**
	 * Called at the start of each connect so onConnFinish can accept a new winner.
	 */
	public void reset()
	{
		CONNECT_MODE = ConnectListener.NO_CONNECT;
		flag = true;
	}

	/**
	 * Stops every attempt except the one that produced Mode; RELAY_MODE and XSTUNT_MODE share a
	 * case because both come from the advanced thread.
	 */
	private void cancelConnThread(int Mode)
	{
		switch (Mode)
		{
		case ConnectListener.LOCAL_MODE:
			if (_remoteConnThread != null)
			{
				_remoteConnThread.stopRunning();
				_remoteConnThread = null;
			}
			if (_advancedConnThread != null)
			{
				_advancedConnThread.stopRunning();
				_advancedConnThread = null;
			}
			break;
		case ConnectListener.REMOTE_MODE:
			if (_localConnThread != null)
			{
				_localConnThread.stopRunning();
				_localConnThread = null;
			}
			if (_advancedConnThread != null)
			{
				_advancedConnThread.stopRunning();
				_advancedConnThread = null;
			}
			break;
		case ConnectListener.RELAY_MODE:
		case ConnectListener.XSTUNT_MODE:
			if (_localConnThread != null)
			{
				_localConnThread.stopRunning();
				_localConnThread = null;
			}
			if (_remoteConnThread != null)
			{
				_remoteConnThread.stopRunning();
				_remoteConnThread = null;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Read when connect_version builds the advanced thread, so it must be set before connect for
	 * that round.
	 */
	public void set_tunnelClosedListener(TunnelRecvClosedListener listener)
	{
		_tunnelClosedListener = listener;
	}

	/**
	 * Read by connect, the callbacks and each new TimeCounter; it must be non-null before connect.
	 */
	public void set_listener(OnErrorListener listener)
	{
		_listener = listener;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	// 刷新相机
	private void refreshCameras()
	{
		// Signs in again by POSTing the stored email and password as a form, then rebuilds
		// CameraProvider from the response; every failure leaves the provider untouched.
		Log.d("refreshCameras", "refresh CamerasInfo");
		String url = DlinkApp.getInstance().getLogInfo().getRedirectAddr() + "/m/index.php?signin";
		Log.d("refreshCameras", "url = " + url + "	"
				+ DlinkApp.getInstance().getLogInfo().getUserid());

		DefaultHttpClient client = HttpClientHelper.createHttpsClient();

		HttpPost method = new HttpPost(url);
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("email", DlinkApp.getInstance().getLogInfo().getUserid()));
		nameValuePair.add(new BasicNameValuePair("password", DlinkApp.getInstance().getLogInfo().getPassword()));

		// 设置参数
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 3000);

		String result = null;
		try
		{
			// The User-Agent carries the app version, read through the context set with
			// setContext.
			method.setHeader("User-Agent",
					"mydlink/" + DlinkApp.getInstance().getAppVersionName(context)
							+ " Android");

			method.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
			// A null result means no usable response, so the existing camera list is kept.
			result = HttpRequestUtil.executeRequest(client, method, 6000);

			if (result == null)
			{
				return;
			}
			Log.d("refreshCameras", result);
			// Locking the provider keeps build and getBindableList together, and the stop check
			// inside the lock stops the list from being rebuilt after a stop request.
			synchronized (CameraProvider.Instance())
			{
				if (stop_startThread)
					return;
				CameraProvider.Instance().build(result);
				CameraProvider.Instance().getBindableList();
			}
		} catch (MyConnTimeoutException e)
		{
			e.printStackTrace();
		} catch (NetAccessException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			// Shut down in finally so the connection is released on every outcome.
			client.getConnectionManager().shutdown();
		}
	}

}
