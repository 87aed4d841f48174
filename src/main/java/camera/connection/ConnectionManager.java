/*
 * Opens a camera's live video and audio streams over HTTP or HTTPS on background threads and
 * reports progress to one listener. connect() checks the network, then takes the address and ports
 * either from the device itself or from a tunnel's connection info, and starts a ConnectThread.
 * That thread fetches the camera's stream profiles, picks one by resolution and codec, builds the
 * stream URL and opens video, making up to three tries before reporting failure; audio is opened
 * on its own thread with up to five tries. Readers get the open streams through getVideoStream and
 * getAudioStream. disconnect drops the thread and closes audio.
 */
package camera.connection;

import app.device.Device;
import app.device.DeviceModel;
import com.drarano.mydlinkbase.entity.ProfileInfo;

import app.device.AudioSettings;
import app.device.CameraInfo;
import app.device.MessageType;

import res.IntegerIds;

import app.camera.CameraCommands;
import app.camera.CameraHttpBase;
import app.camera.ui2.ResolutionStore;
import error.StreamException;
import app.log.AppLog;
import app.net.HttpConnector;
import app.net.ServerConfig;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;
import app.wifi.WifiUtil;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConnectionManager extends CameraHttpBase {
    private static String TAG = "ConnectionManager";
    /**
     * Used only to format the timestamp written to the log in getVideoStreamInfo.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "MMM dd, yyyy HH:mm:ss", Locale.getDefault());
    private Context context;
    private CameraInfo device;
    /**
     * The current connection attempt. Each startConnectThread replaces it and disconnect clears
     * it, and the stream getters return null while it is null.
     */
    private ConnectThread connectThread;
    /**
     * The only receiver of connection messages. connect() does nothing while it is null, and the
     * thread skips its notifications when it is null.
     */
    private ConnectionListener listener2;
    /**
     * Written by connectVideoStream and checked by connectVideo. It is set to null at the start of
     * each attempt, so a URL left over from an earlier attempt can't count as success.
     */
    private String streamUrl;
    /**
     * Assigned only in getVideoStreamInfo (HTTPS when secure, else HTTP), so it stays null until
     * that runs. openHttpStream forces HTTP on the command object while it probes and then sets it
     * back to this value.
     */
    private ServerConfig.Protocol protocolMode;
    /**
     * Fixed by the constructor. It selects https URLs in checkAudioSupport and the HTTPS-only
     * protocol in getVideoStreamInfo.
     */
    private boolean secure = false;
    private TunnelManager tunnelManager;
    /**
     * Looked up once in the constructor by camera id, and only when a tunnel manager is given.
     * getAudioUrl reads it.
     */
    private TunnelWorker cachedProfile = null;
    /**
     * One connection attempt to one address. It holds the target ip and ports and the video and
     * audio streams it opens. run() drives the video path, and connectVideo starts audio on a
     * separate thread.
     */
    private class ConnectThread extends Thread {
        private String ip;
        private int port;
        private int audioPort;
        private CameraInfo device;
        private InputStream videoStream;
        private InputStream audioStream;
        /**
         * A zero-length array used only as a monitor; wakeUp notifies on it after a successful
         * connect.
         */
        protected byte lock[] = new byte[0];
        private int httpsPort;
        /**
         * The arguments come in the order audioPort, httpsPort, port. Callers pass three ints by
         * position, so swapping two of them still compiles.
         */
        public ConnectThread(CameraInfo device, String ip, int audioPort, int httpsPort, int port) {
            this.device = device;
            this.ip = ip;
            this.audioPort = audioPort;
            this.httpsPort = httpsPort;
            this.port = port;
        }

        /**
         * Opens the audio stream with a request chosen by model, and returns null when the support
         * check fails. A negative port or an empty ip throws StreamException. connectAudio's catch
         * swallows it and ends its retries.
         */
        private InputStream openStream() throws StreamException {
            if (port < 0) {
                throw new StreamException("port is null");
            }
            if ("".equals(ip)) {
                throw new StreamException("ip is null");
            }
            // the audio support check is skipped for a stopped device
            boolean stopped = device.isStopped();
            // checkAudioSupport also stores its result on the device. A false result returns null
            // here, which connectAudio treats as one failed try.
            if (!stopped && !checkAudioSupport()) return null;
            // Only the isM940 branch opens a dedicated audio URL; the other three branches all
            // reach openHttpStream.
            if (device.isM940()) {
                return openAudioStream();
            } else if (device.getModel() == DeviceModel.ALPHA) {
                return openAlphaStream();
            } else if (device.getModel() == DeviceModel.APPRO) {
                return openApproStream();
            } else {
                return openDefaultStream();
            }
        }

        /**
         * Returns true only when a non-empty URL was built and the video stream opened. Success is
         * announced to the listener here, while failure is left to run() to retry or report.
         */
        private boolean connectVideo() {
            String deviceModel = this.device.getModelName();
            connectVideoStream();
            // Audio starts for every model name but one. connectAudio only spawns a thread and
            // returns at once, so audio may still be opening when success is reported.
            if (!"DCS-940L".equals(deviceModel)) {
                connectAudio();
            }
            if (streamUrl != null && !streamUrl.equals("") && videoStream != null) {
                AppLog.info(TAG, "cameraConnect",
                        "mStreamUrl " + streamUrl);
                notifyConnectState(MessageType.CONNECT_SUCCESS);
                return true;
            }
            return false;
        }

        /**
         * Queries the multimedia CGI for channel 0 and falls back to channel 1 unless channel 0 is
         * h264 at 320x240. For example, if channel 0 reports h264 at 640x480, channel 1 is
         * queried; if that reports h264 at 320x240, the URL ends in Video=1&password=... and the
         * profile is H264 320x240. Any other answer gives a fixed Video=1 URL marked MJPEG.
         */
        private String buildStreamUrl() {
            String multimediaInfo[] = getMultimediaInfo(ip + ":" + port, "0");
            if (!multimediaInfo[1].equals("h264") ||
                    !multimediaInfo[3].equals("320x240")) {
                multimediaInfo = getMultimediaInfo(ip + ":" + port, "1");
            }
            ProfileInfo profileInfo = new ProfileInfo();
            String uri;
            if (multimediaInfo[1].equals("h264")
                    && multimediaInfo[3].equals("320x240")) {
                device.setWidth(320);
                device.setHeight(240);
                device.setStreamType(3);
                uri = "http://" + ip + ":" + port + "/GetStream.cgi?Video="
                        + multimediaInfo[0] + "&"
                        + "password=" + device.getPassword();
                profileInfo.setCodec("H264");
                profileInfo.setResolution("320x240");
            } else {
                device.setStreamType(4);
                uri = "http://" + ip + ":" + port
                        + "/GetStream.cgi?Video=" + 1 + "&" + "password="
                        + device.getPassword();
                profileInfo.setCodec("MJPEG");
            }
            // The profile becomes the device's current profile before its URL is set. Both names
            // refer to the same object, so the URL is seen through the device afterwards.
            device.setCurrentProfile(profileInfo);
            profileInfo.setUrl(uri);
            return uri;
        }


        private InputStream openAudioStream() {
            // The audio port is used only when port is zero. For example, port 0 with audioPort
            // 8080 sends the request to 8080, while port 81 sends it to 81.
            int dataPort = port == 0 ? audioPort : port;
            try {
                String uri = "http://" + ip + ":" + dataPort
                        + "/GetStream.cgi?Audio=0&" + "password="
                        + device.getPassword();
                return ConnectionManager.this.openStream(uri);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(TAG, "m940AudioConnect",
                            "Exception: " + e.getMessage());
                return null;
            }
        }

        /**
         * The Alpha, Appro and default openers all delegate to openHttpStream, so a change for one
         * model belongs in its own opener and not in the shared method.
         */
        private InputStream openAlphaStream() {
            return openHttpStream();
        }

        private InputStream openApproStream() {
            return openHttpStream();
        }

        private InputStream openDefaultStream() {
            return openHttpStream();
        }

        // Function to remove duplicates from an ArrayList
        public void removeDuplicates(ArrayList list) {
            // Passing through a HashSet loses the original order, so resolutionList comes back
            // deduplicated in an unspecified order.
            HashSet hs = new HashSet(list);
            // Clear the list and re-add the elements from the HashSet to the ArrayList
            list.clear();
            list.addAll(hs);
        }

        /**
         * Closes only the audio stream; the video stream is not touched. Close errors are printed
         * and ignored.
         */
        protected void closeAudioStream() {
            try {
                if (audioStream != null) {
                    audioStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sorts profiles into four height bands (up to 300, 301–719, 720–1079, 1080 and up) and
         * keeps the best profile per band. It then picks a band from the view mode, the device's
         * current resolution or the saved one. On the way it fills the device's supported
         * resolutions and its loading flag.
         */
        protected ProfileInfo chooseProfile(CameraInfo device, List profileInfoList) {
            Device.Resolution resolution480 = Device.Resolution.P480;
            Device.Resolution resolution720 = Device.Resolution.P720;
            Device.Resolution resolution1080 = Device.Resolution.P1080;
            Device.Resolution resolution240 = Device.Resolution.P240;
            // The loading flag is cleared on null or empty input and when there is exactly one
            // profile. With two or more profiles it is still true on return.
            device.setLoadingProfiles(true);
            if (profileInfoList == null) {
                device.setLoadingProfiles(false);
                return null;
            }
            if ( profileInfoList.size() == 0){
                device.setLoadingProfiles(false);
                return null;
            }
            if (profileInfoList.size() == 1){
                device.setLoadingProfiles(false);
            }

            boolean h264In240 = false;
            boolean h264In480 = false;
            boolean h264In720 = false;
            boolean h264In1080 = false;

            // check which resolution ranges offer an H264 profile
            for (Iterator iterator = profileInfoList.iterator(); iterator.hasNext(); ) {
                ProfileInfo profileInfo = (ProfileInfo) iterator.next();
                String resolution = profileInfo.getResolution();
                // The height is the part after 'x'. A resolution without 'x' or with a non-numeric
                // height throws, and the exception propagates up to run(), which logs it as a
                // failed attempt.
                String[] info = resolution.split("x");
                int reso = Integer.parseInt(info[1]);
                if (reso <= 300) {
                    if (profileInfo.getCodec().equals("H264")) {
                        h264In240 = true;
                    }
                } else if (reso > 300 && reso < 720) {
                    if (profileInfo.getCodec().equals("H264")) {
                        h264In480 = true;
                    }
                } else  if (reso >= 720 && reso < 1080) {
                    if (profileInfo.getCodec().equals("H264")) {
                        h264In720 = true;
                    }
                } else {
                    if (profileInfo.getCodec().equals("H264")) {
                        h264In1080 = true;
                    }
                }
            }

            ProfileInfo profile240 = null;
            ProfileInfo profile480 = null;
            ProfileInfo profile720 = null;
            ProfileInfo profile1080 = null;
            ArrayList<Device.Resolution> resolutionList = new ArrayList<>();

            // Second pass: for each band it keeps a profile that the current holder compares
            // below, and skips MJPEG when that band has any H264. For example, given MJPEG 640x480
            // and H264 640x360, both fall in the 480 band; since it has H264, only the H264
            // profile is kept. Each replacement appends the band again, so the list can hold
            // repeats.
            for (Iterator iterator = profileInfoList.iterator(); iterator.hasNext(); ) {
                ProfileInfo profileInfo = (ProfileInfo) iterator.next();
                String resolution = profileInfo.getResolution();
                String[] info = resolution.split("x");
                int reso = Integer.parseInt(info[1]);
                if (reso <= 300) { //240
                    //if using MJPEG and there is H264 to be used, don't use MJPEG
                    if ((profile240 == null || (profile240.compareProfile(profileInfo) < 0))
                                && !(profileInfo.getCodec().equals("MJPEG") && h264In240 == true)) {
                        resolutionList.add(resolution240);
                        profile240 = profileInfo;
                    }
                } else if (reso > 300 && reso < 720) {//480
                    //if using MJPEG and there is H264 to be used, don't use MJPEG
                    if ((profile480 == null || (profile480.compareProfile(profileInfo) < 0))
                                && !(profileInfo.getCodec().equals("MJPEG") && h264In480 == true)) {
                        resolutionList.add(resolution480);
                        profile480 = profileInfo;
                    }
                } else if (reso >= 720 && reso < 1080) {//720
                    //if using MJPEG and there is H264 to be used, don't use MJPEG
                    if ((profile720 == null || (profile720.compareProfile(profileInfo) < 0))
                                && !(profileInfo.getCodec().equals("MJPEG") && h264In720 == true)) {
                        resolutionList.add(resolution720);
                        profile720 = profileInfo;
                    }
                } else if (reso >= 1080) {//1080
                    //if using MJPEG and there is H264 to be used, don't use MJPEG
                    if ((profile1080 == null || (profile1080.compareProfile(profileInfo) < 0))
                                && !(profileInfo.getCodec().equals("MJPEG") && h264In1080 == true)) {
                        resolutionList.add(resolution1080);
                        profile1080 = profileInfo;
                    }
                }
            }
            ProfileInfo profileInfo = null;
            device.setSupportedResolutions(resolutionList);
            removeDuplicates(resolutionList);
            // resolutionSupported becomes true when the device reports at least one supported
            // resolution. A null list leaves the flag unchanged.
            if (this.device.getSupportedResolutions() != null) {
                if (this.device.getSupportedResolutions().size() >= 1) {
                    this.device.setResolutionSupported(true);
                } else {
                    this.device.setResolutionSupported(false);
                }
            }

            // Quad view ignores the user's choice. It takes the lowest band that has an H264
            // profile, else the lowest band with any profile. For example, with MJPEG at 240 and
            // H264 at 720, the 720 profile is chosen.
            if (AudioSettings.getInstance(context).getViewMode() == AudioSettings.ViewMode.Quad) {
                if (profile240 != null && profile240.getCodec().equals("H264")) {
                    profileInfo = profile240;
                    this.device.setResolution(resolution240);
                } else if (profile480 != null && profile480.getCodec().equals("H264")) {
                    profileInfo = profile480;
                    this.device.setResolution(resolution480);
                } else if (profile720 != null && profile720.getCodec().equals("H264")) {
                    profileInfo = profile720;
                    this.device.setResolution(resolution720);
                } else if (profile1080 != null && profile1080.getCodec().equals("H264")) {
                    profileInfo = profile1080;
                    this.device.setResolution(resolution1080);
                } else {
                    if (profile240 != null) {
                        profileInfo = profile240;
                        this.device.setResolution(resolution240);
                    } else if (profile480 != null) {
                        profileInfo = profile480;
                        this.device.setResolution(resolution480);
                    } else if (profile720 != null) {
                        profileInfo = profile720;
                        this.device.setResolution(resolution720);
                    } else if (profile1080 != null) {
                        profileInfo = profile1080;
                        this.device.setResolution(resolution1080);
                    }
                }
            } else {
                Device.Resolution ret = this.device.getResolution(); // keep user resolution
                if (ret != null) {
                    // If the user's band has no profile, the result here is null, and the choice
                    // is still saved below.
                    switch (ret) {
                        case P240:
                            profileInfo = profile240;
                            this.device.setResolution(resolution240);
                            break;
                        case P480:
                            profileInfo = profile480;
                            this.device.setResolution(resolution480);
                            break;
                        case P720:
                            profileInfo = profile720;
                            this.device.setResolution(resolution720);
                            break;
                        case P1080:
                            profileInfo = profile1080;
                            this.device.setResolution(resolution1080);
                            break;
                        default:
                            break;
                    }
                    ResolutionStore.saveResolution(context, this.device);
                } else {
                    // With no resolution on the device, the saved value is loaded. If this camera
                    // offers no such band, the quad-mode order is used instead (lowest H264, then
                    // lowest of any codec) and the result is saved.
                    int cameraResolution = ResolutionStore.getResolution(context, this.device);
                    if (!ResolutionStore.containsResolution(cameraResolution, resolutionList)) {
                        if (profile240 != null && profile240.getCodec().equals("H264")) {
                            profileInfo = profile240;
                            this.device.setResolution(resolution240);
                        } else if (profile480 != null && profile480.getCodec().equals("H264")) {
                            profileInfo = profile480;
                            this.device.setResolution(resolution480);
                        } else if (profile720 != null && profile720.getCodec().equals("H264")) {
                            profileInfo = profile720;
                            this.device.setResolution(resolution720);
                        } else if (profile1080 != null && profile1080.getCodec().equals("H264")) {
                            profileInfo = profile1080;
                            this.device.setResolution(resolution1080);
                        } else {
                            if (profile240 != null) {
                                profileInfo = profile240;
                                this.device.setResolution(resolution240);
                            } else if (profile480 != null) {
                                profileInfo = profile480;
                                this.device.setResolution(resolution480);
                            } else if (profile720 != null) {
                                profileInfo = profile720;
                                this.device.setResolution(resolution720);
                            } else if (profile1080 != null) {
                                profileInfo = profile1080;
                                this.device.setResolution(resolution1080);
                            }
                        }
                        ResolutionStore.saveResolution(context, this.device);
                    } else {
                        // The saved value is among the offered bands, so its profile is used; a
                        // value that maps to no known resolution gives null.
                        switch (ResolutionStore.intToResolution(cameraResolution)) {
                            case P240:
                                profileInfo = profile240;
                                this.device.setResolution(resolution240);
                                break;
                            case P480:
                                profileInfo = profile480;
                                this.device.setResolution(resolution480);
                                break;
                            case P720:
                                profileInfo = profile720;
                                this.device.setResolution(resolution720);
                                break;
                            case P1080:
                                profileInfo = profile1080;
                                this.device.setResolution(resolution1080);
                                break;
                            default:
                                profileInfo = null;
                                break;
                        }
                    }
                }
            }
            AppLog.info(TAG, "chooseUsedProfile",
                    "ProfileInfo = " + profileInfo);
            return profileInfo;
        }

        /**
         * Two-band mode, used when profile_mode is not 1. MJPEG profiles up to height 480 count as
         * P240 and H264 profiles up to 480 count as P480; taller profiles are ignored. The
         * loading-flag rules match chooseProfile.
         */
        protected ProfileInfo chooseProfileForCM(CameraInfo device, List profileInfoList) {
            Device.Resolution resolution480 = Device.Resolution.P480;
            Device.Resolution resolution240 = Device.Resolution.P240;
            device.setLoadingProfiles(true);
            if (profileInfoList == null) {
                device.setLoadingProfiles(false);
                return null;
            }
            if ( profileInfoList.size() == 0) {
                device.setLoadingProfiles(false);
                return null;
            }
            if (profileInfoList.size() == 1) {
                device.setLoadingProfiles(false);
            }

            ProfileInfo profileInfo = null;
            ProfileInfo profile240 = null;
            ProfileInfo profile480 = null;
            ArrayList<Device.Resolution> resolutionList = new ArrayList<>();

            for (Iterator iterator = profileInfoList.iterator(); iterator.hasNext(); ) {
                // profileInfo doubles as the loop variable, but every path below assigns it again
                // before it is returned. For example, given MJPEG 640x480 and H264 1280x720, the
                // MJPEG profile becomes profile240 and the 720 one is skipped.
                profileInfo = (ProfileInfo) iterator.next();
                String resolution = profileInfo.getResolution();
                String[] info = resolution.split("x");
                int reso = Integer.parseInt(info[1]);
                // A height of exactly 480 with MJPEG still lands in the P240 band, because the
                // band here follows the codec and not the height.
                if (profileInfo.getCodec().equals("MJPEG") && reso <= 480) {
                    if (profile240 == null || (profile240.compareProfile(profileInfo) < 0)) {
                        resolutionList.add(resolution240);
                        profile240 = profileInfo;
                    }
                } else if (profileInfo.getCodec().equals("H264") && reso <= 480 &&
                        (profile480 == null || (profile480.compareProfile(profileInfo) <  0))) {
                    resolutionList.add(resolution480);
                    profile480 = profileInfo;
                }

            }

            device.setSupportedResolutions(resolutionList);
            removeDuplicates(resolutionList);
            if (this.device.getSupportedResolutions() != null) {
                if (this.device.getSupportedResolutions().size() >= 1) {
                    this.device.setResolutionSupported(true);
                } else {
                    this.device.setResolutionSupported(false);
                }
            }
            // With no user resolution, the MJPEG profile wins unless only H264 exists. P720 and
            // P1080 map to null because this mode has no such bands, and any other value, P240
            // included, falls to the default.
            Device.Resolution ret = this.device.getResolution(); // keep user resolution
            if(ret == null) {
                if (profile240 == null && profile480 != null) {
                    profileInfo = profile480;
                } else {
                    profileInfo = profile240;
                }
            } else {
                switch (ret) {
                    case P480:
                        profileInfo = profile480;
                    break;
                    case P720:
                    case P1080:
                        profileInfo = null;
                    break;
                    default:
                        profileInfo = profile240;
                    break;
                }
            }
            AppLog.info(TAG, "chooseUsedProfileforCM",
                    "ProfileInfo = " + profileInfo);
            return profileInfo;
        }

        /**
         * Runs on its own thread so video setup is not held up. After five null tries 100 ms apart
         * it calls hasAudio, which updates only the device's connection state. Any exception, an
         * interrupt included, silently ends the thread.
         */
        protected void connectAudio() {
            new Thread() {
                @Override
                public void run() {
                    // try to open the audio stream up to 5 times
                    int retry = 5;
                    try {
                        while (retry > 0) {
                            InputStream is = openStream();
                            AppLog.info(TAG, "connectAudio",
                                    "audioStream == null? " + (is == null));
                            // Assigned before the null check, so getAudioStream always reflects
                            // the latest try.
                            audioStream = is;
                            if (audioStream != null) {
                                onAudioConnected();
                                return;
                            }
                            retry--;
                            AppLog.debug(TAG, "connectAudio",
                                    "Trace: retry audio stream, count = " + retry);
                            Thread.sleep(100);
                        }
                        // hasAudio's result is only logged; its effect is the connection state it
                        // sets.
                        boolean audioState = hasAudio();
                        AppLog.info(TAG, "connectAudio",
                                "audioState = " + audioState);
                    } catch (Exception e) {
                    }
                }
            }.start();
        }

        /**
         * Rebuilds the URL on every attempt. videoStream is left null when no URL could be made or
         * opening it threw.
         */
        protected void connectVideoStream() {
            String deviceModel = this.device.getModelName();
            streamUrl = null;
            if (this.device.isM940()) {
                streamUrl = buildStreamUrl();
            } else {
                streamUrl = getStreamUrl(deviceModel);
            }
            if (streamUrl != null && !streamUrl.equals("")) {
                try {
                    videoStream = ConnectionManager.this.openStream(streamUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    videoStream = null;
                    AppLog.error(TAG, "connectVideo",
                            "Exception: " + e.getMessage());
                }
            } else {
                videoStream = null;
            }
        }

        /**
         * Returns {channelId, Mode, Audio, Video_Size} read from a text reply made of key=value
         * pairs separated by <br>, or null if the request or parsing throws. For example,
         * "Mode=h264<br>Video_Size=320x240<br>Audio=on<br>" for channel "1" gives
         * {"1","h264","on","320x240"}.
         */
        protected String[] getMultimediaInfo(String ip, String channelId) {
            String uri = "http://" + ip + "/GetMultimedia.cgi" + "?CH=" + channelId;
            String[] parameters = new String[4];
            try {
                String ret = "";
                // Forcing the "String" content type is what lets the reply be cast to String
                // below; it is set back to empty once the reply is read.
                setForcedContentType("String");
                Object response = performRequest(uri, null, null, HttpConnector.getMethod);

                if (response != null && String.class.isInstance(response)) {
                    ret = (String) response;
                }
                setForcedContentType("");
                String strMode = "Mode=";
                String strAudio = "Audio=";
                String strVideoSize = "Video_Size=";
                int startIndex = ret.indexOf(strMode);
                startIndex += strMode.length();
                int endIndex = ret.indexOf("<br>", startIndex);
                String mode = ret.substring(startIndex, endIndex);

                // Video_Size is searched only after the end of the Mode value, while Audio is
                // searched from the start of the text.
                startIndex = ret.indexOf(strVideoSize, endIndex);
                startIndex += strVideoSize.length();
                endIndex = ret.indexOf("<br>", startIndex);
                String videoSize = ret.substring(startIndex, endIndex);

                startIndex = ret.indexOf(strAudio);
                startIndex += strAudio.length();
                endIndex = ret.indexOf("<br>", startIndex);
                String audio = ret.substring(startIndex, endIndex);

                parameters[0] = channelId;
                parameters[1] = mode;
                parameters[2] = audio;
                parameters[3] = videoSize;
                return parameters;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Opens the camera stream over plain HTTP and reads the first 128 bytes to spot a "not
         * found" or HTML 404 reply. A normal reply is rewound and returned. Otherwise the stream
         * is closed, the camera's digest preference is set to false, and the snapshot stream is
         * returned instead. It returns null when no command object is registered for the device
         * MAC.
         */
        protected InputStream openHttpStream() {
            SharedPreferences perferences = context.getSharedPreferences(
                    "dlink", Context.MODE_PRIVATE);
            int cameraId = device.getCameraId();
            perferences.getBoolean(cameraId + "_supportDigest", true);

            CameraCommands camCtrl = ComponentRegistry.getInstance().get(ConnectionManager.this.device.getMac());
            if (camCtrl == null) {
                AppLog.info(TAG, "getAudioInputStream",
                        "camCtrl not found, mac = " + ConnectionManager.this.device.getMac());
                return null;
            }
            camCtrl.setProtocol(ServerConfig.Protocol.ONLY_HTTP);
            InputStream inputStream = null;
            // With HTTPS security the audio stream is opened, otherwise the video stream. Either
            // one is buffered so mark and reset can undo the probe read.
            if (ConnectionManager.this.device.security.https) {
                inputStream = new BufferedInputStream(camCtrl.openAudioStream());
            } else {
                inputStream = new BufferedInputStream(camCtrl.openVideoStream());
            }
            byte[] buffer = new byte[128];
            try {
                // mark(128) matches the probe size, so reset can rewind exactly the bytes just
                // read.
                inputStream.mark(128);
                if (inputStream.read(buffer, 0, 128) > 0) {
                    // The whole buffer is decoded, but any unread zero bytes cannot make either
                    // contains test match.
                    String response = new String(buffer, "UTF-8").toLowerCase();
                    if (response.contains("not found") ||
                            (response.contains("html") && response.contains("404"))) {
                        inputStream.close();
                    } else {
                        inputStream.reset();
                        camCtrl.setProtocol(protocolMode);
                        return inputStream;
                    }
                } else {
                    // A read returning zero or end of stream counts as usable and is rewound and
                    // returned.
                    inputStream.reset();
                    camCtrl.setProtocol(protocolMode);
                    return inputStream;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(TAG, "getAudioInputStream",
                        "Exception: " + e.getMessage());
            }
            // Reached when the probe finds an error page or the read throws. commit() writes the
            // preference synchronously.
            perferences.edit().putBoolean(cameraId + "_supportDigest", false).commit();
            inputStream = camCtrl.openSnapshotStream();
            // protocolMode is restored on every path that returns a stream, but not on the early
            // null return.
            camCtrl.setProtocol(protocolMode);
            return inputStream;
        }

        protected InputStream getAudioStream() {
            return audioStream;
        }

        /**
         * Fetches stream_info.cgi and reports audio as unsupported when the aprofile11 value is
         * exactly G.726, when the stream is null, or on IOException; otherwise it reports support.
         * For example, in "aprofile11=G.726" the '=' is at index 10, so substring(11) is "G.726"
         * and the result is false. The result is also stored with setAudioAvailable.
         */
        protected boolean checkAudioSupport() {
            String urlStr = "";
            if (ConnectionManager.this.secure == true) { urlStr = "https://" + this.ip + ":" + this.httpsPort + "/config/stream_info.cgi"; }
            else { urlStr = "http://" + ip + ":" + port + "/config/stream_info.cgi"; }

            AppLog.info(TAG, "getAudioTypeG711StreamInfo",
                    "Url = " + urlStr);
            InputStream readStream = null;
            BufferedReader in = null;

            try {
                readStream = ConnectionManager.this.openStream(urlStr);
                String line;
                in = new BufferedReader(new InputStreamReader(readStream));

                if (readStream != null) {
                    // audio is unsupported only when profile 11 is G.726
                    while ((line = in.readLine()) != null) {
                        if (line.contains("aprofile11")) {
                            int index = line.indexOf("=");
                            String profile = line.substring(index + 1);
                            if (profile.equals("G.726")) {
                                device.setAudioAvailable(false);
                                return false;
                            }
                        }
                    }
                    device.setAudioAvailable(true);
                    return true;
                } else {
                    device.setAudioAvailable(false);
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                device.setAudioAvailable(false);
                return false;
            } finally {
                if (readStream != null) {
                    try {
                        readStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * The profile list is fetched only while the device has none, so it is effectively cached
         * until resetConnection clears it. A profile is chosen by the profile_mode resource.
         * Width, height and a numeric stream type are recorded on the device, and the profile path
         * gets a scheme, ip and port.
         */
        public String getStreamUrl(String deviceModel) {
            if (device.getProfileList() == null) {
                // A failed fetch stores null, so the next attempt fetches again.
                device.setProfileList(getVideoStreamInfo());
            }
            ProfileInfo profileInfo = null;
            if (context.getResources().getInteger(IntegerIds.profile_mode) == 1) {
                profileInfo = chooseProfile(device, device.getProfileList());
            } else {
                profileInfo = chooseProfileForCM(device, device.getProfileList());
            }
            device.setCurrentProfile(profileInfo);
            // A null choice is still stored as the current profile. Returning null makes
            // connectVideo report failure for this attempt.
            if (profileInfo == null) {
                AppLog.info(TAG, "getStreamURL",
                        "profile is null, model name = " + device.getModelName());
                return null;
            }

            String strResolution = profileInfo.getResolution();
            int width, height;
            {
                String[] info = strResolution.split("x");
                width = Integer.parseInt(info[0]);
                height = Integer.parseInt(info[1]);
            }
            AppLog.info(TAG, "getStreamURL",
                    "Width x Height = " + profileInfo.getResolution());
             // In two-band mode the device resolution follows the codec: MJPEG maps to P240 and
             // anything else to P480.
             if (context.getResources().getInteger(IntegerIds.profile_mode) != 1) {
                 if (profileInfo.getCodec().equals("MJPEG")) {
                     device.setResolution(Device.Resolution.P240);
                 } else {
                     device.setResolution(Device.Resolution.P480);
                 }
             }

            device.setWidth(width);
            device.setHeight(height);

            // Playback is checked first, then the model, then the legacy flag, then the codec.
            // Each branch sets its stream type number as shown.
            if (device.isPlayback()) {
                if (profileInfo.getCodec().equals("H264")) {
                    device.setStreamType(5);
                } else {
                    device.setStreamType(6);
                }
            } else {
                if (device.getModel() == DeviceModel.ALPHA) {
                    if (profileInfo.getCodec().equals("H264")) {
                        device.setStreamType(10);
                    } else {
                        device.setStreamType(1);
                    }
                } else if (device.getModel() == DeviceModel.APPRO) {
                    if (profileInfo.getCodec().equals("H264")) {
                        device.setStreamType(160);
                    } else {
                        device.setStreamType(161);
                    }
                } else if (device.isLegacyStream()) {
                    device.setStreamType(2);
                } else {
                    if (profileInfo.getCodec().equals("H264")) {
                        device.setStreamType(10);
                    } else {
                        device.setStreamType(1);
                    }
                }
            }
            String uri = profileInfo.getUrl();

            // use the cgi path instead of an mpt path
            if (uri.contains("mpt")) {
                // replace changes every "mpt" in the path, not just the first.
                uri = uri.replace("mpt", "cgi");
            }
            if (this.device.security.https) {
                uri = "https://" + ip + ":" + this.httpsPort + uri;
            } else {
                uri = "http://" + ip + ":" + port + uri;
            }
            AppLog.debug(TAG, "getStreamURL",
                    "uri = " + uri);
            return uri;
        }

        protected InputStream getVideoStream() {
            return videoStream;
        }

        /**
         * Sets up the inherited HTTP client and requests stream_info.cgi, turning vprofilenum and
         * the numbered vprofile keys into ProfileInfo objects. The client is given the host,
         * ports, the fixed user admin, the device password and the camera id as domain. A reply
         * without vprofilenum yields an empty list, and a request or parse exception yields null.
         */
        protected List getVideoStreamInfo() {
            String GetLiveViewLog = " GetLiveViewLog => getVideoStreamInfo ";
            long currentTime = System.currentTimeMillis();
            Date resultDate = new Date(currentTime);

            AppLog.debug(TAG, "getVideoStreamInfo",
                    GetLiveViewLog + dateFormat.format(resultDate));

            ServerConfig server = new ServerConfig();
            server.host = this.ip;
            // The server config gets the audio port, while setPort below receives the main port.
            server.port = this.audioPort;
            server.httpsPort = this.httpsPort;
            server.username = "admin";
            server.password = ConnectionManager.this.device.getPassword();
            server.context = context;
            server.domain = String.valueOf(ConnectionManager.this.device.getCameraId());
            if (ConnectionManager.this.secure == true) { server.protocol = ServerConfig.Protocol.ONLY_HTTPS; }
            else { server.protocol = ServerConfig.Protocol.ONLY_HTTP; }
            AppLog.info(TAG, "getVideoStreamInfo",
                    "===== " + (ConnectionManager.this.secure ? "ONLY_HTTPS" : "ONLY_HTTP"));
            // Recorded here so openHttpStream can restore the protocol after its probe.
            ConnectionManager.this.protocolMode = server.protocol;
            setServerConfig(server);
            setPort(port);
            setModel(ConnectionManager.this.model);
            List profileInfoList = null;
            try {
                List res = performHttpActionForList("/config/stream_info.cgi");
                Map<String, String> map = parseParams(res);
                if (map != null) {
                    profileInfoList = new ArrayList<ProfileInfo>();

                    String sizeStr = map.get("vprofilenum");
                    if (sizeStr != null) {
                        // Profiles are numbered from 1 to vprofilenum inclusive. For example,
                        // vprofilenum=2 reads vprofileres1, vprofile1, vprofileres2 and vprofile2.
                        int count = Integer.valueOf(sizeStr);
                        for (int i = 1; i < count + 1; i++) {
                            ProfileInfo profileInfo = new ProfileInfo();
                            profileInfo.setResolution(map.get("vprofileres" + i));
                            String mode = map.get("vprofile" + i);
                            // "264" is tested first, so any mode containing it is H264. A mode
                            // matching none of the three leaves the codec unset.
                            if (mode.contains("264")) {
                                profileInfo.setCodec("H264");
                            } else if (mode.contains("MJPEG")) {
                                profileInfo.setCodec("MJPEG");
                            } else if (mode.contains("MPEG4")) {
                                profileInfo.setCodec("MPEG4");
                            }
                            // support both vprofileurlX and vDprofileurlX
                            String url = map.get("vDprofileurl" + i); // default : vDprofileurlX
                            if (url == null) { // no vDprofileurlX
                                url = map.get("vprofileurl" + i);
                                AppLog.info("tagsecurity", "",
                                        "vDprofileurl=null");
                                AppLog.info("tagsecurity", "",
                                        " vprofileurl=" + url);
                            }
                            profileInfo.setUrl(url);

                            if (profileInfo.getCodec() != "MPEG4") {
                                profileInfoList.add(profileInfo);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(TAG, "getVideoStreamInfo",
                        "Exception: " + e.getMessage());
                return null;
            }
            AppLog.info(TAG, "getVideoStreamInfo",
                    "The profileInfoList is " + profileInfoList.toString());
            return profileInfoList;
        }

        /**
         * Requests audio settings as text and maps the reply to a connection state. A stopped
         * device, or a reply without yes, AudioEnable=1 or Audio=1, gives shutdown and false. A
         * reply with any of those markers gives normal and true. An exception gives timeout and
         * false.
         */
        protected boolean hasAudio() {
            AppLog.debug(TAG, "hasAudio", "start");
            // getAudioUrl's result is used here only for the log line.
            String ip =getAudioUrl();
            AppLog.info(TAG, "hasAudio", "IP =  " + ip);
            try {
                setForcedContentType("String");
                Object obj = performRequest("", null, null, HttpConnector.getMethod);
                String ret = "";

                if (obj != null && String.class.isInstance(obj)) {
                    ret = (String) obj;
                }

                setForcedContentType("");
                AppLog.info(TAG, "hasAudio", "ret = " + ret);
                // The stopped check comes before the reply checks, so a stopped device ends as
                // shutdown whatever the camera answers.
                if (device.isStopped()) {
                    device.setConnectionState(Device.ConnectionState.STATE_SHUTDOWN);
                    return false;
                } else if (ret.contains("yes")) {
                    device.setConnectionState(Device.ConnectionState.STATE_NORMAL);
                    return true;
                } else if (ret.contains("AudioEnable=1")) {
                    device.setConnectionState(Device.ConnectionState.STATE_NORMAL);
                    return true;
                } else if (ret.contains("Audio=1")) {
                    device.setConnectionState(Device.ConnectionState.STATE_NORMAL);
                    return true;
                } else {
                    device.setConnectionState(Device.ConnectionState.STATE_SHUTDOWN);
                    return false;
                }
            } catch (Exception e) {
                device.setConnectionState(Device.ConnectionState.STATE_TIMEOUT);
                return false;
            }
        }

        /**
         * Only camera-type devices connect; other types end the thread without any message. It
         * makes up to three connectVideo attempts back to back with no delay and stops at the
         * first success. A thrown exception counts as a failed attempt.
         */
        @Override
        public void run() {
            AppLog.debug(TAG, "ConnectThread", "start");
            if (Device.DeviceType.CAMERA_DEVICE == device.getDeviceType()) {
                boolean status = false;
                for(int i = 0; i < 3; i++) { // after 3 failed attempts, notify connect fail
                    try {
                        status = connectVideo();
                        if(status) break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.error(TAG, "ConnectThread",
                                "Exception: " + e.getMessage());
                    }
                }
                // CONNECT_FAIL is sent once, after all three attempts fail. Success was already
                // sent inside connectVideo.
                if(!status) notifyConnectState(MessageType.CONNECT_FAIL);
                return;
            }
        }

        /**
         * The URL depends on the model: the multimedia CGI for isM940, audiocfg.cgi for Alpha and
         * mic.cgi otherwise. isMultiPort is read first, so cachedProfile must be non-null, which
         * needs a tunnel manager in the constructor.
         */
        protected String getAudioUrl() {
            if (cachedProfile.isMultiPort()) {
                if (device.isM940()) {
                    return "http://" + ip + ":" + port + "/GetMultimedia.cgi";
                } else if (device.getModel() == DeviceModel.ALPHA) {
                    return "http://" + ip + ":" + port + "/audiocfg.cgi";
                } else {
                    return "http://" + ip + ":" + port + "/config/mic.cgi";
                }
            } else {
                if (device.isM940()) {
                    return "http://" + ip + ":" + port + "/GetMultimedia.cgi";
                } else if (device.getModel() == DeviceModel.ALPHA) {
                    return "http://" + ip + ":" + port + "/audiocfg.cgi";
                } else {
                    return "http://" + ip + ":" + port + "/config/mic.cgi";
                }
            }
        }

        /**
         * notify requires holding the monitor, hence the synchronized block. It wakes one thread
         * waiting on lock, if any.
         */
        protected void wakeUp() {
            synchronized (lock) {
                lock.notify();
            }
        }

        /**
         * Called on the audio thread, so the listener runs there and not on the thread that called
         * connect.
         */
        protected void onAudioConnected() {
            device.setConnectionState(Device.ConnectionState.STATE_NORMAL);
            if (listener2 != null) {
                listener2.onConnectState(MessageType.AUDIO_CONNECTED, device);
            }
        }

        /**
         * The listener is told first, and wakeUp follows only for CONNECT_SUCCESS.
         */
        protected void notifyConnectState(MessageType message) {
            if (listener2 != null) {
                listener2.onConnectState(message, device);
            }
            if (message == MessageType.CONNECT_SUCCESS) {
                wakeUp();
            }
        }
    }

    /**
     * Returns null before connect or after disconnect. Otherwise it returns whatever the current
     * thread has opened so far, which may still be null.
     */
    public InputStream getAudioStream() {
        if (connectThread == null) return null;
        return connectThread.getAudioStream();
    }

    public InputStream getVideoStream() {
        if (connectThread == null) return null;
        return connectThread.getVideoStream();
    }

    /**
     * An earlier thread is not stopped; only the reference is replaced.
     */
    private void startConnectThread(CameraInfo device, String ip, int audioPort, int httpsPort, int port) {
        connectThread = new ConnectThread(device, ip, audioPort, httpsPort, port);
        connectThread.start();
    }

    /**
     * Called on the caller's thread for the network and tunnel checks in connect(), and on
     * background threads for connect and audio results.
     */
    public interface ConnectionListener {
        void onConnectState(MessageType message, CameraInfo device);
    }

    /**
     * secure is fixed for the life of this instance. The tunnel worker is looked up only here, so
     * a tunnel created later is not seen.
     */
    public ConnectionManager(Context context, CameraInfo device, boolean secure, TunnelManager tunnelManager) {
        this.context = context;
        this.device = device;
        this.secure = secure;
        this.tunnelManager = tunnelManager;
        if(this.tunnelManager != null) {
            cachedProfile = tunnelManager.getTunnel(device.getCameraId());
        }
    }

    /**
     * Replaces only the outer device. A running thread keeps the CameraInfo it started with, but
     * its reads of the outer device (MAC lookup, password, camera id, https flag) see the new one.
     */
    public void setDevice(CameraInfo device) {
        this.device = device;
    }

    /**
     * Clearing the profile list makes the next getStreamUrl fetch stream_info.cgi again.
     */
    private void resetConnection() {
        device.setProfileList(null);
        device.setAudioAvailable(false);
    }

    public void setListener(ConnectionListener listener) {
        listener2 = listener;
    }

    /**
     * Closes only audio. The thread is dropped but not interrupted, so an attempt in progress can
     * still notify the listener.
     */
    public synchronized void disconnect(boolean reset) {
        if (connectThread != null) {
            connectThread.closeAudioStream();
            connectThread = null;
        }
        if (reset) {
            resetConnection();
        }
    }

    /**
     * Does nothing without a listener. With no network it reports AIRPLANE_MODE or NO_INTERNET.
     * When isTunnelEnabled is true the device's own ip and ports are used directly; otherwise the
     * tunnel manager's connection info for the camera id supplies them.
     */
    public synchronized void connect() {
        if (listener2 == null) {
            return;
        }
        try {
            if (WifiUtil.isNetworkConnectedOrConnecting(context) == false) {
                AppLog.info(TAG, "connect", "NetInfo isWifiAvailable NO");

                if (WifiUtil.isAirplaneModeOn(context)) {
                    AppLog.info(TAG, "connect", "NetInfo isAirplaneModeOn YES");
                    listener2.onConnectState(MessageType.AIRPLANE_MODE, device);
                } else {
                    AppLog.info(TAG, "connect", "NetInfo isAirplaneModeOn NO");
                    listener2.onConnectState(MessageType.NO_INTERNET, device);
                }
            } else {
                if (device.isTunnelEnabled()) {
                    int inport = device.getAudioPort();
                    int outport = device.getHttpsPort();
                    int httpPort = device.getHttpPort();

                    startConnectThread(device, device.getIp(), inport, outport, httpPort);
                } else {
                    // The camera id must be below 99999999 and the MAC exactly 12 characters. For
                    // example, id 99999999 or a 17-character MAC is rejected before any tunnel
                    // lookup.
                    if (device.getCameraId() >= 99999999 || !(device.getMac().length() == 12)) {
                        listener2.onConnectState(MessageType.Tunnel_Unexpected_Content, device);
                        return;
                    }
                    TunnelManager.ConnInfo ed =  tunnelManager.getConnInfo(device.getCameraId());
                    if (ed != null) {
                        // Tunnel local port 1 becomes the audio port, local port 2 the HTTPS port,
                        // and remote port 1 the main HTTP port.
                        startConnectThread(device, ed.getIp(), ed.getLocalPort(1), ed.getLocalPort(2), ed.getRemotePort(1));
                    } else {
                        listener2.onConnectState(MessageType.Tunnel_Establish_Fail, device);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions here are only logged, and the listener gets no message.
            e.printStackTrace();
            AppLog.error(TAG, "connect",
                    "Exception: " + e.getMessage());
        }
    }
}
