/*
 * Connection settings for a server, plus a base URL builder. useHttp maps the Protocol and a
 * switch flag to a scheme, and buildUrl joins that scheme with the host and the matching port.
 */
package app.net;

import android.content.Context;

import app.device.Device;

public class ServerConfig {
    public static enum Protocol {ONLY_HTTP, ONLY_HTTPS, BOTH_HTTP_FISRT, BOTH_HTTPS_FISRT, MEDIA_HTTPS}

    public String host = "127.0.0.1";
    public int port = 80;
    public int httpsPort = 443;
    public Protocol protocol = Protocol.ONLY_HTTPS;
    public String username = "admin";
    public String password = "";
    public String realm = "";
    public String domain = "";
    public String path = "";
    public int timeoutMillis = 30000;
    public Context context;
    public Device proxy = null;

    /**
     * Copies all twelve fields. The context and proxy references are shared, not duplicated, and a
     * null on either side makes this a no-op.
     */
    public static void copyFrom(ServerConfig out, ServerConfig in) {
        if (out != null && in != null) {
            out.host = in.host;
            out.port = in.port;
            out.httpsPort = in.httpsPort;
            out.username = in.username;
            out.password = in.password;
            out.protocol = in.protocol;
            out.realm = in.realm;
            out.domain = in.domain;
            out.path = in.path;
            out.timeoutMillis = in.timeoutMillis;
            out.context = in.context;
            out.proxy = in.proxy;
        }
    }

    /**
     * For the BOTH modes, switchProtocol selects the second scheme. Example: BOTH_HTTPS_FISRT
     * gives HTTPS, and with the switch set, HTTP. MEDIA_HTTPS reaches the final return and uses
     * HTTP.
     */
    public boolean useHttp(boolean switchProtocol) {
        if (protocol == Protocol.ONLY_HTTP)
            return true;
        if (protocol == Protocol.ONLY_HTTPS)
            return false;
        if (protocol == Protocol.BOTH_HTTP_FISRT && !switchProtocol)
            return true;
        if (protocol == Protocol.BOTH_HTTP_FISRT && switchProtocol)
            return false;
        if (protocol == Protocol.BOTH_HTTPS_FISRT && !switchProtocol)
            return false;
        if (protocol == Protocol.BOTH_HTTPS_FISRT && switchProtocol)
            return true;

        return true;
    }

    protected int getPort() {
        return port;
    }

    protected int getHttpsPort() {
        return httpsPort;
    }

    protected String getHost() {
        return host;
    }

    public String buildUrl(boolean switchProtocol) {
        String url;
        if (useHttp(switchProtocol)) {
            url = "http://" + getHost();
            if (getPort() != 0)
                url += ":" + getPort();
        } else {
            url = "https://" + getHost();
            if (getHttpsPort() != 0)
                url += ":" + getHttpsPort();
        }
        return url;
    }
}
