/*
 * Sends NUSP commands to a server, each on its own background thread, and reports each outcome
 * through one ResultListener callback tagged with a command number: 1 login, 2 I/O device query, 3
 * online-state query, 4 PTZ, 5 describe, 6 setup, 7 play, 8 teardown. login stores the host and
 * port that every later request builds its URL from. The methods share the cseq counter and the
 * camera last passed in, which is attached to each successful result as response.device. Login and
 * setup connections stay open after their reply for the listener to use, and stopAll closes them.
 */
package app.rentefen;

import java.io.IOException;

import com.drarano.mydlink.util.Utils;
import app.log.AppLog;

public class NuspClient {
    private ResultListener listener;
    /**
     * Replaced by each describe, queryOnlineState, sendPtzCommand, play, queryIoDevice and
     * teardown call.
     */
    private CommandThread streamThread;
    /**
     * Kept apart from streamThread because setup's connection stays open after its reply;
     * stopSetup reaches it through this reference.
     */
    private CommandThread setupThread;
    private String host;
    private String port;
    private String username;
    private String password;
    /**
     * Reset to 0 by login and incremented by login, sendPtzCommand and queryIoDevice; the other
     * commands send fixed CSeq values.
     */
    private int cseq;
    private CommandThread loginThread;
    /**
     * Last camera passed to describe, queryOnlineState, sendPtzCommand or teardown; play and setup
     * read its channel id, so one of those must have run first or they throw NullPointerException.
     */
    private CameraInfo camera;
    private String logTag = "NuspUtil";

    public NuspClient(String user, String pwd, ResultListener listener) {
        this.username = user;
        this.password = pwd;
        this.listener = listener;
    }

    public void login(String host, String port) {
        NuspRequest request = new NuspRequest();
        AppLog.debug(this.logTag, "Login", "connnect");
        this.cseq = 0;
        this.host = host;
        this.port = port;
        AppLog.info(this.logTag, "Login", "control --> USERLOGIN " + this.username);
        // The encrypted password bytes go out as the request body after the header block;
        // Password-Length carries their count, or 0 when the helper returns null.
        byte[] passwordBytes = Utils.sboxCrypt(this.password, null);
        request.setMethod("USERLOGIN");
        // Post-increment sends CSeq 0 for login and leaves the counter at 1 for the next counted
        // command.
        request.addHeader("CSeq", Integer.toString(this.cseq++));
        request.addHeader("Username", this.username);
        request.addHeader("Password-Length", Integer.toString(passwordBytes != null ? passwordBytes.length : 0));
        request.addHeader("HasTextSession", "1");
        request.addHeader("NUSP-Version", "2.0");
        request.addHeader("ClientCodepageCap", "65001");
        // Login waits up to 20 s for a reply instead of NuspRequest's default 10 s.
        request.setReadTimeout(20000);
        this.loginThread = new CommandThread(1, this.host, this.port, request, this.listener, passwordBytes);
        this.loginThread.start();
    }

    /**
     * Only the setup and login connections need closing here; the other commands close theirs in
     * CommandThread.run once the listener returns.
     */
    public void stopAll() {
        this.stopSetup();
        if (this.loginThread != null) {
            this.loginThread.cancel();
        }

    }

    public void describe(CameraInfo camera) {
        AppLog.debug(this.logTag, "describe", "stream --> DESCRIBE");
        NuspRequest request = new NuspRequest();
        request.setVersion("NUSP/2.0");
        request.setMethod("DESCRIBE");
        request.addHeader("CSeq", "0");
        request.addHeader("Accept", "application/h264");
        this.camera = camera;
        // Example: with channel id 3 the URL is the host text followed by "live#3_Low";
        // NuspRequest takes only the host part of it for the socket and sends the whole string as
        // the request target.
        String url = this.host + "live#" + this.camera.getChannelId() + "_Low";
        this.streamThread = new CommandThread(5, url, this.port, request, this.listener);
        this.streamThread.start();
    }

    public void queryOnlineState(CameraInfo camera) {
        AppLog.debug(this.logTag, "getCamerasOnlineState", "getCamerasOnlineState = " + camera.getStreamName());
        NuspRequest request = new NuspRequest();
        request.setMethod("DESCRIBE");
        request.addHeader("CSeq", "0");
        request.addHeader("Accept", "application/h264");
        String url = this.host + "live#" + camera.getRetryCount() + "_Low";
        this.camera = camera;
        this.streamThread = new CommandThread(3, url, this.port, request, this.listener);
        this.streamThread.start();
    }

    public void sendPtzCommand(CameraInfo camera, String control, String sessionNo) {
        AppLog.debug(this.logTag, "performPTZAction", "performPTZAction = " + control);
        NuspRequest request = new NuspRequest();
        request.setMethod("PTZCONTROL");
        request.addHeader("CSeq", Integer.toString(this.cseq++));
        request.addHeader("User-Session-No", sessionNo);
        request.addHeader("Control", control);
        this.camera = camera;
        // No "_Low" suffix here or in teardown, unlike describe, play and setup.
        String url = this.host + "live#" + camera.getRetryCount();
        this.streamThread = new CommandThread(4, url, this.port, request, this.listener);
        this.streamThread.start();
    }

