/*
 * Sends one NUSP text request over a blocking TCP socket and parses the status line and headers of
 * the reply. connect writes the request line, the headers in the order they were added and an
 * optional raw body, then marks the object connected. readResponse reads the reply head once and
 * caches it; getStatusCode and getResponseHeaders call it, so any of the three may come first. The
 * socket and its streams stay open for the caller to read further data until close, which also
 * resets the parsed state.
 */
package app.rentefen;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import app.log.AppLog;

public class NuspRequest {
    private String logTag = "NuspRequest";
    private Socket socket;
    /**
     * NuspClient overrides this with NUSP/2.0 for describe, play and setup.
     */
    private String protocolVersion = "NUSP/1.0";
    private String method;
    private String uri;
    private String rawResponse;
    /**
     * Insertion-ordered, so headers go out in addHeader order; adding a name again replaces its
     * value but keeps its first position.
     */
    private Map headers = new LinkedHashMap();
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Both in milliseconds; the read timeout is applied inside connect, so setReadTimeout must
     * come before it.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private boolean responseParsed = false;
    private int statusCode = -1;
    private Map responseHeaders = new HashMap();
    private boolean connected;

    /**
     * Example: method PLAY, uri U, version NUSP/2.0 and one header CSeq=2 give "PLAY U
     * NUSP/2.0\r\nCSeq: 2\r\n\r\n"; the trailing blank line ends the head.
     */
    private String buildRequestText() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.method);
        builder.append(" ");
        builder.append(this.uri);
        builder.append(" ");
        builder.append(this.protocolVersion);
        builder.append("\r\n");
        Iterator<Entry<String, String>> iterator = this.headers.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            builder.append((String) entry.getKey());
            builder.append(": ");
            builder.append((String) entry.getValue());
            builder.append("\r\n");
        }

        builder.append("\r\n");
        return builder.toString();
    }

    public void close() {
        Log.d(this.logTag, this.method + " close");
        // Resetting first clears connected, which also stops the header loop in readResponse if
        // another thread is reading.
        this.reset();
        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }

            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }

            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connect(String url, String port, byte[] body) throws IOException {
        // A second connect while connected only logs and sends nothing, until close or reset
        // clears the flag.
        if (this.connected) {
            AppLog.debug(this.logTag, "connect", "NVR connected");
        } else {
            this.uri = url;
            SocketChannel channel = SocketChannel.open();
            channel.configureBlocking(true);
            this.socket = channel.socket();
            String host = null;

            try {
                // Only the host is taken from the URL; the port comes from the separate argument,
                // and an unparsable URL is reported as an IOException.
                URI parsedUri = new URI(this.uri);
                host = parsedUri.getHost();
            } catch (URISyntaxException e) {
                throw new IOException("Invalid URI: " + url);
            }

            // A non-numeric port throws NumberFormatException, which is not an IOException.
            int portNumber = Integer.parseInt(port);
            AppLog.info(this.logTag, "connect", "Try to connect " + host + ":" + portNumber);
            InetSocketAddress address = new InetSocketAddress(host, portNumber);
            this.socket.setSoTimeout(this.readTimeout);
            this.socket.connect(address, this.connectTimeout);
            this.outputStream = this.socket.getOutputStream();
            this.outputStream.write(this.buildRequestText().getBytes());
            if (body != null) {
                AppLog.debug(this.logTag, "connect", "append data");
                this.outputStream.write(body);
            }

            this.outputStream.flush();
            this.connected = true;
            AppLog.debug(this.logTag, "connect", "connect finished");
        }
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    public Map getResponseHeaders() throws IOException {
        this.readResponse();
        return this.responseHeaders;
    }

    public String readResponse() throws IOException {
        if (!this.responseParsed) {
            this.inputStream = this.socket.getInputStream();
            // DataInputStream.readLine turns each byte into one char, so non-ASCII header text is
            // not decoded as UTF-8; it reads byte by byte, so after CRLF lines the data following
            // the head stays in the socket stream.
            DataInputStream reader = new DataInputStream(this.inputStream);
            StringBuilder builder = new StringBuilder();
            AppLog.debug(this.logTag, "getResponseRawHeader", "read header");
            String line = reader.readLine();
            // A missing first line, or one without "NUSP", closes the connection and fails the
            // read.
            if (line == null || !line.contains("NUSP")) {
                this.close();
                throw new IOException("Invalid NUSP response " + line);
            }

            AppLog.info(this.logTag, "getResponseRawHeader", "FIRSTLINE: " + line);
            // Drops any bytes before "NUSP", e.g. "xxNUSP/2.0 200 OK" becomes "NUSP/2.0 200 OK".
            line = line.substring(line.indexOf("NUSP"));
            builder.append(line + "\r\n");
            AppLog.info(this.logTag, "getResponseRawHeader", "FIRSTLINE: " + line);

            // Header lines end at an empty line, end of stream or a size limit
            while (this.connected) {
                line = reader.readLine();
                // The size check runs before appending, so the stored head can exceed 32768 chars
                // by one line.
                if ("".equals(line) || line == null || builder.length() > 32768) {
                    break;
                }

                builder.append(line + "\r\n");
            }

            this.rawResponse = builder.toString();
            String[] lines = this.rawResponse.split("\r\n");
            String[] tokens;
            if (lines != null) {
                // The second space-separated token is the status: "NUSP/2.0 200 OK" gives 200;
                // with no space the status stays -1, and a non-numeric token raises IOException.
                tokens = lines[0].split(" ");
                if (tokens.length >= 2) {
                    try {
                        this.statusCode = Integer.parseInt(tokens[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new IOException("Get Status Code Error!");
                    }
                }
            }

            // Cleared so a re-read after reset drops headers from an earlier reply; a repeated
            // name keeps its last value.
            this.responseHeaders.clear();
            tokens = this.rawResponse.split("\r\n");

            for (int index = 1; index < tokens.length; ++index) {
                String headerLine = tokens[index];
                if (headerLine != null && headerLine.length() > 0) {
                    String[] keyValue = headerLine.split(": ");
                    if (keyValue != null && keyValue.length >= 2) {
                        String key = keyValue[0];
                        // The value is everything after the first ": ", so "Session: a: b" stores
                        // "a: b" under Session; lines without ": " are skipped.
                        line = headerLine.substring(headerLine.indexOf(": ") + 2, headerLine.length());
                        this.responseHeaders.put(key, line);
                    }
                }
            }

            this.responseParsed = true;
        }

        return this.rawResponse;
    }

    public SocketChannel getChannel() {
        // The socket was obtained from a SocketChannel, so this returns that channel; it is null
        // after close.
        return this.socket != null ? this.socket.getChannel() : null;
    }

    public int getStatusCode() throws IOException {
        this.readResponse();
        return this.statusCode;
    }

    /**
     * Clears only the parse and connection flags; the socket, streams and request headers are left
     * as they are.
     */
    public void reset() {
        this.responseParsed = false;
        this.statusCode = -1;
        this.connected = false;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void addHeader(String name, String value) {
        this.headers.put(name, value);
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public String toString() {
        return this.buildRequestText();
    }
}
