/*
 * Base for camera controllers on top of HttpConnector: it builds plain, HTTPS and
 * credential-bearing URLs from the account host and port, and adds Basic authorization. Requests
 * go either through the inherited performRequest, whose result is normalized into a HashMap or a
 * list of lines, or over a raw socket with a hand-written GET. setCallback and setModel are how
 * CameraCommands configures a controller before each request. The model decides whether
 * buildConfigRebootParam appends a query parameter.
 */
package app.camera;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

import app.net.Base64Codec;
import app.device.DeviceModel;
import app.net.Callback;
import app.net.HttpConnector;
import app.net.PinnedSSLSocketFactory;

public abstract class CameraHttpBase extends HttpConnector {

    /**
     * The port used by all three URL builders, set through setPort.
     */
    protected int port;
    private boolean secureFlag = false;
    int lastConfigParseMatchCount = 0;
    /**
     * Defaults to ALPHA, one of the two models for which buildConfigRebootParam returns a
     * parameter.
     */
    protected DeviceModel model = DeviceModel.ALPHA;

    // Adds Basic authorization to either an HttpGet or a raw socket request being written.
    private void addAuthorization(Object object) {
        if (object == null) {
            return;
        }
        try {
            String username = getUsername();
            String password = getPassword();
            if (HttpGet.class.isInstance(object)) {
                // Credentials are joined as "user:pass" and encoded as UTF-8 bytes before Base64.
                byte[] authBytes = (username + ":" + password).getBytes("UTF-8");
                ((HttpGet) object).addHeader(
                        "Authorization", "Basic " + Base64.encodeToString(authBytes, 2));
                return;
            }
            // The writer form emits a complete header line ending in CRLF, so the caller must
            // invoke it after the other headers and before the blank line that ends them.
            if (BufferedWriter.class.isInstance(object)) {
                ((BufferedWriter) object).write(
                        "Authorization: Basic " + new Base64Codec(null, (char) 0).encode(username + ":" + password) + "\r\n");
            }
        } catch (Exception e) {
            // Any failure is only printed, and the request then goes out without an Authorization
            // header.
            e.printStackTrace();
        }
    }

    /**
     * Only the two models checked produce output. A null or empty map gives "". A map with
     * ConfigReboot set to "yes" gives "&ConfigReboot=yes", and a non-empty map without that key
     * gives "&ConfigReboot=no".
     */
    protected String buildConfigRebootParam(Map map) {
        if (this.model == DeviceModel.ALPHA || this.model == DeviceModel.DCS940L) {
            if (map == null || map.size() <= 0) {
                return "";
            }
            Object obj = map.get("ConfigReboot");
            return obj != null ? "&ConfigReboot=" + obj.toString() : "&ConfigReboot=no";
        }
        return "";
    }

    protected String buildAuthenticatedUrl(String path) {
        getUsername();
        getPassword();
        String base = "http://" + getUsername() + ":" + getPassword() + "@" + getAccount() + ":" + this.port;
        return base + path;
    }

    protected String buildHttpUrl(String path) {
        return "http://" + getAccount() + ":" + this.port + path;
    }

    protected String buildHttpsUrl(String path) {
        return "https://" + getAccount() + ":" + this.port + path;
    }

    /**
     * Returns the larger of timeout and NetConfig.minTimeout, so a timeout below the minimum is
     * raised to it.
     */
    protected int clampTimeout(int timeout) {
        int limit = NetConfig.minTimeout;
        return limit > timeout ? limit : timeout;
    }

    protected List performHttpGetListWithTimeout(String path, int timeout) {
        // The limit is set before the request so it applies to this call.
        setSizeLimit(timeout);
        return performHttpActionForList(path);
    }

