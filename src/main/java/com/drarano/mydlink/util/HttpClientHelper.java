package com.drarano.mydlink.util;

import org.apache.http.impl.client.DefaultHttpClient;

/** Apache HttpClient factory; the default scheme registry serves both http and https. */
public class HttpClientHelper {

	public static DefaultHttpClient createHttpClient() {
		return new DefaultHttpClient();
	}

	public static DefaultHttpClient createHttpsClient() {
		return new DefaultHttpClient();
	}
}
