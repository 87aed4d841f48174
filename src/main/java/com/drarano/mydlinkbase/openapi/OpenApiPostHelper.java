/*
 * Sends form-encoded POST requests through a fresh client from
 * OpenApiHttpHelper.getNewHttpsClient, using one timeout for both connect and read (30 s by
 * default, 3 s for doFastPost). The JSON reply is parsed only to check fields and write logs, and
 * the client is shut down after each call. dopost_return is never changed from "", so every
 * overload returns an empty string whatever the server answers.
 */
package com.drarano.mydlinkbase.openapi;

import com.drarano.mydlinkbase.util.Loger;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OpenApiPostHelper {

	/**
	 * 使用缺省的30s超时的Post
	 * 
	 * @param uri
	 * @param nameValuePair
	 * @return
	 */
	public static String doPost(String uri, List<NameValuePair> nameValuePair) {
		return doPost(uri, nameValuePair, 30000);
	}

	/**
	 * Http post操作
	 * 
	 * <p>
	 * <b>网络环境不允许主线程中调用</b>
	 * </p>
	 * 
	 * @param uri
	 *            post的uri
	 * @param nameValuePair
	 *            请求参数
	 * @return 空字符串
	 */
	public static String doPost(String uri, List<NameValuePair> nameValuePair, int timeOut) {
		String dopost_return = "";
		// A malformed uri makes HttpPost throw IllegalArgumentException before the try, so it
		// reaches the caller.
		HttpPost method = new HttpPost(uri);

		// Each call builds its own client, so shutting it down in finally affects no other
		// request.
		HttpClient client = OpenApiHttpHelper.getNewHttpsClient();

		method.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// 连接超时
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeOut);
		// 数据超时
		HttpConnectionParams.setSoTimeout(client.getParams(), timeOut);
		try {
			// An unsupported encoding would raise UnsupportedEncodingException, an IOException,
			// which the catch below handles.
			method.setEntity(new UrlEncodedFormEntity(nameValuePair,
					"UTF-8"));

			HttpResponse response = client.execute(method);

			int nCode = response.getStatusLine().getStatusCode();
			// The body is read as UTF-8 before the status is checked, so both branches parse the
			// same text.
			String resultString = EntityUtils
					.toString(response.getEntity(), "UTF-8");

			JSONTokener jsonParser = new JSONTokener(resultString);
			// A 200 must carry data.access_token and a 400 must carry error.User, code and
			// message; any missing key throws JSONException, which is caught and printed.
			if (nCode == 200) {
				JSONObject object = (JSONObject) jsonParser.nextValue();

				JSONObject data = object.getJSONObject("data");
				data.getString("access_token");
				Loger.d("devuser: access_token received");
			} else if (nCode == 400) {
				JSONObject object = (JSONObject) jsonParser.nextValue();
				JSONObject error = object.getJSONObject("error");
				String user = error.getString("User");
				error.getString("code");
				error.getString("message");
				Loger.d("devuser:" + user);
			}
			// Reached only when reading and parsing succeed, and it logs the still-empty return
			// value.
			Loger.d("OpenApiPostHelper", "The uri is " + uri + " The dopost function return is " + dopost_return);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				// 当不再需要使用client时，关闭连接管理器以释放资源
				client.getConnectionManager().shutdown();
			}
		}
		return dopost_return;
	}

	/**
	 * 使用3s超时的post
	 * 
	 * @param uri
	 * @param nameValuePair
	 * @return
	 */
	public static String doFastPost(String uri, List<NameValuePair> nameValuePair) {
		// Passes 3000 ms, which becomes both the connect timeout and the read timeout.
		return doPost(uri, nameValuePair, 3000);
	}
}
