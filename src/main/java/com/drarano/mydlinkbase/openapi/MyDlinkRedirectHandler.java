/*
 * Redirect handler that reports no redirect as requested, so the client returns 302 and other 3xx
 * responses to the caller as they are.
 */
package com.drarano.mydlinkbase.openapi;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

public class MyDlinkRedirectHandler extends DefaultRedirectHandler {

	@Override
	public boolean isRedirectRequested(HttpResponse response,
			HttpContext context) {
		return false;
	}
}
