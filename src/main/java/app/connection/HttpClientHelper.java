/*
 * Wraps one HttpURLConnection at a time, held in the connection field, for simple requests. open()
 * must run first: it picks the HTTPS or plain builder from the URL prefix, applies timeouts and
 * stores the connection. setBasicAuth may then add a header, and getInputStream, getBytes or
 * getString send the request as GET or POST and read the response. Failures are logged or printed
 * rather than thrown, so callers see them only as null or empty results.
 */
package app.connection;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClientHelper {
    /**
     * Timeouts are in milliseconds; these defaults are replaced by the values passed to open().
     */
    int readTimeout = 5000;
    int connectTimeout = 60000;
    String logTag = "HttpClientHelperEx";
    /**
     * Shared by every method below: set by open() and read or replaced by the request methods.
     */
    HttpURLConnection connection = null;
    boolean useHttps = false;
    final String getMethod = "GET";
    final String postMethod = "POST";

    /**
     * Returns null when the URL cannot be parsed or opened, because every exception is caught
     * here.
     */
    private HttpURLConnection createHttpConnection(String strUrl) {
        URL url = null;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(readTimeout);//设置读取超时
            urlConnection.setConnectTimeout(connectTimeout);//设置连接超时
            urlConnection.setRequestProperty("accept", "*/*");  //代表希望能够处理任何类型媒体
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlConnection;
    }

    private HttpURLConnection createHttpsConnection(String strUrl) {
        URL url = null;
        HttpsURLConnection httpsConn = null;

        try {
            url = new URL(strUrl);
            HttpsURLConnection openedConn = (HttpsURLConnection) url.openConnection();
            java.security.cert.Certificate cis = null;
            PinnedSocketFactory ssf = new PinnedSocketFactory();
            // The socket factory comes from PinnedSocketFactory, called with a null certificate, a
            // null second argument and false.
            SSLSocketFactory mSocketFactory = ssf.createPinnedFactory(cis, null, false);

            // Hostname checking uses the platform's default verifier.
            openedConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            openedConn.setSSLSocketFactory(mSocketFactory);
            // the connection is only handed out once the TLS setup succeeded
            httpsConn = openedConn;

            httpsConn.setReadTimeout(readTimeout);
            httpsConn.setConnectTimeout(connectTimeout);
            httpsConn.setRequestProperty("accept", "*/*");  //代表希望能够处理任何类型媒体
            httpsConn.setRequestProperty("User-Agent", "Mozilla/5.0");
        } catch (MalformedURLException e) {
            Log.e(logTag, "getHttpsClient", e);
        } catch (IOException e) {
            Log.e(logTag, "getHttpsClient", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpsConn;
    }

    /**
     * Joins the map's entries as UTF-8 URL-encoded key=value pairs separated by "&", e.g. {a="x
     * y"} gives "a=x+y". A null or empty map gives "". Pair order follows HashMap iteration, not
     * insertion order.
     */
    private String buildQueryString(HashMap<String, String> params) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        if (params != null && params.size() > 0) {
            Set keys = params.entrySet();
            for (Iterator i = keys.iterator(); i.hasNext(); ) {
                Map.Entry key = (Map.Entry) i.next();
                // The "&" separator is added only before pairs whose key and value are both
                // non-null.
                if (key.getKey() != null && key.getValue() != null) {
                    if (first)
                        first = false;
                    else
                        result.append("&");
                }

                try {
                    result.append(URLEncoder.encode((String) key.getKey(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode((String) key.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }
    /**
     * Splits on "&", then cuts each piece at its first "=" and URL-decodes both sides, e.g.
     * "a=1&b=x%20y" gives {a="1", b="x y"}. Because the cut is at the first "=", a value may
     * itself contain "=". A later duplicate key overwrites an earlier one. A null string gives an
     * empty map.
     */
    private HashMap parseQueryString(String queryString) throws UnsupportedEncodingException {
        HashMap params = new HashMap();
        if (queryString != null) {
            String[] paramArray = queryString.split("&");
            for (String param : paramArray) {
                int index = param.indexOf("=");
                params.put(URLDecoder.decode(param.substring(0, index), "UTF-8"),
                        URLDecoder.decode(param.substring(index + 1), "UTF-8"));
            }
        }

        return params;
    }

    private HttpURLConnection connectForGet() {
        return prepareConnection(true);
    }

    private HttpURLConnection connectForPost() {
        return prepareConnection(false);
    }

    /**
     * Returns the stored connection even when sending failed, since errors are only printed; a
     * null connection is returned unchanged.
     */
    private HttpURLConnection prepareConnection(boolean isGet) {
        if (connection != null) {
            try {
                if (isGet) {
                    connection.setRequestMethod(getMethod);
                    connection.connect();
                } else {
                    // a POST sends the URL's query parameters as the form body
                    String queryString = connection.getURL().getQuery();
                    connection.setRequestMethod(postMethod);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // The method and doOutput must be set before getOutputStream, which opens the
                    // connection; afterwards they can no longer be changed.
                    OutputStream out = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    // The query string is decoded and then re-encoded, so pair order may differ
                    // from the original URL.
                    writer.write(buildQueryString(parseQueryString(queryString)));
                    writer.flush();
                    writer.close();
                    out.close();
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return connection;
    }


    /**
     * Reads the whole response into memory in 1024-byte chunks, e.g. 2500 bytes arrive as 1024,
     * 1024 and 452. The result is assigned only after the loop ends, so an exception mid-read
     * yields null, not partial data.
     */
    public byte[] getBytes(boolean isGet) {
        byte[] result = null;
        try {
            InputStream in = getInputStream(isGet);

            if (in != null) {
                byte[] buffer = new byte[1024];
                //判断是否读完
                int len = -1;
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    //使用一个输入流缓存讲读取都得数据
                    outStream.write(buffer, 0, len);
                }
                outStream.flush();
                result = outStream.toByteArray();
            }

        } catch (Exception e) {
            Log.e(logTag, "getBytes exception ", e);
        }
        return result;
    }

    /**
     * Decodes with the platform default charset; yields "" when no bytes could be read.
     */
    public String getString(boolean isGet) {
        String str = "";
        try {
            byte[] bytes = getBytes(isGet);
            if (bytes != null) {
                str = new String(bytes);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "doHttpGetRtnString", e);
        }

        return str;
    }

    /**
     * Has an effect only after open() and before the request is sent, since HttpURLConnection
     * rejects new request headers once connected.
     */
    public void setBasicAuth(String user, String passwd) {
        String st = Base64Encoder.encode(user + ":" + passwd);
        if (connection != null) {
            connection.addRequestProperty("Authorization", "Basic " + st);
        }
    }

    /**
     * Returns null for a null URL and then leaves the previous connection in place. The "https"
     * prefix check is case-sensitive.
     */
    public HttpURLConnection open(String strUrl, int readTimeout, int connectTimeout) {
        if (strUrl == null)
            return null;

        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        if (strUrl.startsWith("https")) {
            useHttps = true;
            connection = createHttpsConnection(strUrl);
        } else {
            useHttps = false;
            connection = createHttpConnection(strUrl);
        }
        return connection;
    }

    /**
     * getResponseCode sends the request if it has not gone out yet. For a non-200 status the error
     * stream is returned. If that is null, the fallback getInputStream throws for 4xx and 5xx
     * statuses, and the caught exception makes the result null.
     */
    public InputStream getInputStream(boolean isGet) {
        InputStream in = null;
        int code = -1;

        try {
            if (connection == null)
                return null;

            if (isGet)
                connection = connectForGet();
            else
                connection = connectForPost();
            code = connection.getResponseCode();
            Log.i(logTag, "getStream(),responseCode = " + code);
            if (code == HttpURLConnection.HTTP_OK) {
                //接收数据
                in = (InputStream) connection.getInputStream();
            } else {
                in = (InputStream) connection.getErrorStream();
                //直接返回出错输入流
                if (in == null) {
                    in = connection.getInputStream();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return in;
    }
}
