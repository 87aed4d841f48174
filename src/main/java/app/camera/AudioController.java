/*
 * Singleton that builds camera audio URLs and runs audio, speaker, microphone and music requests
 * over HTTP, using helpers inherited from CameraHttpBase. The stream URL depends on the inherited
 * model field: ALPHA and APPRO each get their own path, and other models get a ULAW path. Each
 * request method starts a new thread, parses the reply into a Map and passes it to a callback. The
 * callback gets null if anything throws, and it always runs on the worker thread. The speaker
 * helpers build on getSpeaker and setSpeaker and reduce the reply's enable entry to an int or a
 * boolean.
 */
package app.camera;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.device.DeviceModel;
import app.net.Callback;

public class AudioController extends CameraHttpBase {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AudioController instance;

    private AudioController() {
        logTag = "AudioController";
    }

    public static AudioController getInstance() {
        if (instance == null) {
            instance = new AudioController();
        }
        return instance;
    }

    /**
     * Plain stream paths, picked in getAudioUrl: ALPHA uses audioPath, APPRO uses the ACAS path,
     * and any other model uses the ULAW path.
     */
    private static String audioPath = "/audio.cgi";
    private static String audioUlawPath = "/audio/ACAS-ULAW.cgi";
    private static String audioAcasPath = "/audio/ACAS.cgi";

    /**
     * Returns null instead of throwing when the stream can't be opened, so callers must check for
     * null; the exception is logged.
     */
    public InputStream getAudioStream() {
        try {
            return openStream(getAudioUrl());
        } catch (Exception e) {
            logError("getAudioStream", e);
        }
        return null;
    }

    public String getAudioUrl() {
        return buildHttpUrl(model == DeviceModel.ALPHA ? audioPath : model == DeviceModel.APPRO ? audioAcasPath
                : audioUlawPath);
    }

    /**
     * Paths for the digest stream, chosen by model in the same way as the plain ones.
     */
    private static String digestPath = "/dgaudio.cgi";
    private static String digestUlawPath = "/av2/ACAS-ULAW.cgi";
    private static String digestAcasPath = "/av2/ACAS.cgi";

    public InputStream getDigestAudioStream() {
        try {
            return openStream(getDigestAudioUrl());
        } catch (Exception e) {
            logError("getDigestAudioStream", e);
        }
        return null;
    }

    public String getDigestAudioUrl() {
        return buildHttpUrl(model == DeviceModel.ALPHA ? digestPath : model == DeviceModel.APPRO ? digestAcasPath
                : digestUlawPath);
    }

