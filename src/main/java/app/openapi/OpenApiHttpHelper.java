/*
 * Builds HTTP and HTTPS connections for an open API, reads responses, and turns a redirect
 * request's status code and body into either a redirect URI or a typed exception. openConnection2
 * picks the plain or HTTPS builder; the HTTPS builder loads four certificate files through the
 * static AssetManager and installs a PinnedSSLSocketFactory built from them. setAssets must
 * therefore run before any HTTPS connection is opened, or every certificate stays null.
 * getRedirectUri connects the prepared connection and only returns on a 302 with a Location
 * header. readResponseString, readResponseBytes and openResponseStream form a chain that reads a
 * body after the caller already has the response code.
 */
package app.openapi;

import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.exception.ErrorMessageException;
import app.exception.ResponseIsEmptyException;
import app.exception.ServerException;
import app.exception.ServerMaintenanceException;
import app.exception.ServiceShutdownException;
import app.exception.TimeoutException;
import com.drarano.mydlinkbase.exception.TimestampErrorException;
import app.exception.UnknownErrorException;
import com.drarano.mydlinkbase.exception.UserInvalidException;
import app.log.AppLog;
import app.net.PinnedSSLSocketFactory;

public abstract class OpenApiHttpHelper {

    /**
     * Static and shared by every caller; setEnabled writes it.
     */
    private static boolean enabled = true;
    /**
     * Shared source for the certificate files; stays null until setAssets is called, and while
     * null every certificate-loading block in openHttpsConnection is skipped.
     */
    private static AssetManager assets = null;

    /**
     * May return null when the chosen builder fails before creating the connection, so callers
     * must check the result before using it.
     */
    public static HttpURLConnection openConnection2(String urlString){

        // This sets a JVM-wide system property, so it affects every HttpURLConnection opened
        // afterwards in the process, not just this one.
        System.setProperty("http.keepAlive", "false");
        // The test is a plain substring match anywhere in the URL, not a scheme check, so any URL
        // whose text contains "https" goes to the HTTPS builder.
        if(urlString.contains("https"))
            return openHttpsConnection(urlString);
        else
            return openPlainConnection(urlString);
    }

    /**
     * Returns null if the URL cannot be parsed or opened; if a later setter throws, the partly
     * configured connection is still returned because it was already assigned.
     */
    private static HttpURLConnection openPlainConnection(String urlString){

        HttpURLConnection connection = null;

        try {

            URL url = new URL(urlString);

            connection = (HttpURLConnection) url.openConnection();

            // Both timeouts are in milliseconds, so 30000 gives 30 seconds each for connecting and
            // for waiting on data.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);

            connection.setRequestProperty("accept", "*/*");

            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        } catch(Exception e){
            e.printStackTrace();
            AppLog.logStageB("OpenApiHttpHelper", "getHttpClient", e.getMessage());
        }

        return connection;
    }

