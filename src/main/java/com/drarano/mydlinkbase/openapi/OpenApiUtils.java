package com.drarano.mydlinkbase.openapi;

import android.net.Uri;

import com.drarano.mydlink.util.HttpClientHelper;

import org.apache.http.client.methods.HttpPost;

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
}
