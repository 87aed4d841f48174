/*
 * Streams microphone audio to a device over a socket as a push-to-talk session. A record thread
 * reads PCM chunks into pooled buffers, and a service thread runs a selector loop that sends
 * control commands and forwards queued buffers through an UploadChannel. startTalk and stopTalk
 * post messages to a dedicated handler thread, and the heartbeat timer runs on its own thread. All
 * of these threads drive and read the shared TalkState field, which moves IDLE to CONNECTING to
 * RUNNING to TALKING to STOP and back to IDLE. Callers set the config and call connect before
 * startService or startTalk, because runTalkService reads both when it opens the connection.
 * Errors and state changes reach the listener through callbackHandler.
 */
package app.talk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.device.Device;
import app.device.DeviceModel;
import app.audio.BufferPool;
import app.audio.RecordBuffer;
import app.audio.TalkError;
import app.audio.TalkListener;
import app.audio.TalkState;
import app.audio.UploadChannel;
import app.audio.UploadChannelFactory;
import app.log.AppLog;
import app.device.AppConfig;

public class Push2TalkService extends BaseController {
    /**
     * Created lazily by getInstance and set back to null by stopService, so the next getInstance
     * call builds a fresh instance; instances built through the public constructor are never
     * stored here.
     */
    private static Push2TalkService instance;
    /**
     * Written by setState and resetState, and polled by the service, record, handler and timer
     * threads to decide what each does next.
     */
    private TalkState state = TalkState.P2T_IDLE;
    /**
     * initRecorder raises this to 16000 for the ALPHA model, and nothing in this class sets it
     * back for the same instance.
     */
    private int sampleRate = 8000;
    private AudioRecord recorder;
    private SocketChannel channel;
    private Selector selector;
    /**
     * The record thread fills buffers here through acquire and offerReady; the service thread
     * drains them through takeReady and returns them with release.
     */
    private BufferPool frameHolder = new BufferPool(128, 1024);
    /**
     * Started in the constructor; its looper runs TalkHandler, so start and stop requests are
     * handled one at a time off the caller's thread.
     */
    private HandlerThread handlerThread = new HandlerThread("TalkService");
    private Handler handler;
    private Thread serviceThread;
    private Thread recordThread;
    private UploadChannel connection;
    /**
     * Set to true after the connect commands go out, and cleared when the server reply contains
     * "409"; handleTalkStart only begins talking while it is true.
     */
    private boolean pendingTalk;
    private boolean serviceRunning = false;
    private final static int TALK_MSG_START = 1;
    private final static int TALK_MSG_END = 2;
    private Timer heartBeatTimer;
    private Handler callbackHandler;
    private TalkListener listener;
    /**
     * Both message kinds run on handlerThread; handleTalkStart can poll in a loop, and while it
     * does, later messages wait.
     */
    private class TalkHandler extends Handler {
        public TalkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case TALK_MSG_START:
                    handleTalkStart();
                    break;
                case TALK_MSG_END:
                    handleTalkStop();
                    break;
            }
        }
    }
    /**
     * Sends command 1 only while the state is RUNNING, so ticks during talking or stopping do
     * nothing.
     */
    private class HeartBeatTask extends TimerTask{
        @Override
        public void run() {
            if (state == TalkState.P2T_RUNNING) {
                try {
                    AppLog.debug("Push2Talk", "HeartBeatTask","Trace: send heart beat command");
                    Push2TalkService.this.sendCommand(1);
                } catch (Exception e) {
                    AppLog.error("Push2Talk", "HeartBeatTask","send heart beat cause "+e.toString());
                    e.printStackTrace();
                }
            }

        }};
    /**
     * First run after 5 s, then every 25 s; each call adds another task to the same timer, and
     * cancelHeartBeat removes all of them.
     */
    private void scheduleHeartBeat() {
        AppLog.debug("Push2Talk", "scheduleHeartBeat", "Trace: scheduleHeartBeat is called");
        if (heartBeatTimer == null) {
            heartBeatTimer = new Timer();
        }
        heartBeatTimer.schedule(new HeartBeatTask(), 5 * 1000, 25 * 1000);
    }
    private Push2TalkService() {
        // HandlerThread.getLooper waits until the thread has made its looper, so the handler can
        // be bound right after start.
        handlerThread.start();
        handler = new TalkHandler(handlerThread.getLooper());
    }

    // Sends a 32-byte little-endian control packet carrying the command code twice.
    private void sendCommand(int code) throws IOException {
        AppLog.verbose("Push2Talk", "sendCmd", "Trace: send control command " + code);

        ByteBuffer cmdBuffer = ByteBuffer.wrap(new byte[32]);
        java.util.Arrays.fill(cmdBuffer.array(), (byte) 0);
        cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
        cmdBuffer.limit(32);
        // Header words sit at offsets 0, 4 and 8, with 32 as the total packet length; offsets 12
        // to 20 stay zero, and the absolute puts leave the position at 0 for the write.
        cmdBuffer.putInt(0, 0xF7010000);
        cmdBuffer.putInt(4, 32);
        cmdBuffer.putInt(8, 4);
        cmdBuffer.putInt(12, 0);
        cmdBuffer.putInt(16, 0);
        cmdBuffer.putInt(20, 0);
        cmdBuffer.putInt(24, code);
        cmdBuffer.putInt(28, code);
        connection.write2(cmdBuffer);
    }

    /**
     * An interrupt is logged and swallowed; sleep clears the interrupt flag when it throws, so the
     * caller's isInterrupted checks no longer see it.
     */
    private void sleepQuietly(int sleepInMl) {
        try {
            Thread.sleep(sleepInMl);
        } catch (InterruptedException e) {
            e.printStackTrace();
            AppLog.error("Push2Talk", "sleep", e.getMessage());
        }
    }

    /**
     * From IDLE it starts the service thread; from IDLE or CONNECTING it polls until RUNNING,
     * waits one second, then begins talking if pendingTalk is set. From RUNNING it only switches
     * to TALKING. From STOP it polls every 10 ms and resumes if the state becomes RUNNING, giving
     * up once the state leaves STOP or an END message is queued.
     */
    private void handleTalkStart() {
        switch (state) {
            case P2T_IDLE:
            case P2T_CONNECTING:
                if (state == TalkState.P2T_IDLE) {
                    startService();
                }
                while (!Thread.currentThread().isInterrupted()) {
                    if (state == TalkState.P2T_RUNNING) {
                        // The service thread sets RUNNING before it sends command 2 and sets
                        // pendingTalk, so this pause gives pendingTalk time to be set before it is
                        // read.
                        sleepQuietly(1000);
                        if (pendingTalk) {
                            setState(TalkState.P2T_TALKING);
                            AppLog.debug("Push2Talk", "start", "Trace: startRecord is called P2T_CONNECTING");
                            this.startRecordThread();
                        }
                        return;
                    }
                }
                break;
            case P2T_RUNNING:
                if (pendingTalk) {
                    setState(TalkState.P2T_TALKING);
                    AppLog.debug("Push2Talk", "start", "Trace: startRecord is called P2T_RUNNING");
                    return;
                }
                break;
            case P2T_TALKING:
                break;
            case P2T_STOP:
                while (!Thread.currentThread().isInterrupted()) {
                    if (state != TalkState.P2T_STOP) {
                        break;
                    }
                    if (handler.hasMessages(TALK_MSG_END)) {
                        break;
                    }
                    sleepQuietly(10);
                    if (state == TalkState.P2T_RUNNING) {
                        setState(TalkState.P2T_TALKING);
                        AppLog.debug("Push2Talk", "start", "Trace: startRecord is called P2T_STOP");
                        startRecordThread();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each call starts a new thread; any exception thrown while recording is reported to the
     * listener as BADRECORDER.
     */
    private void startRecordThread() {
        recordThread = new Thread("Record Thread") {
            public void run() {
                try {
                    AppLog.debug("Push2Talk", "startRecord", "Trace: startRecord is called");
                    recordInternal();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.debug("Push2Talk", "startRecord", "record cause exception!!!!!!!!");
                    notifyError(TalkError.BADRECORDER);
                }
            }
        };
        recordThread.start();
    }

    /**
     * Does nothing unless the state is TALKING. Setting STOP ends the service thread's send loop
     * and the recorder loop, and the heartbeat then runs while the session stays open.
     */
    private void handleTalkStop() {
        if (state != TalkState.P2T_TALKING) {
            return;
        }
        setState(TalkState.P2T_STOP);
        scheduleHeartBeat();
    }

    /**
     * recordInternal checks the interrupt flag on each loop pass, so the interrupt stops it even
     * if the state is still TALKING.
     */
    private void stopRecord() {
        try {
            if (recordThread != null) {
                AppLog.debug("Push2Talk", "stopRecord", "Trace: stopRecord is called");
                recordThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("Push2Talk", "stopRecord", e.getMessage());
        }
    }

    /**
     * Waits up to 6 × 500 ms = 3 s for the state to reach IDLE, then reports SERVICEBUSY. After
     * that it opens the connection and polls the channel; a writable channel advances the session
     * by state, and any readable data from the server ends it.
     */
    private void runTalkService() throws IOException, InterruptedException, KeyManagementException, NoSuchAlgorithmException {
        int retry = 0;
        while (state != TalkState.P2T_IDLE && retry < 6) {
            AppLog.debug("Push2Talk", "talkServiceInternal", "Trace: Push2Talk has running, pls stop it first");
            Thread.sleep(500);
            retry++;
        }
        if (state != TalkState.P2T_IDLE) {
            AppLog.debug("Push2Talk", "talkServiceInternal", "Trace: talkServiceInternal state is not idle!!!!!!!!");
            notifyError(TalkError.SERVICEBUSY);
            return;
        }
        setState(TalkState.P2T_CONNECTING);
        // Set before the connection is opened, so address lookups made while opening it prefer
        // IPv4.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        connection = UploadChannelFactory.create(config);
        connection.setServer(getHost(), getPort());
        connection.open(config);
        channel = connection.getConnection().getChannel();
        // A channel must be non-blocking before it can be registered with a selector.
        channel.configureBlocking(false);
        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        boolean isFirst = true;
        while (!Thread.currentThread().isInterrupted()) {
            // The 10 ms timeout makes the interrupt check in the outer loop run often, even when
            // no key is ready.
            if (selector.select(10) > 0) {
                Set<SelectionKey> keySet = selector.selectedKeys();
                for (SelectionKey key : keySet) {
                    // Any data from the server ends the session. A reply containing "409" clears
                    // pendingTalk and reports SERVICEBUSY; any other reply reports BADSERVER. The
                    // thread then interrupts itself so the outer loop exits and release runs. End
                    // of stream (-1) reports nothing.
                    if (key.isReadable()) {
                        try {
                            byte[] data = new byte[4096];
                            int len = channel.read(ByteBuffer.wrap(data));
                            if (-1 != len) {
                                String result = new String(data, 0, len);
                                AppLog.verbose("Push2Talk", "talkServiceInternal", "Trace: --------The server result is " + result + "---------");
                                if (result.contains("409")) {
                                    pendingTalk = false;
                                    notifyError(TalkError.SERVICEBUSY);
                                } else {
                                    notifyError(TalkError.BADSERVER);
                                }
                                Thread.currentThread().interrupt();
                            }
                        } catch (Exception e) {
                            AppLog.error("Push2Talk", "talkServiceInternal", "--------Get server result cause " + e.toString());
                            notifyError(TalkError.BADSERVER);
                        }
                        // After a readable key the key loop stops, so the writable handling and
                        // removal below are skipped in this round.
                        break;
                    }
                    if (key.isWritable()) {
                        // On the first writable event it sends command 1, marks the session
                        // RUNNING, sends command 2, and then sets pendingTalk for handleTalkStart.
                        if (state == TalkState.P2T_CONNECTING) {
                            sendCommand(1);
                            setState(TalkState.P2T_RUNNING);
                            sendCommand(2);
                            pendingTalk = true;
                        }
                        if (state == TalkState.P2T_TALKING) {
                            if (config.getDeviceModel() == DeviceModel.APPRO) {
                                sendCommand(2);
                            }

                            // Pick the talk mode command once per session from the device capabilities.
                            if (isFirst) {
                                Device.CameraCapability capability = config.getCameraCapability();
                                // Primary only sends 4, secondary only sends 7, both sends 7 when
                                // prefersSecondaryTalk is true and 4 otherwise, and neither sends
                                // 4.
                                if (capability.supportsPrimaryTalk && !capability.supportsSecondaryTalk) {
                                    sendCommand(4);
                                } else if (!capability.supportsPrimaryTalk && capability.supportsSecondaryTalk) {
                                    sendCommand(7);
                                } else if (capability.supportsPrimaryTalk && capability.supportsSecondaryTalk) {
                                    if (config.prefersSecondaryTalk() == false) {
                                        sendCommand(4);
                                    } else {
                                        sendCommand(7);
                                    }
                                } else {
                                    sendCommand(4);
                                }
                                isFirst = false;
                            }
                            AppLog.verbose("Push2Talk", "talkServiceInternal", "Trace: The current mstate is " + state);
                            // Runs on the service thread until stopTalk or stopService changes the
                            // state. An empty queue makes takeReady return null and the loop
                            // spins. A send failure reports BADSERVER and returns to the selector
                            // loop.
                            while (state == TalkState.P2T_TALKING) {
                                RecordBuffer buffer = frameHolder.takeReady();
                                AppLog.verbose("Push2Talk", "talkServiceInternal", "Trace: Get the record data " + buffer);
                                if (buffer != null && buffer.getPosition() > 0) {
                                    try {
                                        connection.send(buffer);
                                        AppLog.verbose("Push2Talk", "talkServiceInternal", "Trace: Write data to camera " + buffer);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppLog.error("Push2Talk", "talkServiceInternal", "Write data caused " + e.toString());
                                        notifyError(TalkError.BADSERVER);
                                        break;
                                    }

                                    // Each sent buffer is cleared and returned to the pool, so the
                                    // recorder can reuse it.
                                    buffer.reset();
                                    frameHolder.release(buffer);
                                }
                            }
                        }
                        // Ends a stopped session: it interrupts the recorder, sends commands 5 and
                        // 3, returns to IDLE, and interrupts itself so release runs after the
                        // loop.
                        if (state == TalkState.P2T_STOP) {
                            stopRecord();
                            sendCommand(5);
                            sendCommand(3);
                            setState(TalkState.P2T_IDLE);
                            Thread.currentThread().interrupt();
                            isFirst = true;
                        }
                    }
                    // Removing the handled key lets the next select report it again when it
                    // becomes ready.
                    keySet.remove(key);
                }
            }
        }
        // startService's finally block calls release and sets IDLE again, so after this point
        // release runs a second time with the fields already null.
        release();
        setState(TalkState.P2T_IDLE);
    }

    /**
     * A cancelled Timer cannot take new tasks, so the field is cleared and scheduleHeartBeat
     * builds a new one.
     */
    private void cancelHeartBeat() {
        if (heartBeatTimer != null) {
            AppLog.debug("Push2Talk", "cancelHeartBeat", "Trace: cancelHeartBeat is called");
            heartBeatTimer.cancel();
            heartBeatTimer.purge();
            heartBeatTimer = null;
        }
    }

    /**
     * Returns queued but unsent frames to the pool, so audio from one talk does not go out at the
     * start of the next.
     */
    private void cleanMediaHolder() {
        while (true) {
            RecordBuffer buffer = frameHolder.takeReady();
            if (buffer == null) {
                break;
            }
            AppLog.debug("Push2Talk", "cleanMediaHolder", "Trace: clean the filled media frame");
            buffer.reset();
            frameHolder.release(buffer);
        }
    }

    /** A talk session of its own for one live view: answers go to listener on callbackHandler. */
    public Push2TalkService(Handler callbackHandler, TalkListener listener) {
        this();
        this.callbackHandler = callbackHandler;
        this.listener = listener;
    }

    /**
     * Only stores host and port; no network work happens until runTalkService opens the
     * connection.
     */
    public void connect(String host, int port) {
        setHost(host);
        setPort(port);
    }

    /**
     * start, stop and isRunning are short aliases for startService, stopService and
     * isServiceRunning.
     */
    public void start() { startService(); }

    public void stop() { stopService(); }

    public boolean isRunning() { return isServiceRunning(); }

    public static Push2TalkService getInstance() {
        if (instance == null) {
            instance = new Push2TalkService();
        }
        return instance;
    }

    /**
     * Example: if getMinBufferSize returns 640, or a negative error code, the buffer size used is
     * 1024 bytes.
     */
    private void initRecorder() {
        if (config.getDeviceModel() == DeviceModel.ALPHA) {
            sampleRate = 16000;
        }
        int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AppLog.verbose("Push2Talk", "initRecorder", "Trace: Push2Talk init = " + min);
        if (min <= 1024) {
            min = 1024;
        }
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, min);
    }

    /**
     * Posts to callbackHandler, so onError runs on that handler's thread; without a listener or
     * handler the error is dropped.
     */
    private synchronized void notifyError(final TalkError error) {
        if (listener == null || callbackHandler == null) {
            return;
        }
        callbackHandler.post(new Runnable() {
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * The posted runnable reads the field when it runs, not the argument. For example, if STOP is
     * followed quickly by IDLE, both callbacks may report IDLE.
     */
    private synchronized void setState(final TalkState state) {
        this.state = state;
        if (listener == null || callbackHandler == null) {
            return;
        }
        callbackHandler.post(new Runnable() {
            public void run() {
                listener.onStateChanged(Push2TalkService.this.state);
            }
        });
    }

    /**
     * Each read takes up to 1024 bytes of 16-bit mono PCM, which is 512 samples, about 64 ms at
     * 8000 Hz or 32 ms at 16000 Hz. If acquire returns null, that chunk is dropped. A state of 0
     * (uninitialized) returns before recording starts.
     */
    private void recordInternal() {
        AppLog.debug("Push2Talk", "recordInternal", "Trace: Set state from IDLE 2 RUNNING");
        initRecorder();
        if (recorder.getState() == 0) {
            return;
        }
        byte[] temp = new byte[1024];
        AppLog.debug("Push2Talk", "recordInternal", "Trace: start recording !!!!!");
        this.recorder.startRecording();
        // Ends when stopTalk or stopService changes the state, or when stopRecord interrupts this
        // thread.
        while (state == TalkState.P2T_TALKING && !Thread.currentThread().isInterrupted()) {
            int readLength = this.recorder.read(temp, 0, temp.length);
            AppLog.verbose("Push2Talk", "recordInternal", "Trace: readLength: " + readLength);
            if (readLength > 0) {
                RecordBuffer recordBuffer = frameHolder.acquire();
                AppLog.verbose("Push2Talk", "recordInternal", "Trace: record and get the frame from holder " + recordBuffer);
                if (recordBuffer != null) {
                    recordBuffer.reset();
                    recordBuffer.append(temp, 0, readLength);
                    frameHolder.offerReady(recordBuffer);
                }
            }
        }
        System.out.println("[record] release resource");
        AppLog.debug("Push2Talk", "recordInternal", "Trace: release resources");
        this.recorder.stop();
        this.recorder.release();
        this.recorder = null;
        this.cleanMediaHolder();
    }

    public void setListener(TalkListener listener) {
        this.listener = listener;
    }

    public void setCallbackHandler(Handler handler) {
        this.callbackHandler = handler;
    }

    /**
     * Each call starts a new service thread. Any exception is reported as BADSERVER, and the
     * finally block always posts a stop request, releases the connection and returns to IDLE.
     */
    public void startService() {
        AppLog.debug("Push2Talk", "startService", "Trace: startService is called");
        serviceThread = new Thread("tackling service thread") {
            public void run() {
                try {
                    serviceRunning = true;
                    runTalkService();
                } catch (final Exception e) {
                    notifyError(TalkError.BADSERVER);
                    AppLog.error("Push2Talk", "startService", "startService occurred exception " + e.toString());
                    e.printStackTrace();
                } finally {
                    serviceRunning = false;
                    stopTalk();
                    release();
                    setState(TalkState.P2T_IDLE);
                }
            }
        };
        serviceThread.start();
    }

    /**
     * Dropping queued START and END messages means only the latest request runs. The heartbeat is
     * cancelled because talking keeps the connection active.
     */
    public void startTalk() {
        AppLog.debug("Push2Talk", "startTalk", "Trace: startTalk is called");
        handler.removeMessages(TALK_MSG_START);
        handler.removeMessages(TALK_MSG_END);
        handler.sendEmptyMessage(TALK_MSG_START);
        cancelHeartBeat();
    }

    /**
     * STOP makes the service thread send its closing commands. Clearing instance makes the next
     * getInstance call build a new service.
     */
    public void stopService() {
        AppLog.debug("Push2Talk", "stopService", "Trace: stopService is called");
        try {
            setState(TalkState.P2T_STOP);
            if (serviceThread != null) {
                serviceThread.interrupt();
                serviceThread = null;
            }
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("Push2Talk", "stopService", e.getMessage());
        }
    }

    /**
     * Takes effect on the handler thread only if the state is TALKING when the message is handled.
     */
    public void stopTalk() {
        AppLog.debug("Push2Talk", "stopTalk", "Trace: stopTalk is called");
        handler.removeMessages(TALK_MSG_START);
        handler.removeMessages(TALK_MSG_END);
        handler.sendEmptyMessage(TALK_MSG_END);
    }

    @Override
    public void setConfig(AppConfig config) {
        // Passing the same config object again does nothing; a different one resets the state to
        // IDLE first.
        if (config != this.config) {
            resetState();
            super.setConfig(config);
        }
    }

    public TalkState getState(){
        return state;
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * Command 6 goes out before the channel, selector and connection are closed, because
     * sendCommand writes through the connection.
     */
    public void release() {
        AppLog.debug("Push2Talk", "release", "Trace: release is called");
        try {
            sendCommand(6);
            cancelHeartBeat();
            if (channel != null) {
                channel.close();
                channel = null;
            }
            if (selector != null) {
                selector.close();
                selector = null;
            }

            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
            AppLog.error("Push2Talk", "release", "release is called cause " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sets the field directly, so the listener gets no state callback, unlike setState.
     */
    public void resetState() {
        state = TalkState.P2T_IDLE;
    }
}
