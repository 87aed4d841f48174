/*
 * Downloads images for Universal Image Loader, switching to Apache HttpClient when the request
 * carries credentials. The loader's extra object is read as a header map, and an Authorization
 * entry becomes username/password credentials; without one, the base downloader's default path is
 * used. With credentials, createConnectionByHC builds a client with the base class's timeouts, the
 * GET runs, and shouldBeProcessedByHC decides whether the body is returned or an IOException
 * raised.
 */
package com.drarano.mydlinkbase.util;

import android.content.Context;
import android.net.Uri;

import com.drarano.mydlink.util.HttpClientHelper;
import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class CustomImageDownloader extends BaseImageDownloader {
	public CustomImageDownloader(Context context) {
		super(context);
	}

	public CustomImageDownloader(Context context, int connectTimeout, int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		UsernamePasswordCredentials paramet = null;
		// extra must be a Map<String, String> or null, otherwise the cast throws
		// ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String, String> headers = (Map<String, String>) extra;
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				if ("Authorization".equals(entry.getKey())) {
					// The value is one "user:password" string, which UsernamePasswordCredentials
					// splits at the first colon.
					paramet = new UsernamePasswordCredentials(entry.getValue());
				}
			}
		}

		if (paramet == null) {
			return super.getStreamFromNetwork(imageUri, extra);
		} else {
			DefaultHttpClient defaultHttpClient = createConnectionByHC(imageUri, paramet);
			HttpResponse response = defaultHttpClient.execute(new HttpGet(imageUri));
			InputStream is;
			try {
				is = response.getEntity().getContent();
			} catch (IOException e) {
				// The client is shut down before rethrowing so its connection is released.
				defaultHttpClient.getConnectionManager().shutdown();
				throw e;
			}
			if (shouldBeProcessedByHC(response)) {
				// The body is buffered in 32 * 1024 = 32768 bytes and carries the entity length so
				// the loader can report progress.
				return new ContentLengthInputStream(new BufferedInputStream(is, 32 * 1024), (int) response.getEntity().getContentLength());
			}
			IoUtils.closeSilently(is);
			throw new IOException("Image request failed with response code " + response.getStatusLine().getStatusCode());
		}
	}

	protected boolean shouldBeProcessedByHC(HttpResponse response) throws IOException {
		return response != null && response.getStatusLine().getStatusCode() == 200;
	}

	protected DefaultHttpClient createConnectionByHC(String url, UsernamePasswordCredentials parameter) throws IOException {
		// Listed punctuation and percent signs stay as they are, so existing escapes survive while
		// characters such as spaces get encoded.
		String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
		DefaultHttpClient defaultHttpClient = HttpClientHelper.getClient(encodedUrl);
		if (parameter != null) {
			CredentialsProvider cp = defaultHttpClient.getCredentialsProvider();
			cp.setCredentials(AuthScope.ANY, parameter);
		}
		HttpConnectionParams.setConnectionTimeout(defaultHttpClient.getParams(), connectTimeout);
		HttpConnectionParams.setSoTimeout(defaultHttpClient.getParams(), readTimeout);
		return defaultHttpClient;
	}

}