    /**
     * Unlike the plain builder, connection is only assigned after the socket factory is installed,
     * so any failure while loading certificates or building the factory yields null.
     */
    public static HttpURLConnection openHttpsConnection(String urlString){

        HttpsURLConnection connection = null;

        try {

            URL url = new URL(urlString);

            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();

            // Each certificate stays null when its asset cannot be opened or parsed, because the
            // inner catch only prints the stack trace, and the null is still passed on to the
            // factory.
            Certificate ca = null;
            Certificate ca1 = null;
            Certificate ca2 = null;
            Certificate ca3 = null;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Skipped entirely when setAssets has not been called, leaving the certificate null.
            if (cf!=null && assets!=null) {

                InputStream caInput = null;

                try {
                    caInput = new BufferedInputStream(assets.open("r1.crt"));
                    ca = cf.generateCertificate(caInput);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    caInput.close();
                }
            }

            CertificateFactory cf1 = CertificateFactory.getInstance("X.509");
            if (cf1!=null && assets!=null) {

                InputStream caInput1 = null;

                try {
                    caInput1 = new BufferedInputStream(assets.open("r3.cer"));
                    ca1 = cf1.generateCertificate(caInput1);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    caInput1.close();
                }
            }

            CertificateFactory cf3 = CertificateFactory.getInstance("X.509");
            if (cf3!=null && assets!=null) {

                InputStream caInput3 = null;

                try {
                    caInput3 = new BufferedInputStream(assets.open("r6.crt"));
                    ca3 = cf3.generateCertificate(caInput3);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    caInput3.close();
                }
            }

            CertificateFactory cf2 = CertificateFactory.getInstance("X.509");
            if (cf2!=null && assets!=null) {

                InputStream caInput2 = null;

                try {
                    caInput2 = new BufferedInputStream(assets.open("rootr46.crt"));
                    ca2 = cf2.generateCertificate(caInput2);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    caInput2.close();
                }
            }

            // The certificates are passed in the order r1, r3, r6, rootr46 (ca, ca1, ca3, ca2),
            // not in variable-name order, followed by a true flag.
            httpsConnection.setSSLSocketFactory(new PinnedSSLSocketFactory().
                                            createMultiCertFactory(ca,ca1,ca3,ca2,true));

            // from here on the connection is returned even if setting it up fails
            connection = httpsConnection;

            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);

            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Adds the OS type and the Android release string as custom headers on every HTTPS
            // request.
            connection.setRequestProperty("x-md-os-type", "android");
            connection.setRequestProperty("x-md-os-ver", Build.VERSION.RELEASE);

        } catch(Exception e){

            e.printStackTrace();

            AppLog.logStageB("OpenApiHttpHelper", "getHttpsClient", e.getMessage());
        }

