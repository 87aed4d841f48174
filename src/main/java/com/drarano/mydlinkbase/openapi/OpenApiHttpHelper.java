/*
 * Builds Apache HttpClient instances and runs requests on them, turning each response into either
 * a string or a typed exception. getClient picks the HTTPS or plain builder by URL prefix; both
 * builders set 10 s connect and read timeouts, stale-connection checks and MyDlinkRedirectHandler,
 * so redirects are not followed. getRedirectUri depends on that handler to see the 302 itself and
 * read its Location header, while getString returns a 200 body. Both map timeouts to
 * SocketException, other I/O and protocol failures to NetAccessException, and error bodies
 * carrying known codes to more specific exceptions.
 */
package com.drarano.mydlinkbase.openapi;

import android.text.TextUtils;

import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.exception.ResponseInvalidException;
import com.drarano.mydlinkbase.exception.ServerInvalidException;
import com.drarano.mydlinkbase.exception.TimestampErrorException;
import com.drarano.mydlinkbase.exception.UserAccessTokenInvalidException;
import com.drarano.mydlinkbase.exception.UserInvalidException;
import com.drarano.mydlinkbase.util.Loger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 从Open服务上取数据的帮助类
 * 
 */
public class OpenApiHttpHelper {
	/**
	 * Log tag used when printing error bodies in getRedirectUri.
	 */
	private static final String TAG = "OpenApiHttpHelper";

	/**
	 * http获取client
	 * 
	 * @param url
	 * @return
	 */
	public static DefaultHttpClient getClient(String url) {
		DefaultHttpClient client = null;
		if (url.startsWith("https")) {
			client = getHttpsClient();
		} else {
			client = getHttpClient();
		}
		return client;
	}

	public static DefaultHttpClient getHttpClient() {
		DefaultHttpClient client = HttpClientHelper.getClient("http");

		// 连接超时
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		// 数据超时
		HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
		// Makes the client check a pooled connection before reusing it, so a connection the server
		// has closed is not used for the next request.
		HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
		// getRedirectUri depends on this, because a followed redirect would never show it a 302.
		client.setRedirectHandler(new MyDlinkRedirectHandler());// 防止自动跟踪302

		return client;
	}

	/**
	 * 获取使用TlsSniSocketFactory的HttpsClient
	 * 
	 * @return
	 */
	protected static DefaultHttpClient getHttpsClient() {
		// If getNewHttpsClient fails to build its custom client it falls back to a default one;
		// the timeouts and redirect handler below are applied in either case.
		DefaultHttpClient client = getNewHttpsClient();

		// 连接超时
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		// 数据超时
		HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
		HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
		client.setRedirectHandler(new MyDlinkRedirectHandler());// 防止自动跟踪302
		return client;
	}

