package com.drarano.mydlinkbase.openapi;

import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** HTTPS sockets for the cloud API: the platform's trust store, host name checked. */
public class TlsSniSocketFactory extends SSLSocketFactory {

	public TlsSniSocketFactory() throws Exception {
		super((KeyStore) null);
	}
}