        return connection;
    }

    /**
     * The caller must pass a connection that is not yet connected, or one on which connect is
     * harmless, since connect and getResponseCode are called here; only a 302 with a non-empty
     * Location header returns normally, and every other path ends in an exception.
     */
    public static String getRedirectUri(HttpURLConnection connection) throws TimeoutException, ServerException,
            ResponseIsEmptyException, UnknownErrorException, UserInvalidException, ServerMaintenanceException,
            ServiceShutdownException, IllegalAccessException, TimestampErrorException, ErrorMessageException {

        String redirectUri = "";

        int responseCode = 0;

        InputStream is = null;

        try {

            connection.connect();

            responseCode = connection.getResponseCode();

            // A 400 body is searched by substring for the error code, so the JSON must contain
            // exactly "code":N with no space after the colon for a match; otherwise it ends in
            // UnknownErrorException.
            if (responseCode == 400) {
                String responseText = "";

                // getInputStream throws for error statuses on HttpURLConnection, so the error
                // stream is tried next; if both fail the method gives up with
                // UnknownErrorException.
                try {

                    is = new BufferedInputStream(connection.getInputStream());
                }
                catch(Exception e){

                    try {
                        is = new BufferedInputStream(connection.getErrorStream());
                    }
                    catch(Exception e2){
                        throw new UnknownErrorException();
                    }
                }

                byte[] buffer = new byte[8192];
                int numBytesRead;
                // Each chunk is decoded on its own with the platform default charset and appended
                // to the text.
                while ((numBytesRead = is.read(buffer)) > 0) {
                    responseText = responseText + new String(buffer, 0, numBytesRead);
                }
                if (!TextUtils.isEmpty(responseText)) {
                    AppLog.logStageC("OpenApiHttpHelper", "getRedirectUri", "(" + responseCode + ") error message:" + responseText);
                }
                // 133 is tested before 13 because "\"code\":13" is a prefix of "\"code\":133"; in
                // the other order a 133 body would be reported as UserInvalidException.
                if (!TextUtils.isEmpty(responseText) && responseText.contains("\"code\":133"))
                    throw new ServerMaintenanceException();

                if (!TextUtils.isEmpty(responseText) && responseText.contains("\"code\":31"))
                    throw new ServiceShutdownException();

                if (!TextUtils.isEmpty(responseText) && responseText.contains("\"code\":13"))
                    throw new UserInvalidException();

                // Example: a body {"error":{"code":10,"timestamp":"T"}} matches both substrings,
                // is parsed, and throws TimestampErrorException carrying "T"; a missing error
                // object or timestamp field raises JSONException and becomes
                // UnknownErrorException.
                if (!TextUtils.isEmpty(responseText) && responseText.contains("\"code\":10") && responseText.contains("\"timestamp\":")) {

                    try {
                        Object objJson = new JSONTokener(responseText).nextValue();
                        JSONObject jsonObject = (JSONObject) objJson;
                        JSONObject errorObject = jsonObject.getJSONObject("error");
                        String timestamp = errorObject.getString("timestamp");
                        // This TimestampErrorException, and the ErrorMessageException below, have no
                        // matching catch in this method, so they reach the caller unchanged.
                        throw new TimestampErrorException(timestamp);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        throw new UnknownErrorException();
                    }
                }
                // Because "\"code\":101" also contains "\"code\":10", a 101 body only reaches this
                // test when it lacks "\"timestamp\":".
                if (!TextUtils.isEmpty(responseText) && responseText.contains("\"code\":101"))
                    throw new IllegalAccessException();

                throw new UnknownErrorException();
            }

            // A 503 body is expected to be a JSON object with data.info as an array; the first
            // element's msg becomes an ErrorMessageException, and an empty message, empty body,
            // non-object JSON or missing field becomes UnknownErrorException.
            if (responseCode == 503) {

                is = new BufferedInputStream(connection.getInputStream());

                Object objJson = null;
                String responseText2 = "";
                byte[] buffer2 = new byte[8192];
                int numBytesRead2 = 0;

                while ((numBytesRead2 = is.read(buffer2)) > 0) {
                    responseText2 = responseText2 + new String(buffer2, 0, numBytesRead2);
                }

                if (!TextUtils.isEmpty(responseText2)) {
                    AppLog.logStageC("OpenApiHttpHelper", "getRedirectUri", "(" + responseCode + ") error message:" + responseText2);
                }

                if (TextUtils.isEmpty(responseText2))
                    throw new UnknownErrorException();

                try {
                    objJson = new JSONTokener(responseText2).nextValue();
                    if (!(objJson instanceof JSONObject))
                        throw new UnknownErrorException();
                    JSONObject jsonObject = (JSONObject) objJson;
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    JSONArray objJSonArray = dataObject.getJSONArray("info");
                    String errorMsg= "";
                    // Only the first entry of info is read; an empty array leaves errorMsg empty
                    // and leads to UnknownErrorException.
                    if (objJSonArray != null && objJSonArray.length() >= 1) {
                        JSONObject item = (JSONObject)objJSonArray.get(0);
                        errorMsg = (String)item.get("msg");
                    }

                    if (TextUtils.isEmpty(errorMsg))
                        throw new UnknownErrorException();
                    else
                        throw new ErrorMessageException(errorMsg);

                } catch (JSONException e) {
                    AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - JSONException", e.getMessage());
                    throw new UnknownErrorException();
                }
            }
            else if (responseCode == 302) {
                // A 302 with no Location header gives null or empty, which TextUtils.isEmpty
                // treats alike, so both raise ResponseIsEmptyException.
                redirectUri = connection.getHeaderField("Location");

                if (TextUtils.isEmpty(redirectUri))
                    throw new ResponseIsEmptyException();
                else
                    return redirectUri;
            }
            else{

                // Any other status, including 200, is treated as a failure: a non-empty body gives
                // UnknownErrorException and an empty one gives ResponseIsEmptyException.
                String responseText = "";

                try {

                    is = new BufferedInputStream(connection.getInputStream());
                }
                catch(Exception e){

                    try {
                        is = new BufferedInputStream(connection.getErrorStream());
                    }
                    catch(Exception e2){
                        throw new UnknownErrorException();
                    }
                }

                byte[] buffer = new byte[8192];
                int numBytesRead = 0;

                while ((numBytesRead = is.read(buffer)) > 0) {
                    responseText = responseText + new String(buffer, 0, numBytesRead);
                }
                if (!TextUtils.isEmpty(responseText)) {
                    AppLog.logStageC("OpenApiHttpHelper", "getRedirectUri", "(" + responseCode + ") error message:" + responseText);
                    throw new UnknownErrorException();
                }
                else
                    throw new ResponseIsEmptyException();
            }
        }
        catch(SocketTimeoutException ste){
            // These catches must come before the IOException catch because SocketTimeoutException
            // and ConnectTimeoutException are IOException subclasses; Java rejects a subclass
            // catch placed after its superclass.
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - SocketTimeoutException", ste.getMessage());
            throw new TimeoutException();
        }
        catch (ConnectTimeoutException cte) {
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - ConnectTimeoutException", cte.getMessage());
            throw new TimeoutException();
        }
        catch (IllegalStateException ise) {
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - IllegalStateException", ise.getMessage());
            // Each catch logs the message and then throws a fresh exception, so the caller gets
            // the type but not the original message or cause.
            throw new ServerException();
        }
        catch (ClientProtocolException cpe) {
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - ClientProtocolException", cpe.getMessage());
            throw new ServerException();
        }
        catch (IOException ioe) {
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - IOException", ioe.getMessage());
            throw new ServerException();
        }
        catch(ResponseIsEmptyException reie){
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - ResponseIsEmptyException", reie.getMessage());
            throw new ResponseIsEmptyException();
        }
        catch(UnknownErrorException uee){
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - ResponseIsEmptyException", uee.getMessage());
            throw new UnknownErrorException();
        }
        catch(UserInvalidException uie){
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - UserInvalidException", uie.getMessage());
            throw new UserInvalidException();
        }
        catch(ServerMaintenanceException sme){
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - ServerMaintenanceException", sme.getMessage());
            throw new ServerMaintenanceException();
        }
        catch(ServiceShutdownException sse){
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - ServiceShutdownException", sse.getMessage());
            throw new ServiceShutdownException();
        }
        catch(IllegalAccessException iae){
            AppLog.logStageB("OpenApiHttpHelper", "getRedirectUri - IllegalAccessException", iae.getMessage());
            throw new IllegalAccessException();
        }
    }

    /**
     * Any failure yields an empty string; for example, when readResponseBytes returns null, new
     * String(null) throws, the catch runs, and "" is returned.
     */
    protected static String readResponseString(HttpURLConnection connection, int responseCode){

        byte[] responseBytes;
        try {
            responseBytes = readResponseBytes(connection, responseCode);
            // Decodes with the platform default charset.
            return new String(responseBytes);
        }
        catch(Exception e){

            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns null when the stream cannot be opened or read, and an empty array when the body has
     * no bytes.
     */
    protected static byte[] readResponseBytes(HttpURLConnection connection, int responseCode){

        InputStream is;
        byte [] returnVal = null;

        try {
            is = openResponseStream(connection, responseCode);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];

            int numBytesRead = 0;

            // read returns -1 at end of stream, which ends the loop; the stream is only closed
            // when the loop finishes without an exception.
            while ((numBytesRead = is.read(buffer)) > 0) {
                baos.write(buffer, 0, numBytesRead);
            }
            returnVal = baos.toByteArray();

            is.close();
        }
        catch(Exception e){

            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * responseCode is supplied by the caller rather than read here, so it must come from this same
     * connection; returns null for a null connection or when opening the stream throws.
     */
    protected static InputStream openResponseStream(HttpURLConnection connection, int responseCode){

        InputStream returnVal = null;

        if(connection == null)
            return null;

        try {

            AppLog.logStageC("OpenApiHttpHelper", "doHttpPostRtnStream", "Method:" + connection.getRequestMethod() + " responseCode = " + responseCode);

            // Only exactly 200 uses the input stream directly; every other code, including other
            // 2xx codes, tries the error stream first.
            if(responseCode == 200) {

                returnVal = connection.getInputStream();
            }
            else{
                // getErrorStream returns null when there is no error body, so the input stream is
                // used as a fallback.
                InputStream errorStream = connection.getErrorStream();
                if(errorStream != null)
                    returnVal = errorStream;
                else
                    returnVal = connection.getInputStream();
            }
        }
        catch(Exception e){

            e.printStackTrace();
        }

        return returnVal;
    }

    /**
     * Must be called before openHttpsConnection for the certificates to load; the value is static
     * and shared by every later call.
     */
    public static void setAssets(AssetManager assets){

        OpenApiHttpHelper.assets = assets;
    }

    public static void setEnabled(boolean enabled) {

        OpenApiHttpHelper.enabled = enabled;
    }
}
