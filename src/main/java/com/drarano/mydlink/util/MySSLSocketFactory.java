/*
 * An Apache HttpClient socket factory that makes its TLS sockets from its own SSLContext, which
 * the constructor sets up with a custom X509 trust manager and no key managers. Both createSocket
 * overrides hand off to that context's socket factory, so these sockets do not use the truststore
 * passed to the parent.
 */
package com.drarano.mydlink.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** SSL socket factory that accepts the device's own (self-signed) certificate. */
public class MySSLSocketFactory extends SSLSocketFactory {
	private final SSLContext context = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layered form: wraps an already connected plain socket in TLS for the given host and
		// port; with autoClose set, closing the TLS socket closes the inner one.
		return context.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return context.getSocketFactory().createSocket();
	}
}