	/**
	 * 获取重定向的uri，使用MyDlinkRedirectHandler.isRedirectRequested来设置是否自动拦截302
	 * 
	 * @param client
	 * @param httpRequest
	 * @return
	 * @throws NetAccessException
	 * @throws ResponseInvalidException
	 * @throws SocketException
	 * @throws UserInvalidException
	 * @throws ServerInvalidException
	 * @throws TimestampErrorException
	 * @throws ResponseIsEmptyException
	 */
	public static String getRedirectUri(AbstractHttpClient client,
			HttpUriRequest httpRequest) throws NetAccessException,
			ResponseInvalidException, SocketException,
			ResponseIsEmptyException, UserInvalidException,
			ServerInvalidException, TimestampErrorException {
		// Only the 302 branch can reach the return, since every other status throws; a returned
		// value is therefore always a non-empty Location.
		String resultString = "";
		try {
			// These 15 s values overwrite the client's own params, so they stay in force for later
			// requests on the same client.
			HttpConnectionParams
					.setConnectionTimeout(client.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 15000);
			HttpResponse httpResponse = client.execute(httpRequest);

			// Only exactly 302 is treated as a redirect; 301, 303 or 307 fall through to the final
			// else and raise ResponseInvalidException.
			if (httpResponse.getStatusLine().getStatusCode() == 302) {
				Header[] headers = httpResponse.getAllHeaders();
				for (Header header : headers) {
					String name = header.getName();
					String value = header.getValue();
					// Header names are compared exactly, so only "Location" with this casing is
					// read; the first match wins, and if none is found the empty check below
					// throws.
					if ("Location".equals(name)) {
						resultString = value;
						break;
					}
				}
				if (TextUtils.isEmpty(resultString)) {
					throw new ResponseIsEmptyException();
				}
			} else if (httpResponse.getStatusLine().getStatusCode() == 400) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					// 转换结果实体为String类型
					resultString = EntityUtils.toString(entity);
				} else {
					throw new ResponseIsEmptyException();
				}
				if (resultString != null) {
					Loger.i(TAG, "error message:" + resultString);
				}
				// The body is matched as raw text, not parsed; code 13 is tested before the
				// timestamp case, so a body matching both raises UserInvalidException.
				if (resultString != null && resultString.contains("\"code\":13")) {// 用户不是MyDlink的用户
					throw new UserInvalidException();
				} else if (resultString != null
						&& resultString.contains("\"code\":10")
						&& resultString.contains("\"timestamp\":")) {// 服务器的时间和手机的时间不一致
					// 使用JSON解析,如下方式解析
					try {
						// Expects a body like {"error":{"timestamp":...}}. TimestampErrorException
						// is not a JSONException, so it leaves this inner try and reaches the
						// caller with the server's timestamp.
						JSONTokener jsonParser = new JSONTokener(resultString);
						JSONObject object = (JSONObject) jsonParser
								.nextValue();
						JSONObject error = object.getJSONObject("error");
						String timestamp = error.getString("timestamp");
						throw new TimestampErrorException(timestamp);
					} catch (JSONException e) {
						e.printStackTrace();
						throw new ResponseInvalidException();
					}
				} else {
					throw new ResponseInvalidException();
				}
			} else if (httpResponse.getStatusLine().getStatusCode() == 503) {// 503服务器错误
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					// 转换结果实体为String类型
					resultString = EntityUtils.toString(entity);
				} else {
					throw new ResponseIsEmptyException();
				}
				String serverMsg = "";
				if (resultString != null) {
					Loger.i(TAG, "error message:" + resultString);
				}
				if (resultString != null) {// 解析JSON
					try {
						JSONTokener jsonParser = new JSONTokener(resultString);
						JSONObject object = (JSONObject) jsonParser
								.nextValue();
						// Expects {"data":{"info":[{"msg":...}]}} and uses only the first info
						// entry; with an empty array serverMsg stays "" and
						// ResponseInvalidException is thrown.
						JSONObject data = object.getJSONObject("data");
						JSONArray infos = data.getJSONArray("info");
						if (infos != null && infos.length() >= 1) {
							JSONObject info = (JSONObject) infos.get(0);
							serverMsg = (String) info.get("msg");
						}
						if (!TextUtils.isEmpty(serverMsg)) {
							throw new ServerInvalidException(serverMsg);
						} else {
							throw new ResponseInvalidException();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						throw new ResponseInvalidException();
					}
				} else {
					throw new ResponseInvalidException();
				}
			} else {
				// Any status other than 302, 400 or 503, including 200, counts as an invalid
				// response here.
				throw new ResponseInvalidException();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
			throw new ResponseIsEmptyException();
		}

		return resultString;
	}

	/**
	 * 获取string内容
	 * 
	 * @param client
	 * @param httpRequest
	 * @param charset
	 * @return
	 * @throws NetAccessException
	 * @throws ResponseNot200Exception
	 * @throws SocketException
	 * @throws ResponseIsEmptyException
	 * @throws UserAccessTokenInvalidException
	 */
	public static String getString(AbstractHttpClient client,
			HttpUriRequest httpRequest, String charset)
			throws NetAccessException, ResponseNot200Exception, SocketException,
			ResponseIsEmptyException, UserAccessTokenInvalidException {
		try {
			// Unlike getRedirectUri, this keeps whatever timeouts the client already has.
			HttpResponse httpResponse = client.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					// 按指定编码转换结果实体为String类型
					return EntityUtils.toString(entity, charset);
				} else {
					throw new ResponseIsEmptyException();
				}
			} else if (httpResponse.getStatusLine().getStatusCode() == 400) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String resultString = EntityUtils.toString(entity);
					if (resultString != null
							&& resultString.contains("\"code\":14")) {
						throw new UserAccessTokenInvalidException();
					}
				}
				// A 400 with no entity, or without code 14 in its body, ends here.
				throw new ResponseNot200Exception();
			} else {
				// Every other status ends here, including 3xx responses when the client does not
				// follow redirects.
				throw new ResponseNot200Exception();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
			throw new ResponseIsEmptyException();
		}
	}

	/**
	 * 获取新的Https Client
	 * 
	 * @return
	 */
	public static DefaultHttpClient getNewHttpsClient() {
		DefaultHttpClient client = null;
		try {
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			// The UTF-8 content charset is the client's default for request bodies; HTTP/1.1 is
			// set as the protocol version.
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// HTTPS connections on port 443 go through TlsSniSocketFactory, while plain HTTP uses
			// the standard socket factory on port 80.
			registry.register(new Scheme("https", new TlsSniSocketFactory(),
					443));

			// A thread-safe pooling connection manager lets one client be used by several threads
			// at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

}