    public void play(String session) {
        AppLog.debug(this.logTag, "play", "stream --> PLAY");
        NuspRequest request = new NuspRequest();
        request.setVersion("NUSP/2.0");
        request.setMethod("PLAY");
        // PLAY always sends CSeq 2 and does not advance the counter.
        request.addHeader("CSeq", "2");
        request.addHeader("Session", session);
        request.addHeader("Transport", "TCP");
        String url = this.host + "live#" + this.camera.getChannelId() + "_Low";
        this.streamThread = new CommandThread(7, url, this.port, request, this.listener);
        this.streamThread.start();
    }

    public void queryIoDevice(String sessionNo) {
        AppLog.debug(this.logTag, "queryIODevice", "control --> QUERYIODEV");
        NuspRequest request = new NuspRequest();
        request.setMethod("QUERYIODEV");
        request.addHeader("CSeq", Integer.toString(this.cseq++));
        request.addHeader("User-Session-No", sessionNo);
        this.streamThread = new CommandThread(2, this.host, this.port, request, this.listener);
        this.streamThread.start();
    }

    public void setup(String sessionNo) {
        AppLog.debug(this.logTag, "setup", "stream --> SETUP");
        NuspRequest request = new NuspRequest();
        request.setVersion("NUSP/2.0");
        request.setMethod("SETUP");
        request.addHeader("User-Session-No", sessionNo);
        request.addHeader("Transport", "TCP");
        request.addHeader("EnableVideo", "1");
        request.addHeader("EnableAudio", "0");
        // A socket timeout of Integer.MAX_VALUE milliseconds is about 24.8 days, so reads on the
        // open setup connection wait until data arrives or the socket is closed.
        request.setReadTimeout(Integer.MAX_VALUE);
        String url = this.host + "live#" + this.camera.getChannelId() + "_Low";
        this.setupThread = new CommandThread(6, url, this.port, request, this.listener);
        this.setupThread.start();
    }

    public void stopSetup() {
        // Closing the socket from this thread makes a read blocked in the setup thread fail, which
        // ends that thread.
        if (this.setupThread != null) {
            this.setupThread.cancel();
        }

    }

    public void teardown(CameraInfo camera, String session) {
        AppLog.debug(this.logTag, "teardown", "teardown");
        String url = this.host + "live#" + camera.getRetryCount();
        NuspRequest request = new NuspRequest();
        request.setMethod("TEARDOWN");
        request.addHeader("CSeq", "0");
        request.addHeader("Session", session);
        this.camera = camera;
        this.streamThread = new CommandThread(8, url, this.port, request, this.listener);
        this.streamThread.start();
    }

    /**
     * Runs one request: connect and send, read the reply head, then call the listener on this same
     * background thread with the status and the connection's streams.
     */
    private class CommandThread extends Thread {
        private int command;
        private String url;
        private String port;
        private NuspRequest request;
        private ResultListener listener;
        /**
         * Extra bytes written after the headers; only login supplies them.
         */
        private byte[] body;

        public CommandThread(int command, String url, String port, NuspRequest request, ResultListener listener) {
            this.command = command;
            this.url = url;
            this.port = port;
            this.request = request;
            this.listener = listener;
        }

        public void cancel() {
            if (this.request != null) {
                this.request.close();
            }

        }

        @Override
        public void run() {
            // Login (1) and setup (6) keep their connection open unless the request failed with an IOException
            boolean mayKeepOpen = false;

            try {
                mayKeepOpen = true;
                this.request.connect(this.url, this.port, this.body);
                // Reading the status parses the reply head once; the following readResponse and
                // getResponseHeaders calls reuse that parse.
                int statusCode = this.request.getStatusCode();
                CommandResponse response = new CommandResponse();
                response.request = this.request.readResponse();
                response.headers = this.request.getResponseHeaders();
                response.channel = this.request.getChannel();
                // The streams and channel are handed over so the listener can keep using the
                // connection, which remains open for login and setup.
                response.input = this.request.getInputStream();
                response.output = this.request.getOutputStream();
                // Read from the outer client when the reply arrives, so it is whichever camera the
                // most recent command call stored.
                response.device = NuspClient.this.camera;
                this.listener.onResult(this.command, statusCode, response);
            } catch (IOException e) {
                CommandResponse response = new CommandResponse();
                // On failure the exception message travels in response.method and the listener
                // gets status -1 with no streams.
                response.method = e.getMessage();
                mayKeepOpen = false;
                this.listener.onResult(this.command, -1, response);
                AppLog.error(NuspClient.this.logTag, "sendCmd (IOException)", e.getMessage());
            } finally {
                if (mayKeepOpen) {
                    if (this.command != 6 && this.command != 1) {
                        if (this.request != null) {
                            this.request.close();
                        }
                    }

                } else {
                    if (this.request != null) {
                        this.request.close();
                    }

                }
            }

        }

        /**
         * Used only by login; the other constructor leaves body null, so connect sends headers
         * alone.
         */
        public CommandThread(int command, String url, String port, NuspRequest request, ResultListener listener, byte[] body) {
            this.command = command;
            this.url = url;
            this.port = port;
            this.request = request;
            this.listener = listener;
            this.body = body;
        }
    }
}
