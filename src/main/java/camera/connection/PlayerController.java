/*
 * Runs one camera's live session, playing its video and audio and recording its audio. The
 * constructor builds a ConnectionManager and an AudioPlayer from the CameraInfo. connect opens the
 * connection on a background thread, and connListener reacts: CONNECT_SUCCESS plays the video
 * stream into the MediaView, AUDIO_CONNECTED starts audio, and other states go to the
 * StateListener. audioListener saves the stream header in streamInfo and, while recording, writes
 * played bytes to a raw file. finishRecording closes that file and converts it to WAV using the
 * saved header. setMediaView must be called before connection succeeds, or playVideo does nothing.
 */
package camera.connection;

import android.content.Context;
import android.util.Log;

import app.audio.AudioPlayer;
import app.device.AppConfig;
import app.audio2.AudioConverter;
import app.device.Device;
import app.device.StreamInfo;
import app.log.TunnelSettings;
import app.device.CameraInfo;
import app.device.MessageType;
import app.tracking.LocalStorage;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

import com.drarano.Decoder.Video.DecoderFactory;
import com.drarano.media.ui.MediaConfig;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.common.DeviceUtils;
import com.drarano.mydlink.service.AudioService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class PlayerController {
    private static String tag = "PlayerController";
    private CameraInfo deviceInfo;

    private AudioPlayer audioPlayer;
    private MediaView mediaView;
    private boolean audioOnly=false;
    public boolean audioConnected = false;
    private boolean recording = false;
    private String outputDir = "";
    private String outputFile = "";
    private FileOutputStream fileStream = null;
    private BufferedOutputStream bufferedStream = null;
    /**
     * Filled in place by the header event and read by convertToWave. If no header arrives before
     * finishRecording, the WAV uses whatever values it already holds.
     */
    private AudioPlayer.AudioInfo streamInfo = new AudioPlayer.AudioInfo();
    private long recordTime = 0;
    private Context context;
    private boolean audioAvailable = false;
    private AudioService audioService;
    protected ConnectionManager connection;

    private AudioPlayer.AudioListener audioListener = new AudioPlayer.AudioListener() {

        @Override
        public void onAudioEvent(int eventType, Object info) {
            // Event codes 201501 to 201504 are told apart here; the trace messages name each one.
            if (eventType == 201501) {
                TunnelSettings.logStageC(tag, "OnAudioListener", "Trace: AUDIO_START_PLAY");
            } else if (eventType == 201502) {
                TunnelSettings.logStageB(tag, "OnAudioListener", "Trace: AUDIO_ERROR");
            } else if (eventType == 201504) {
                TunnelSettings.logStageC(tag, "OnAudioListener", "Trace: AUDIO_GET_HEADER_INFO");
                AudioPlayer.AudioInfo audioInfo = (AudioPlayer.AudioInfo) info;
                if (audioInfo != null) {
                    streamInfo.sampleRate = audioInfo.sampleRate;
                    streamInfo.channels = audioInfo.channels;
                    streamInfo.bitRate = audioInfo.bitRate;
                    TunnelSettings.logStageC(tag, "OnAudioListener", "Trace: sample rate = " + audioInfo.sampleRate + ", channel = " + audioInfo.channels + ", bit rate = " + audioInfo.bitRate);
                }
            } else if (eventType == 201503) {
                // position() marks how many bytes of the backing array were filled, so only that
                // prefix is written. If a write fails, the streams are closed and the now-null
                // bufferedStream stops later writes, even though recording stays true.
                if (info instanceof ByteBuffer) {
                    ByteBuffer buffer = (ByteBuffer) info;
                    byte[] data = buffer.array();
                    int len = buffer.position();
                    TunnelSettings.logStageC(tag, "OnAudioListener", "Trace: AUDIO_GET_PLAY_BUFFER byte length = " + len);
                    if (recording && bufferedStream != null) {
                        try {
                            bufferedStream.write(data, 0, len);
                        } catch (Exception e) {
                            closeStreams();
                        }
                    }
                } else if (info instanceof ShortBuffer) {
                    // Short sample buffers are only logged and never recorded.
                    ShortBuffer buffer2 = (ShortBuffer) info;
                    short[] data2 = buffer2.array();
                    int len2 = buffer2.position();
                    TunnelSettings.logStageC(tag, "OnAudioListener", "Trace: AUDIO_GET_PLAY_BUFFER short length = " + len2);
                }
            }
        }

    };
    private ConnectionManager.ConnectionListener connListener = new ConnectionManager.ConnectionListener() {
        @Override
        public void onConnectState(MessageType state, CameraInfo info) {
            if (state == MessageType.CONNECT_SUCCESS) {
                // Only camera devices start playback. audioConnected is reset because audio
                // arrives as a separate AUDIO_CONNECTED event.
                if(info.getDeviceType()== Device.DeviceType.CAMERA_DEVICE) {
                    TunnelSettings.logStageC(tag, "mConnMgrListener", "CONNECT_SUCCESS");
                    audioConnected=false;
                    audioPlayer.setMuted(false);
                    playVideo(connection.getVideoStream());
                }
            } else if (state == MessageType.AUDIO_CONNECTED) {
                TunnelSettings.logStageC(tag, "mConnMgrListener", "AUDIO_CONNECTED");
                audioConnected=true;
                startAudioPlay();
            } else if (state == MessageType.CONNECT_FAIL) {
                TunnelSettings.logStageC(tag, "mConnMgrListener", "CONNECT_FAIL");
                // A failed connect is reported to the listener as a tunnel-establishment timeout,
                // not as CONNECT_FAIL.
                if(listener!=null)
                    listener.onConnectionEvent(MessageType.Tunnel_Establish_Time_Out);
            } else {
                TunnelSettings.logStageC(tag, "mConnMgrListener", "unknown msg");
                // Any other state is passed on unchanged.
                if(listener!=null)
                    listener.onConnectionEvent(state);
            }
        }
    };
    private StateListener listener;

    public interface StateListener {
        void onConnectionEvent(MessageType msg);
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }
    /**
     * The connection and the audio player are both built from the same CameraInfo; setDeviceInfo
     * keeps them in step later.
     */
    public PlayerController(Context context, CameraInfo deviceInfo, boolean audioOnly, TunnelManager tunnelManager) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.audioOnly=audioOnly;

        connection = new ConnectionManager(context, this.deviceInfo,audioOnly, tunnelManager);
        connection.setListener(connListener);

        audioPlayer = new AudioPlayer(createAudioDevice(deviceInfo));
        audioPlayer.setListener(audioListener);
        audioPlayer.setEnabled(true);

        audioAvailable = DeviceUtils.isBabyAudioEnabled(context, deviceInfo.getSerialNumber());
    }

    public void setMute(boolean mute) {
        audioPlayer.setMuted(mute);
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public void connect(){
        // A null or unknown device returns silently. Only camera devices connect.
        if(deviceInfo==null || deviceInfo.getDeviceType() == Device.DeviceType.UNKNOWN_DEVICE)
            return;
        if(deviceInfo.getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {
            // The listener is attached again because a user stop through stopPlayback clears it.
            connection.setListener(connListener);
            audioPlayer.setMuted(false);
            // connection.connect runs on a new thread, so connect returns at once; results arrive
            // later through connListener.
            Thread thread=new Thread(){
                @Override
                public void run() {
                    connection.connect();
                }
            };
            thread.start();
        }
    }

    public void startAudioPlay() {
        TunnelSettings.logStageA("PlayerController", "startAudioPlay", "start");
        // Rebuilds the player's device config from the current deviceInfo before reading the
        // connection's audio stream, so changes made by setDeviceInfo take effect.
        if(deviceInfo!=null) {
            audioPlayer.setDevice(createAudioDevice(deviceInfo));
            audioPlayer.start(connection.getAudioStream());
        }
    }

    /**
     * Stops the video without touching the connection or the audio player.
     */
    public void onDisconnect(boolean fromUser,boolean disconnectTunnel){
        stopAudioService();
        if(mediaView!=null)
            mediaView.stopVideo();
    }

    private void detachListener(boolean disconnectTunnel){
        connection.setListener(null);
        connection.disconnect(disconnectTunnel);
    }

    /**
     * deviceInfo must be set. The connection is detached and disconnected only when the user
     * stopped a camera device; disconnectTunnel is passed through.
     */
    public void stopPlayback(boolean fromUser, boolean disconnectTunnel)    {
        if(audioPlayer!=null)
            audioPlayer.stop();
        if (mediaView != null) {
            mediaView.stopVideo();
        }

        if(deviceInfo.getDeviceType()==Device.DeviceType.CAMERA_DEVICE && fromUser)
            detachListener(disconnectTunnel);
    }

    public void stopAudioService() {
        if(audioService!=null)
            audioService.startSound();
    }

    public void setDeviceInfo(CameraInfo device) {
        deviceInfo = device;
        connection.setDevice(deviceInfo);
        audioPlayer.setDevice(createAudioDevice(device));
    }

    /**
     * Writes to baseDir/audio.raw. Streams that are already open are reused, so they stay on the
     * earlier file even if baseDir differs. If opening fails, the streams are closed and nothing
     * is written.
     */
    public void startRecording(String baseDir) {
        recording = true;
        if (audioPlayer != null) {
            audioPlayer.setRecording(true);
        }
        try {
            outputDir = baseDir;
            outputFile = baseDir + "/audio.raw";
            if (fileStream == null) {
                fileStream = new FileOutputStream(outputFile);
            }
            if (bufferedStream == null) {
                bufferedStream = new BufferedOutputStream(fileStream);
            }
        } catch (Exception e) {
            closeStreams();
        }
    }

    /**
     * Ends recording without converting; the raw file stays on disk.
     */
    public void stopRecording() {
        recording = false;
        if (audioPlayer != null) {
            audioPlayer.setRecording(false);
        }
        closeStreams();
    }

    /**
     * The streams are closed and flushed before conversion, so the raw file holds every buffered
     * byte. The WAV goes into the same directory.
     */
    public void finishRecording(long timelength) {
        recording = false;
        if (audioPlayer != null) {
            audioPlayer.setRecording(false);
        }
        recordTime = timelength;
        closeStreams();
        String waveOutputFile = outputDir + "/audio.wav";
        convertToWave(outputFile, waveOutputFile);
    }

    /**
     * Uses the header values from streamInfo. A missing input is only logged. The BR value saved
     * is sampleRate * channels * bitRate; for example, 8000 * 1 * 16 gives 128000.
     */
    public void convertToWave(String in, String out) {
        long sampleRate = streamInfo.sampleRate;
        int channels = streamInfo.channels;
        int bitRate = streamInfo.bitRate;
        try {
            Log.i(tag, "convertFile in = " + in);
            Log.i(tag, "convertFile out = " + out);
            File input = new File(in);
            if (input.exists()) {
                File output = new File(out);
                // Any earlier WAV at the output path is deleted first.
                if (output.exists()) {
                    output.delete();
                }
                AudioConverter converter = new AudioConverter((int) sampleRate, bitRate, channels);
                converter.convertToWav(input, output);
                TunnelSettings.logStageC(tag, "convertToWaveFile", "TIME=" + recordTime + ", SR=" + sampleRate + ", BR=" + (sampleRate * channels * bitRate) + ", CH=" + channels);
                // The recording length and the audio parameters are stored as strings under the
                // "REC" group.
                LocalStorage storage = new LocalStorage(context);
                storage.put("REC", "TIME", String.valueOf(recordTime));
                storage.put("REC", "SR", String.valueOf(sampleRate));
                storage.put("REC", "BR", String.valueOf(sampleRate * channels * bitRate));
                storage.put("REC", "CH", String.valueOf(channels));
            } else {
                Log.i(tag, "convertFile in " + in + " not exist");
            }
        } catch (Exception e) {
            Log.i(tag, "convertToWaveFile Exception");
            e.printStackTrace();
        } finally {
            try{
                File input = new File(in);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The buffered stream is closed first so its buffer flushes into fileStream. The fields are
     * then nulled, so the next startRecording opens fresh streams.
     */
    private void closeStreams() {
        try {
            if (bufferedStream != null) {
                bufferedStream.flush();
                bufferedStream.close();
                bufferedStream = null;
            }
            if (fileStream != null) {
                fileStream.flush();
                fileStream.close();
                fileStream = null;
            }
        } catch (Exception e) {
            Log.i("tag", "closeBosFos Exception");
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared object itself, which later header events overwrite in place.
     */
    public AudioPlayer.AudioInfo getAudioHeader() {
        return streamInfo;
    }

    public StreamInfo getCodec() {
        return deviceInfo.getStreamInfo();
    }

    public void playVideo(InputStream inputStream) {
        // Returns without playing when the stream, the view or the device info is missing, or when
        // the device has no StreamInfo.
        if (inputStream == null || mediaView == null || deviceInfo == null)
            return;
        StreamInfo videoStreamInfo = deviceInfo.getStreamInfo();
        if (videoStreamInfo == null) {
            return;
        }
        MediaConfig videoConfig = new MediaConfig();
        // Only the exact codec name "H264" selects H.264; any other value falls back to MJPEG.
        if (videoStreamInfo.getCodec().equals("H264"))
            videoConfig.setDecoderType(DecoderFactory.DecoderType.H264);
        else
            videoConfig.setDecoderType(DecoderFactory.DecoderType.MJPEG);
        videoConfig.setSourceType(MediaConfig.SourceType.STREAMING);
        videoConfig.setHeight(deviceInfo.getVideoHeight());
        videoConfig.setWidth(deviceInfo.getVideoWidth());
        videoConfig.setPosition(deviceInfo.getPosition());

        // set video config
        if(deviceInfo.getProtocol()== TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY){
            videoConfig.setUrl("");
            videoConfig.setPath("");
        }else {
            videoConfig.setUrl("admin");
            videoConfig.setPath(deviceInfo.getAuthKey());
        }
        // For example, 1280 by 720 gives the text "1280 x 720".
        deviceInfo.setResolutionText(String.format("%d x %d", deviceInfo.getVideoWidth(), deviceInfo.getVideoHeight()));
        mediaView.setConfig(videoConfig);
        mediaView.playInputStream(inputStream, null);
    }

    /**
     * Copies connection fields from CameraInfo into a new AppConfig. The type is forced to
     * CAMERA_DEVICE and the state to STATE_NORMAL, and the media port and media firmware reuse the
     * RTSP port and the firmware.
     */
    public static AppConfig createAudioDevice(CameraInfo deviceInfo) {
        AppConfig device = new AppConfig();
        device.setUid(deviceInfo.getUid());
        device.setCapability(copyDeviceInfo(deviceInfo));
        device.setHost(deviceInfo.getHost());
        device.setPort(deviceInfo.getPort());
        device.setUser(deviceInfo.getUser());
        device.setState(Device.ConnectionState.STATE_NORMAL);
        device.setPassword(deviceInfo.getPassword());
        device.setProtocol(deviceInfo.getProtocol());
        device.setChannel(deviceInfo.getChannel());
        device.setStreamProfile(deviceInfo.getStreamProfile());
        device.setAuthKey(deviceInfo.getAuthKey());
        device.setDeviceType(Device.DeviceType.CAMERA_DEVICE);
        device.setHttpPort(deviceInfo.getHttpPort());
        device.setRtspPort(deviceInfo.getRtspPort());
        device.setModelName(deviceInfo.getModelName());
        device.setFirmware(deviceInfo.getFirmware());
        deviceInfo.getSslFlag();
        device.setSslFlag(deviceInfo.getSslFlag());
        try {
            device.setMediaPort(deviceInfo.getRtspPort());
            device.setMediaFirmware(deviceInfo.getFirmware());
        } catch (Exception e) {
            e.printStackTrace();
            TunnelSettings.logStageB(tag, "getAudioDevice", "Exception: " + e.getMessage());
        }
        return device;
    }

    /**
     * Builds a new CameraCapability so the config does not share the CameraInfo's own object. The
     * source is the override capability when hasSpecialCaps is true, otherwise the normal one.
     */
    public static Device.CameraCapability copyDeviceInfo(CameraInfo device) {
        Device.CameraCapability capability = (new Device()).new CameraCapability();
        Device.CameraCapability d = device.hasSpecialCaps() ? device.getCapabilityOverride() : device.getCapability();

        capability.codec = d.codec;
        capability.stream = d.stream;
        capability.frameRate = d.frameRate;
        capability.audio = d.audio;
        capability.dualStream = d.dualStream;
        capability.motion = d.motion;
        capability.jpeg = d.jpeg;
        capability.resolution = d.resolution;
        capability.nightMode = d.nightMode;
        capability.osd = d.osd;
        capability.bitrate = d.bitrate;
        capability.hdr = d.hdr;
        capability.gop = d.gop;
        return capability;
    }
    /**
     * Same as setMute(true).
     */
    public void muteAudio() {
        audioPlayer.setMuted(true);
    }

}
