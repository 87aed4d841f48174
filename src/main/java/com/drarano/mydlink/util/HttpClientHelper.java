package com.drarano.mydlink.util;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.Response401Exception;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/** Apache HttpClient factory; the default scheme registry serves both http and https. */
public class HttpClientHelper {

	public static DefaultHttpClient createHttpClient() {
		return new DefaultHttpClient();
	}

	public static DefaultHttpClient createHttpsClient() {
		return new DefaultHttpClient();
	}

	/** A client for the scheme the url (or the bare scheme name) starts with. */
	public static DefaultHttpClient getClient(String url) {
		return url != null && url.startsWith("https") ? createHttpsClient() : createHttpClient();
	}

	/** A client that answers the device's auth challenge as admin with the device password. */
	public static DefaultHttpClient getHttpClient(Device device) {
		return withDeviceCredentials(createHttpClient(), device);
	}

	public static DefaultHttpClient getHttpsClient(Device device) {
		return withDeviceCredentials(createHttpsClient(), device);
	}

	private static DefaultHttpClient withDeviceCredentials(DefaultHttpClient client, Device device) {
		client.getCredentialsProvider().setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials("admin", device.getDevicePassword()));
		return client;
	}

	/** Body stream of a 200 answer; 401 and other codes are thrown. */
	public static InputStream getStream(AbstractHttpClient client, final HttpUriRequest request)
			throws NetAccessException, ResponseNot200Exception, Response401Exception {
		try {
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (code == 401) {
				throw new Response401Exception();
			}
			if (code != 200 || response.getEntity() == null) {
				throw new ResponseNot200Exception();
			}
			// A live stream never ends: closing it aborts the request instead of reading it to the end.
			return new FilterInputStream(response.getEntity().getContent()) {
				@Override
				public void close() throws IOException {
					if (request instanceof AbortableHttpRequest) {
						((AbortableHttpRequest) request).abort();
					}
					try {
						super.close();
					} catch (IOException aborted) {
						// the connection is gone already
					}
				}
			};
		} catch (IOException | IllegalStateException e) {
			throw new NetAccessException(e.getMessage());
		}
	}

	/** As getStream, but null when the camera does not accept the request (no digest support). */
	public static InputStream getDigestStream(AbstractHttpClient client, HttpUriRequest request)
			throws NetAccessException, ResponseNot200Exception, Response401Exception {
		try {
			return getStream(client, request);
		} catch (ResponseNot200Exception | Response401Exception e) {
			return null;
		}
	}

	public static String getString(AbstractHttpClient client, HttpUriRequest request)
			throws NetAccessException, ResponseNot200Exception, SocketException, ResponseIsEmptyException {
		return getString(client, request, "UTF-8");
	}

	public static String getString(AbstractHttpClient client, HttpUriRequest request, String charset)
			throws NetAccessException, ResponseNot200Exception, SocketException, ResponseIsEmptyException {
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new ResponseNot200Exception();
			}
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new ResponseIsEmptyException();
			}
			return EntityUtils.toString(entity, charset);
		} catch (SocketTimeoutException | ConnectTimeoutException e) {
			throw new SocketException();
		} catch (IOException | IllegalStateException e) {
			throw new NetAccessException(e.getMessage());
		}
	}
}
