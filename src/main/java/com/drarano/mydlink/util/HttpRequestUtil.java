/*
 * Runs an HTTP request through a given Apache client and retries it until it succeeds or the
 * timeout in milliseconds has elapsed. Only socket and connect timeouts lead to a retry. A non-200
 * status or any other I/O error throws NetAccessException at once, and running out of time throws
 * MyConnTimeoutException. One method reads the whole body into a String, and the other returns the
 * body stream unread.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.exception.MyConnTimeoutException;
import com.drarano.mydlink.exception.NetAccessException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;

public class HttpRequestUtil {
	public static String executeRequest(AbstractHttpClient httpClient, HttpUriRequest httpRequest, int timeout) throws MyConnTimeoutException, NetAccessException {
		long spentTime = 0;
		int count = 1;
		long start = System.currentTimeMillis();
		HttpResponse httpResponse = null;
		// A timeout of zero or less skips the loop and throws the timeout exception at once.
		// Elapsed time is checked only between attempts, so the last attempt can run past the
		// limit.
		while (spentTime < (long) timeout) {
			try {
				System.out.println("do executeRequest time = " + (count++));
				httpResponse = httpClient.execute(httpRequest);
				// A 200 response with no entity falls through to the elapsed-time check, and the
				// request is sent again.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {
						DataInputStream dis = new DataInputStream(entity.getContent());
						byte[] buffer = new byte[2048];
						StringBuilder str = new StringBuilder();
						while(true) {
							int len = dis.read(buffer);
							if (len == -1) {
								break;
							}else {
								// Each chunk is decoded on its own with the platform default
								// charset and then appended.
								String result = new String(buffer, 0, len);
								str.append(result);
							}
						}
						return str.toString();
					}
				} else {
					// The status code becomes the exception message, for example "404".
					throw new NetAccessException(httpResponse.getStatusLine().getStatusCode()+"");
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (SocketTimeoutException e) {
				// The timeout exceptions are caught before their supertype IOException, so they
				// reach the retry path instead of the failure path.
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				throw new NetAccessException();
			} catch (IOException e) {
				e.printStackTrace();
				throw new NetAccessException();
			}

			spentTime = System.currentTimeMillis() - start;
		}
		throw new MyConnTimeoutException();
	}
	
	public static InputStream execute(AbstractHttpClient httpClient, HttpUriRequest httpRequest, int timeout) throws MyConnTimeoutException, NetAccessException {
		long spentTime = 0;
		int count = 1;
		long start = System.currentTimeMillis();
		HttpResponse httpResponse = null;
		while (spentTime < (long) timeout) {
			try {
				System.out.println("do execute time = " + (count++));
				httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {
						// The returned stream still belongs to the open response, and the caller
						// reads and closes it.
						return entity.getContent();
					}
				} else {
					throw new NetAccessException();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				throw new NetAccessException();
			} catch (IOException e) {
				e.printStackTrace();
				throw new NetAccessException();
			}

			spentTime = System.currentTimeMillis() - start;
		}
		throw new MyConnTimeoutException();
	}
}
