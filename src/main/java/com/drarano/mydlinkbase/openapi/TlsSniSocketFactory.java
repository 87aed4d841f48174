package com.drarano.mydlinkbase.openapi;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.ssl.SSLContexts;

/** HTTPS sockets for the cloud API: the platform's trust store, host name checked, SNI sent. */
public class TlsSniSocketFactory extends SSLSocketFactory {

	public TlsSniSocketFactory() {
		super(SSLContexts.createDefault(), BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}
}
