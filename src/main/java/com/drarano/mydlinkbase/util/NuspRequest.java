/*
 * Sends one text request over a blocking TCP socket and reads back the header block of its reply.
 * The caller sets the method, the version and the request headers, then calls connect, which opens
 * the socket and writes the request line, the headers and an optional body. The first call to any
 * response accessor reads the reply's header block from the same socket, parses the status code
 * and the headers, and caches them until reset or close. The underlying SocketChannel is exposed,
 * so a caller can keep using the connection after the reply has been read.
 */
package com.drarano.mydlinkbase.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NuspRequest {

	public static final String PLAY = "PLAY";
	public static final String DESCRIBE = "DESCRIBE";
	public static final String SETUP = "SETUP";
	public static final String GETPROFILES = "GETPROFILES";
	public static final String USERLOGIN = "USERLOGIN";
	public static final String QUERYIODEV = "QUERYIODEV";
	public static final String TEARDOWN = "TEARDOWN";
	public static final String PTZGETPRESET = "PTZGETPRESET";
	public static final String PTZCONTROL = "PTZCONTROL";
	public static final String QUERYPOSSETTING = "QUERYPOSSETTING";

	public static final int DEFAULT_CONNECT_TIMEOUT = 10 * 1000;
	/**
	 * Once the collected header text is longer than this, no further lines are read; the check
	 * runs before each append, so the last line added can push the text slightly past the limit.
	 */
	private static final int MAX_HEADER_LENGTH = 32 * 1024; // 32KB
	private static final String NUSP_VERSION = "NUSP/1.0";

	private String mMethod;
	private String mUrl;
	/**
	 * Written as the third token of the request line.
	 */
	private String mVersion = NUSP_VERSION; // Default value

	/**
	 * Linked map, so headers are written in the order they were first set; setting an existing key
	 * again replaces its value but keeps its position.
	 */
	private Map<String, String> mRequestHeader = new LinkedHashMap<String, String>();

	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private Socket mSocket;

	/**
	 * Both timeouts are in milliseconds; this one bounds the TCP connect only.
	 */
	private int mConnectTimeOut = DEFAULT_CONNECT_TIMEOUT;
	/**
	 * Applied as the socket read timeout before connecting, so every later header read obeys it; a
	 * value of 0 means reads wait without limit.
	 */
	private int mSoTimeOut = DEFAULT_CONNECT_TIMEOUT;

	/**
	 * Set once a reply has been parsed so that later accessors return the cached result; reset
	 * clears it so that the next accessor reads from the stream again.
	 */
	private boolean mIsReadHeaders = false;
	/**
	 * Stays -1 until a status line with at least two space-separated tokens has been parsed.
	 */
	private int mStatusCode = -1;
	private String mRawHeaders;
	/**
	 * Set only after the request has been written and flushed; it also keeps the header-reading
	 * loop running.
	 */
	private boolean mIsConnected;
	private Map<String, String> mResponseHeaders = new HashMap<String, String>();

	public NuspRequest() {
	}

	public void setRequestMethod(String method) {
		mMethod = method;
	}

	public String getRequestMethod() {
		return mMethod;
	}

	public int getSoTimeOut() {
		return mSoTimeOut;
	}

	public void setSoTimeOut(int timeout) {
		mSoTimeOut = timeout;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setRequestProperty(String key, String value) {
		mRequestHeader.put(key, value);
	}

	public String getRequestProperty(String key) {
		return mRequestHeader.get(key);
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	/**
	 * Example: method PLAY, url u, the default version and a single header CSeq=3 give "PLAY u
	 * NUSP/1.0\r\nCSeq: 3\r\n\r\n"; the trailing empty line ends the header block.
	 */
	private String genHeader() {
		StringBuilder sb = new StringBuilder();

		sb.append(mMethod);
		sb.append(" ").append(mUrl).append(" ");
		sb.append(mVersion).append("\r\n");

		Iterator<Map.Entry<String, String>> it = mRequestHeader.entrySet()
				.iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> kv = it.next();
			sb.append(kv.getKey());
			sb.append(": ");
			sb.append(kv.getValue()).append("\r\n");
		}

		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Needs connect to have run first, because it reads from mSocket; the reply is read line by
	 * line until an empty line, end of stream or the size limit.
	 */
	public String getResponseRawHeader() throws IOException {
		if (!mIsReadHeaders) {
			mInputStream = mSocket.getInputStream();

			DataInputStream dis = new DataInputStream(mInputStream);
			StringBuilder rspBuilder = new StringBuilder();
			Loger.d("read header");
			String msg = dis.readLine();

			// A first line without "NUSP" closes the connection and fails the call.
			if(msg == null || !msg.contains("NUSP")) {
				close();
				throw new IOException("Invalid NUSP response " + msg);
			}
			Loger.d( "FIRSTLINE: " + msg);
			// Any bytes before "NUSP" are dropped, so "xxNUSP/1.0 200 OK" is stored as "NUSP/1.0
			// 200 OK".
			msg = msg.substring(msg.indexOf("NUSP"));
			rspBuilder.append(msg + "\r\n");
			Loger.d( "FIRSTLINE: " + msg);
			while (mIsConnected) {
				msg = dis.readLine();

				if ("".equals(msg) || msg == null) {
					break;
				}

				if (rspBuilder.length() > MAX_HEADER_LENGTH) {
					break;
				}
				rspBuilder.append(msg + "\r\n");
			}

			mRawHeaders = rspBuilder.toString();

			String[] headers = mRawHeaders.split("\r\n");
			if (headers != null) {
				// The status code is the second token, so "NUSP/1.0 200 OK" gives 200; a
				// non-numeric token throws IOException.
				headers = headers[0].split(" ");
				if (headers.length >= 2) {
					try {
						mStatusCode = Integer.parseInt(headers[1]);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IOException("Get Status Code Error!");
					}
				}
			}

			// Parse response headers
			mResponseHeaders.clear();

			headers = mRawHeaders.split("\r\n");

			for (int i = 1; i < headers.length; i++) {
				String header = headers[i];

				if (header == null || header.length() <= 0) {
					continue;
				}

				// Lines without ": " are dropped. The value is everything after the first ": ", so
				// "Range: a: b" stores key "Range" with value "a: b"; a repeated key keeps its
				// last value, and keys are case-sensitive.
				String[] kv = header.split(": ");
				if (kv != null && kv.length >= 2) {
					String key = kv[0];
					String value = header.substring(
							header.indexOf(": ") + ": ".length(),
							header.length());
					mResponseHeaders.put(key, value);
				}
			}

			// Set only after a full parse, so a failure above leaves the next call to read again.
			mIsReadHeaders = true;
		}

		return mRawHeaders;
	}

	public Map<String, String> getResponseHeaders() throws IOException {
		getResponseRawHeader();
		return mResponseHeaders;
	}

	public String getResponseProperty(String key) throws IOException {
		getResponseHeaders();
		return mResponseHeaders.get(key);
	}

	public int getStatusCode() throws IOException {
		getResponseRawHeader();

		return mStatusCode;
	}

	/**
	 * The socket comes from SocketChannel.open in connect, so after connect this returns that
	 * channel.
	 */
	public SocketChannel getSocketChannel() {
		return (mSocket != null ? mSocket.getChannel() : null);
	}


	/**
	 * Does nothing once connected, and then url and data are ignored. Only the host part of url is
	 * used for the address, but the whole url goes into the request line. The port must be decimal
	 * text, otherwise Integer.parseInt throws an unchecked NumberFormatException.
	 */
	public void connect(String url, String port, byte[] data)
			throws IOException {
		if (mIsConnected) {
			Loger.d("connected");
		} else {
			mUrl = url;
			String authority = "";
			SocketChannel sc = SocketChannel.open();
			sc.configureBlocking(true);
			mSocket = sc.socket();

			URI uri;
			try {
				uri = new URI(mUrl);
			} catch (URISyntaxException e) {
				throw new IOException("Invalid URI: " + url);
			}

			authority = uri.getHost();
			int intPort = Integer.parseInt(port);

			Loger.d("Try to connect " + authority + ":" + intPort);

			InetSocketAddress isa = new InetSocketAddress(authority, intPort);
			mSocket.setSoTimeout(mSoTimeOut);

			mSocket.connect(isa, mConnectTimeOut);

			mOutputStream = mSocket.getOutputStream();
			Loger.d("call method " + mMethod);
			Loger.d(genHeader());

			// The header text is encoded with the platform default charset, and the body bytes
			// follow directly after the blank line.
			mOutputStream.write(genHeader().getBytes());
			if (data != null) {
				Loger.d("append data");
				mOutputStream.write(data);
			}

			mOutputStream.flush();
			mIsConnected = true;
			Loger.d("connect finished");
		}
	}

	public void connect(String url, String port) throws IOException {
		connect(url, port, null);
	}

	/**
	 * Clears only the reply state and the connected flag; the request headers, url and streams are
	 * kept.
	 */
	public void reset() {
		mIsReadHeaders = false;
		mStatusCode = -1;
		mIsConnected = false;
	}

	/**
	 * Closes the socket before its streams; any exception is printed rather than thrown, and the
	 * state is reset either way.
	 */
	public void close() {
		Loger.d(mMethod + " close");
		reset();
		try {
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}

			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
			}

			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return genHeader();
	}
}