    // Sends a GET request over a plain or TLS socket and returns the response lines read so far.
    protected List performHttpActionBySocket(String path, int timeout) {
        String url = buildUrl(path);
        String account = getAccount();
        int port;
        boolean secure;
        // Any URL containing "https" anywhere takes the TLS branch. The port comes from
        // getReadTimeout() in that case and from getRetryCount() otherwise.
        if (url.toLowerCase().contains("https")) {
            port = getReadTimeout();
            secure = true;
        } else {
            port = getRetryCount();
            secure = false;
        }
        BufferedWriter writer = null;
        BufferedReader reader = null;
        Socket sock = null;
        List lines = null;
        try {
            if (secure) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                sock = new PinnedSSLSocketFactory().createMultiCertFactory(null, null, null, null, false).createSocket();
            } else {
                sock = new Socket();
            }
            // The same timeout bounds both the connect and each read.
            sock.setSoTimeout(timeout);
            sock.connect(new InetSocketAddress(account, port), timeout);
            // Request and response are both encoded as GBK.
            writer = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(), "GBK"));
            StringBuffer request = new StringBuffer(path);
            writer.write("GET " + request.toString() + " HTTP/1.1\r\n");
            writer.write("Host: " + account + ":" + port + "\r\n");
            writer.write("UserAgent: IE8.0\r\n");
            writer.write("Connection: Keep-Alive\r\n");
            addAuthorization(writer);
            // The empty line ends the headers; the authorization line is written just before it.
            writer.write("\r\n");
            writer.flush();
            reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), "GBK"));
            lines = new ArrayList();
            // The loop ends only when the stream ends. If a read times out instead, the catch logs
            // the exception and the lines gathered so far are returned.
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                lines.add(line);
            }
        } catch (Exception e) {
            logError("performHttpActionBySocket", e);
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (sock != null) {
                    sock.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Null if the failure happened before reading began, otherwise all the lines read.
        return lines;
    }

    /**
     * Returns null unless performRequest yields a HashMap; exceptions are logged and also give
     * null.
     */
    protected HashMap performHttpActionForMap(String str) {
        HashMap hashMap = null;
        try {
            Object result = performRequest(str, null, null, HttpConnector.getMethod);
            if (result != null && HashMap.class.isInstance(result)) {
                hashMap = (HashMap) result;
            }
        } catch (Exception e) {
            logError("performHttpActionForGetSDFullAction", e);
        }
        return hashMap;
    }

    public void setModel(DeviceModel model) {
        this.model = model;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Forwards the command id and callback to the inherited init.
     */
    public void setCallback(int command, Callback callback) {
        init(command, callback);
    }

    protected Map parseResponse(List lines) {
        return parseParams(lines);
    }

    protected String appendParams(String path, Map params) {
        return appendQuery(path, params);
    }

    protected boolean checkResponse(String command, List lines) {
        return paramsMatch(command, lines);
    }

    // Normalizes the response into a list of lines, splitting text bodies on CRLF.
    protected List performHttpActionForList(String str) {
        List list = null;
        try {
            Object result = performRequest(str, null, null, HttpConnector.getMethod);
            if (result != null && List.class.isInstance(result)) {
                list = (List) result;
            } else if (result != null && String.class.isInstance(result)) {
                list = new ArrayList();
                String string = (String) result;
                if (string.contains("\r\n")) {
                    String[] split = string.split("\r\n");
                    int i = 0;
                    while (i < split.length) {
                        list.add(split[i]);
                        i++;
                    }
                } else {
                    list.add(string);
                }
            } else if (result != null && byte[].class.isInstance(result)) {
                list = new ArrayList();
                // The bytes are decoded with the platform default charset.
                String string2 = new String((byte[]) result);
                if (string2.contains("\r\n")) {
                    String[] split2 = string2.split("\r\n");
                    int i2 = 0;
                    while (i2 < split2.length) {
                        list.add(split2[i2]);
                        i2++;
                    }
                } else {
                    list.add(string2);
                }
            }
        } catch (Exception e) {
            logError("performHttpAction", e);
        }
        return list;
    }
}