    /**
     * Same path choice as getDigestAudioStream, but the URL comes from buildHttpsUrl; a failure is
     * only printed, not logged, and the method returns null.
     */
    public InputStream getDigestAudioStreamFromPath() {
        try {
            return openStream(getDigestAudioPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDigestAudioPath() {
        return buildHttpsUrl(model == DeviceModel.ALPHA ? digestPath : model == DeviceModel.APPRO ? digestAcasPath
                : digestUlawPath);
    }

    private static String micPath = "/config/mic.cgi";
    private static String audioConfigPath = "/audiocfg.cgi";
    private static String multimediaPath = "/GetMultimedia.cgi";

    /**
     * Reads the microphone settings on a new thread. ALPHA reads the audio config path, DCS940L
     * reads the multimedia path and other models read the mic path; the callback gets the parsed
     * map, or null if the request or parsing throws.
     */
    public void getMicrophone(MapCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = model == DeviceModel.ALPHA ? audioConfigPath
                            : model == DeviceModel.DCS940L ? multimediaPath
                            : micPath;
                    Map param = parseParams(performHttpActionForList(path));
                    if (callback != null) {
                        callback.onResult(param);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    e.printStackTrace();
                    logError("getMicrophone", e);
                }
            }
        }.start();
    }

    private static String musicListPath = "/music/sys_music_list.cgi";

    /**
     * The items entry holds colon-separated names, which become a trimmed list. The callback gets
     * null when the request fails, when parsing yields no map or when the map has no items entry.
     */
    public void getMusicList(ListCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Map param = parseParams(performHttpActionForList(musicListPath));
                    List list = null;
                    if (param != null) {
                        String items = (String) param.get(itemsKey);
                        list = parseColonList(items);
                    }
                    if (callback != null) {
                        callback.onResult(list);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    e.printStackTrace();
                    logError("getMusicListFromCamera", e);
                }
            }
        }.start();
    }

    private static String musicPlayPath = "/music/sys_music_play.cgi";

    private static String musicStopPath = "/music/music_stop.cgi";

    /**
     * Sends the music stop path with no query and stores the parsed map, or the error message on
     * failure, in the inherited response object. That object goes to the callback in both cases.
     */
    public void getMusicStatus(Callback callback) {
        new Thread() {
            @Override
            public void run() {
                try {

                    String path = appendQuery(musicStopPath, null);
                    Map param = parseParams(performHttpActionForList(path));
                    response.payload = param;
                } catch (Exception e) {
                    e.printStackTrace();
                    response.message = getErrorMessage(e);
                }
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        }.start();
    }

    /**
     * The entries of data become the query of the play request; the callback gets the reply map,
     * or null on failure.
     */
    public void playSysMusic(Map data, MapCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = appendQuery(musicPlayPath, data);
                    Map param = parseParams(performHttpActionForList(path));
                    if (callback != null) {
                        callback.onResult(param);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    e.printStackTrace();
                    logError("getSysMusicPlay", e);
                }
            }
        }.start();
    }

    private static String speakerPath = "/config/speaker.cgi";

    /**
     * Reads the speaker settings map; getSpeakerEnabled builds on it.
     */
    public void getSpeaker(MapCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Map param = parseParams(performHttpActionForList(speakerPath));
                    if (callback != null) {
                        callback.onResult(param);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    e.printStackTrace();
                    logError("getSpeaker", e);
                }
            }
        }.start();
    }

    /**
     * Keys used in both the query maps sent and the reply maps read; they are public and static,
     * so changing one changes every request.
     */
    public static String enableKey = "enable";
    public static String volumeKey = "volume";
    public static String itemsKey = "items";

    /**
     * Passes 1 when enable is exactly yes, 2 for any other value, and -1 when the map or its
     * enable entry is missing, which includes a failed request.
     */
    public void getSpeakerEnabled(IntCallback callback) {
        getSpeaker(new MapCallback() {
            @Override
            public void onResult(Map data) {
                int result = parseYesNo(data, "yes");
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Sends the entries of data as the query of the speaker path; the callback gets the device's
     * reply map, or null on failure.
     */
    public void setSpeaker(Map data, MapCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = appendQuery(speakerPath, data);
                    Map param = parseParams(performHttpActionForList(path));
                    if (callback != null) {
                        callback.onResult(param);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    e.printStackTrace();
                    logError("setSpeaker", e);
                }
            }
        }.start();
    }

    /*
     * A value of 0 turns the speaker off.
     */
    public void setSpeakerVolume(int value, BooleanCallback callback) {
        // Example: value 0 sends enable=no and volume=0, and value 40 sends enable=yes and
        // volume=40. The callback reports true when the reply's enable is exactly yes or no,
        // whichever was sent, and false for any other value or a null reply. The try only guards
        // building the map, because request errors arrive later as a null reply.
        try {
            Map data = new HashMap();
            if (value == 0) {
                data.put(enableKey, "no");
                data.put(volumeKey, "0");
            } else {
                data.put(enableKey, "yes");
                data.put(volumeKey, String.valueOf(value));
            }
            setSpeaker(data, new MapCallback() {
                @Override
                public void onResult(Map result) {
                    boolean done = false;
                    if (parseYesNo(result, "yes") == 1 || parseYesNo(result, "no") == 1) {
                        done = true;
                    }
                    if (callback != null) {
                        callback.onResult(done);
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(false);
            }
            e.printStackTrace();
            logError("setSpeakerVolume", e);
        }
    }

    /**
     * Returns 1 if the enable value equals the given one, 2 if it differs,
     * and -1 if there is no enable value.
     */
    private int parseYesNo(Map data, String yes) {
        // Example: an enable value of no with yes="yes" gives 2, and a null map or a missing
        // enable key gives -1. The comparison is exact and case-sensitive on the value's toString.
        if (data != null) {
            Object obj = data.get(enableKey);
            if (obj != null) {
                String result = obj.toString();
                return result.equals(yes) ? 1 : 2;
            }
        }
        return -1;
    }

    /**
     * Splits at every colon and trims each piece, so "a: b:c" gives [a, b, c]. String.split drops
     * trailing empty pieces, so "a:b:" gives [a, b], while an empty input gives one empty entry;
     * null input returns null.
     */
    private List parseColonList(String value) {
        if (value == null) return null;
        List list = new ArrayList();
        String[] array = value.split(":");
        for (int i = 0; i < array.length; i++) {
            list.add(array[i].trim());
        }
        return list;
    }

    /**
     * These callbacks are invoked on the worker thread that made the request, not on the caller's
     * thread.
     */
    public interface MapCallback {
        void onResult(Map param);
    }

    public interface IntCallback {
        void onResult(int param);
    }

    public interface BooleanCallback {
        void onResult(boolean param);
    }

    public interface ListCallback {
        void onResult(List param);
    }
}
