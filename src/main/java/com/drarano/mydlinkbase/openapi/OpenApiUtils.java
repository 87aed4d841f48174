package com.drarano.mydlinkbase.openapi;

import android.content.Context;
import android.net.Uri;

import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.dcp.DCPDevice;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/** Open API calls made outside a signed-in session's helpers. */
public class OpenApiUtils {

	/** Asks the cloud to mail the account's activation link again; false when that failed. */
	public static boolean sendActivationEmail(String apiSite, String token) {
		try {
			String url = apiSite + "/me/user/activation_mail?access_token=" + Uri.encode(token);
			return HttpClientHelper.getClient(url).execute(new HttpPost(url)).getStatusLine().getStatusCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The open API address the portal at siteUrl names; null when it names none. */
	public static String getOpenApiUrl(String siteUrl) {
		try {
			String url = siteUrl + "/openapi_site";
			HttpResponse r = HttpClientHelper.getClient(url).execute(new HttpGet(url));
			String body = EntityUtils.toString(r.getEntity(), "UTF-8").trim();
			return r.getStatusLine().getStatusCode() == 200 && body.startsWith("http") ? body : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** An app access token of the open API (sign-up needs no user); null when refused. */
	public static String getAccessToken(Context context, String openApiUrl, String timestamp) {
		try {
			String location = OpenApiHttpHelper.getRedirectUri(OpenApiHttpHelper.getClient(openApiUrl),
					new HttpGet(openApiUrl + "/oauth/authorize?response_type=token&client_id=" + Uri.encode(context.getPackageName())
							+ "&timestamp=" + timestamp));
			return Uri.parse(location.replace('#', '?')).getQueryParameter("access_token");
		} catch (Exception e) {
			return null;
		}
	}

	/** Signs up a new account on the device's open API: 2 created, 3 name taken, 1 failed. */
	public static int createMydlinkAccount(String email, String password, String firstName, String lastName,
			String language, String token, DCPDevice device) {
		try {
			String url = device.getOpenApiUrl() + "/user/register?access_token=" + Uri.encode(token);
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("email", email));
			form.add(new BasicNameValuePair("password", password));
			form.add(new BasicNameValuePair("first_name", firstName));
			form.add(new BasicNameValuePair("last_name", lastName));
			form.add(new BasicNameValuePair("language", language));
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			int code = HttpClientHelper.getClient(url).execute(post).getStatusLine().getStatusCode();
			return code == 200 ? 2 : code == 409 ? 3 : 1;
		} catch (Exception e) {
			return 1;
		}
	}
}
