/*
 * Sends a hand-built HTTP/1.1 request head over a SocketChannel and reads the answer only when
 * first asked for. A caller sets the URL, method, timeouts, headers and auth, then calls
 * connect(). It may write a body through getOutputStream(), then reads the answer through
 * getResponseCode, getInputStream or getResponseString. Digest challenges are shared by every
 * instance in a static map keyed by host:port: an answer with a Digest WWW-Authenticate header
 * stores its challenge, and a later connect with digest credentials for that host answers it.
 */
package com.drarano.mydlink.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP/1.1 over a plain socket channel, for requests whose body is streamed after the headers
 * (push-to-talk) and for camera CGIs with basic or digest auth. connect() sends the request head;
 * the answer is read when first asked for.
 */
public class HttpEngine {

	/** Digest challenges seen per host, reused by later requests to the same host. */
	private static final Map<String, String> sChallenges = new LinkedHashMap<String, String>();

	/**
	 * Kept across connects; a digest Authorization written by connect() replaces a Basic one set
	 * earlier and stays for later requests.
	 */
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	/**
	 * Names are lowercased by getResponseCode; a repeated name keeps its last value.
	 */
	private final Map<String, String> mResponseHeaders = new LinkedHashMap<String, String>();
	private String mMethod = "GET";
	private URL mUrl;
	private int mConnectTimeout = 10000;
	private int mReadTimeout = 10000;
	/**
	 * When false, connect() switches the channel to non-blocking only after the request head is
	 * written, so the head is sent in blocking mode.
	 */
	private boolean mBlocking = true;
	private SocketChannel mChannel;
	private InputStream mIn;
	/**
	 * -1 until the answer head is parsed; connect() sets it back.
	 */
	private int mResponseCode = -1;
	private String mUser, mPassword;

	public static void clearCache() {
		synchronized (sChallenges) {
			sChallenges.clear();
		}
	}

	public void setURL(String url) {
		try {
			mUrl = new URL(url);
		} catch (java.net.MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setRequestMethod(String method) { mMethod = method; }
	public void setConnectTimeout(int ms) { mConnectTimeout = ms; }
	public void setReadTimeout(int ms) { mReadTimeout = ms; }
	public void setBlockingMode(boolean blocking) { mBlocking = blocking; }
	/**
	 * A repeated name replaces the value but keeps its first position in the header order.
	 */
	public void setRequestProperty(String name, String value) { mHeaders.put(name, value); }
	public void setContentLength(long len) { mHeaders.put("Content-Length", Long.toString(len)); }

	public void setBasicAuth(String user, String password) {
		mHeaders.put("Authorization", "Basic " + java.util.Base64.getEncoder()
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
	}

	/** Answers the last digest challenge of this host on the next connect. */
	public void setHttpDigestAuth(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	public void connect(String url) throws IOException {
		setURL(url);
		connect();
	}

	public void connect() throws IOException {
		// Drops any earlier channel first, so one engine can run several requests in turn.
		close();
		// The default port 80 must match the key built in getResponseCode, or stored challenges
		// are never found.
		int port = mUrl.getPort() < 0 ? 80 : mUrl.getPort();
		mChannel = SocketChannel.open();
		mChannel.socket().connect(new InetSocketAddress(mUrl.getHost(), port), mConnectTimeout);
		// Integer.MAX_VALUE becomes 0, which means no read timeout.
		mChannel.socket().setSoTimeout(mReadTimeout == Integer.MAX_VALUE ? 0 : mReadTimeout);
		String path = mUrl.getFile().isEmpty() ? "/" : mUrl.getFile();
		String challenge;
		synchronized (sChallenges) {
			challenge = sChallenges.get(mUrl.getHost() + ":" + port);
		}
		// The first request to a host has no stored challenge, so it goes without a digest
		// Authorization.
		if (mUser != null && challenge != null) {
			mHeaders.put("Authorization", digest(challenge, path));
		}
		StringBuilder sb = new StringBuilder(mMethod).append(' ').append(path).append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(mUrl.getHost()).append(':').append(port).append("\r\n");
		for (Map.Entry<String, String> e : mHeaders.entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		mChannel.write(ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.ISO_8859_1)));
		mResponseCode = -1;
		mResponseHeaders.clear();
		mIn = null;
		if (!mBlocking) {
			mChannel.configureBlocking(false);
		}
	}

	private String digest(String challenge, String uri) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		// Collects key=value pairs, quoted or not, each value stopping at a quote or comma:
		// realm="cam", nonce="n1", qop="auth,auth-int" gives realm cam, nonce n1 and qop auth.
		Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(challenge);
		while (m.find()) {
			p.put(m.group(1), m.group(2));
		}
		String realm = p.get("realm"), nonce = p.get("nonce"), qop = p.get("qop");
		String cnonce = Long.toHexString(System.nanoTime());
		// HA1 hashes user:realm:password and HA2 hashes method:uri; the response hash joins them
		// with the nonce.
		String ha1 = md5(mUser + ":" + realm + ":" + mPassword), ha2 = md5(mMethod + ":" + uri);
		// With any qop present, the answer claims qop=auth with the nonce count fixed at 00000001.
		String response = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2);
		return "Digest username=\"" + mUser + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", response=\"" + response + "\"" + (qop == null ? "" : ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"")
				+ (p.containsKey("opaque") ? ", opaque=\"" + p.get("opaque") + "\"" : "");
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the status line and headers once; remembers a digest challenge for this host. */
	public int getResponseCode() throws IOException {
		if (mResponseCode < 0) {
			mIn = Channels.newInputStream(mChannel);
			String status = readLine();
			// "HTTP/1.1 401 Unauthorized" splits to "401" at index 1.
			mResponseCode = Integer.parseInt(status.split(" ")[1]);
			// Stops at the blank line that ends the head; readLine also returns empty at end of
			// stream, so the loop ends there too.
			for (String line; !(line = readLine()).isEmpty(); ) {
				int i = line.indexOf(':');
				if (i > 0) {
					mResponseHeaders.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
				}
			}
			String auth = mResponseHeaders.get("www-authenticate");
			if (auth != null && auth.startsWith("Digest")) {
				synchronized (sChallenges) {
					sChallenges.put(mUrl.getHost() + ":" + (mUrl.getPort() < 0 ? 80 : mUrl.getPort()), auth);
				}
			}
		}
		return mResponseCode;
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = mIn.read()) >= 0 && c != '\n'; ) {
			if (c != '\r') out.write(c);
		}
		return out.toString("ISO-8859-1");
	}

	public InputStream getInputStream() throws IOException {
		getResponseCode();
		return mIn;
	}

	public String getResponseString() throws IOException {
		InputStream in = getInputStream();
		String len = mResponseHeaders.get("content-length");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Without Content-Length it reads to end of stream; with 10000 it reads 4096, 4096 and
		// then 1808 bytes.
		long left = len == null ? Long.MAX_VALUE : Long.parseLong(len);
		for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	/**
	 * The body goes out after the head, so Content-Length must be set before connect().
	 */
	public OutputStream getOutputStream() {
		return Channels.newOutputStream(mChannel);
	}

	public SocketChannel getChannel() {
		return mChannel;
	}

	/**
	 * Nulls the channel so that repeated calls do nothing; close failures are only printed.
	 */
	public void close() {
		try {
			if (mChannel != null) mChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mChannel = null;
	}
}
