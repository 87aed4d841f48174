/*
 * Posts URL-encoded UTF-8 form fields and returns the response body as a string, catching the
 * listed errors instead of throwing them. doPost defaults to a 30000 ms connect and read timeout
 * and doFastPost uses 3000 ms; both run the same three-argument method.
 */
package com.drarano.mydlinkbase.util;

import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.util.HttpClientHelper;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class RouterPostHelper {
	public static String doPost(String uri, List<NameValuePair> nameValuePair) {
		return doPost(uri, nameValuePair, 30000);
	}
	
	public static String doPost(String uri, List<NameValuePair> nameValuePair, int timeOut) {
		// Stays "" for every handled failure except SocketException, which yields "timeout"; that
		// string is the only way a caller can tell the two apart.
		String result = "";
		HttpPost method = new HttpPost(uri);
		DefaultHttpClient client = HttpClientHelper.getClient(uri);
		method.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// Timeouts are set on the client's parameters in milliseconds, so they cover both
		// establishing the connection and waiting for data.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeOut);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeOut);
		try {
			method.setEntity(new UrlEncodedFormEntity(nameValuePair,
					"UTF-8"));
			result = HttpClientHelper.getString(client,
					method);
		}catch (NetAccessException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		} catch (ResponseNot200Exception e) {
			e.printStackTrace();
		}catch (SocketException e) {
			result = "timeout";
			e.printStackTrace();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			// The connection manager is shut down after each call, whether the post succeeded or
			// not.
			if (null != client) {
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}
	
	public static String doFastPost(String uri, List<NameValuePair> nameValuePair){
		return doPost(uri, nameValuePair, 3000);
	}
}
