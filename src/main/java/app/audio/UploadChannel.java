/*
 * Base for upload channels. setServer stores the host and port, and open turns them into url.
 * Subclasses supply send and the HttpEngine connection, and close releases that connection.
 */
package app.audio;

import app.device.AppConfig;
import app.connection.HttpEngine;
import app.device.DeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public abstract class UploadChannel {

    String host;

    int port;

    protected String url;

    protected HttpEngine connection;

    public void close() {

        if (connection != null) {
            System.out.println("[upload] upstream close");
            connection.close();
            // Clearing the field makes a second close a no-op.
            connection = null;
        }
    }

    public void open(AppConfig config) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        buildUrl(config);
    }

    public HttpEngine getConnection() {
        return connection;
    }

    public void buildUrl(AppConfig config) {
        // Joins host and port with a colon, so host cam and port 8080 give cam:8080; the config is
        // not read here.
        url = host + ":" + port;
    }

    public abstract void send(RecordBuffer o) throws IOException;

    public void setServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Writes nothing when no connection is open or after close.
     */
    public void write2(ByteBuffer buf) throws IOException {
        if (connection != null) {
            connection.getChannel().write(buf);
        }
    }
}
