/*
 * Turns key and value pairs into an encoded URL query string; four builders use it, each with its
 * own fixed set of keys.
 */
package session;

import android.net.Uri;

/** Builds the arguments handed to the vendor's other apps when the app launches them. */
public class LinkBuilder {
    /**
     * Reads kv as alternating keys and values, and Uri.Builder percent-encodes both. A trailing
     * key with no value is dropped. A null value becomes an empty parameter, so the pair ("id",
     * null) gives "id=".
     */
    static String query(String... kv) {
        Uri.Builder b = new Uri.Builder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            b.appendQueryParameter(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return b.build().getEncodedQuery();
    }

    public static String buildBaseLink(String identifier, String countryCode, String language) {
        return query("id", identifier, "country", countryCode, "lang", language);
    }

    public static String buildTrackedLink(String userId, String userToken, String view, String target, String source) {
        return query("user_id", userId, "token", userToken, "view", view, "target", target, "source", source);
    }

    public static String buildDeviceArg(String accessToken, String refreshToken, String mydlinkNo) {
        return query("access_token", accessToken, "refresh_token", refreshToken, "mydlink_no", mydlinkNo);
    }

    public static String buildTrackingArg(String accountId, String email, String view, String target, String source) {
        return query("account_id", accountId, "email", email, "view", view, "target", target, "source", source);
    }
}
