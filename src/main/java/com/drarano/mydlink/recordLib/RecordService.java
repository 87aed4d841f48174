/*
 * A bound service that takes recording requests as Messages through a Messenger and turns streamed
 * H.264 frames plus a recorded audio file into an MP4. A client registers with message 1, sends
 * frame chunks with message 3 that are appended to a per-client file, and ends with message 5.
 * Message 5 closes that file, encodes the audio to AAC, muxes it with the video, then publishes
 * the result and shows a notification. Per-client state sits in clientStates, keyed by the
 * hashCode of the client's replyTo Messenger. The temp-file paths, audio settings and frame size
 * are single service-wide fields that each stop overwrites.
 */
package com.drarano.mydlink.recordLib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.drarano.sw1.utils.aacc;
import com.drarano.sw1.utils.hhaa;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import app.audio2.AudioConverter;
import recorder.ResDrawables;
import recorder.ResStrings;
import app.tracking.LocalStorage;

public class RecordService extends Service{

    private final int noCodec = -1;
    private final int mjpegCodec = 0;
    private final int h264Codec = 1;

    /**
     * Holds the replyTo Messengers of registered clients; sendLog matches them to an id by
     * hashCode, and entries leave on message 2 or when a send throws RemoteException.
     */
    ArrayList clients= new ArrayList();
    /**
     * Set from the replyTo of the latest message handled, so helpers that log with it report to
     * whichever client spoke last.
     */
    int currentClientId= 0;

    /**
     * Intermediate and result paths of the most recent stop; clearTempFiles and the delayed mux
     * step read these fields rather than per-client values.
     */
    private String rawAudioPath="";
    private String h264Path="";
    private String wavPath="";
    private String aacPath="";
    private String videoMp4Path="";
    private String outputPath="";
    private String lastRecordPath="";

    /**
     * Defaults only; message 5 replaces them from LocalStorage before encoding.
     */
    private long sampleRate=8000;
    private long bitRate=176000;
    private int channelCount=1;
    /**
     * Overwritten by record_fw and record_fh of each stop message and passed to the muxer.
     */
    private int videoWidth=320;
    private int videoHeight=480;
    private int recordTime = 10;


    /**
     * Stop messages carry the codec as an int compared with ordinal(), so H264 matches type 1; the
     * constant order matters.
     */
    public enum VideoCodec {
        MJPEG,
        H264
    }

    //region ClientState
    class ClientState{
        /**
         * Recording state for one client; outputDir is recomputed on every getOutputDir call
         * rather than cached.
         */
        private String outputDir;
        String baseDir;
        String fileName;
        /**
         * Opened by writeRecordData on the first frame and reused for later frames; message 5
         * flushes and closes it.
         */
        BufferedOutputStream outputStream;
        VideoCodec codec;
        String filePath;
        String h264FilePath;            //salvar somente o path quando for h264
        int clientId;
        /**
         * The latest chunk only, set by message 3 just before writeRecordData writes it.
         */
        byte[] frameData;

        public ClientState(int clientId){
            this.clientId=clientId;
        }

        public String getOutputDir()
        {
            // ensureDirPath creates the whole baseDir chain, while mkdir adds just the last level;
            // e.g. baseDir "/sd/rec" and fileName "clip" give "/sd/rec/clip/".
            outputDir = ensureDirPath(baseDir)+fileName+"/";
            File dir= new File(outputDir);
            if(!dir.exists()){
                dir.mkdir();
            }
            return outputDir;
        }
    }
    // endregion

    HashMap clientStates;

    private void showNotification() {
        String strMessage = getString(ResStrings.notifyMessage);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(lastRecordPath), "video/*");
        PendingIntent pendingIntent = null;
        // From Android S a PendingIntent must declare mutability, hence FLAG_IMMUTABLE; both
        // branches use request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        }
        else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        Notification.Builder notification = new Notification.Builder(this);
        notification.setSmallIcon(ResDrawables.smallIcon);
        notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), ResDrawables.largeIcon));
        notification.setTicker(strMessage);
        notification.setWhen(System.currentTimeMillis());
        notification.setContentTitle(getString(ResStrings.savedTitle));
        notification.setContentText(strMessage);
        notification.setContentIntent(pendingIntent);
        notification.setAutoCancel(true);

        // From Android O a notification needs a channel id; older versions take a priority
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(getString(ResStrings.channelId));
        }
        else {
            notification.setPriority(Notification.PRIORITY_DEFAULT);
        }
        Notification n= notification.getNotification();
        // A fixed id makes each new saved recording replace the previous notification.
        notificationManager.notify(ResStrings.notificationId, n);
    }

    /**
     * Passes the video file, audio file, output path, frame size and time to hhaa's laK5foWN and
     * returns its int unchanged; callers treat 0 as success, and an empty aFile is used for a
     * video-only file.
     */
    int combineToMp4(String vFile, String aFile, String oFile,int fw, int fh, int time){
        hhaa c = new hhaa();

        sendLog(6, currentClientId, "start toMp4");

        int out = c.laK5foWN(vFile, aFile, oFile, fw, fh, time);

        sendLog(6, currentClientId, "end toMp4 result="+out);
        sendLog(6, currentClientId, "combine2mp4 => vFile="+ vFile +" aFile="+ aFile +" oFile="+ oFile +" fw="+fw+" fh="+fh+" time="+time);

        return out;
    }

    /**
     * Sends the same what=7 "MSG_DONE" as success, so the client learns the stop has finished
     * either way; the failure shows only in the toast.
     */
    void onRecordError(){
        sendLog(7, currentClientId, "MSG_DONE");
        clearTempFiles();
        notifyMediaAndToast(getString(ResStrings.recordFailed), outputPath);
    }

    /**
     * Copies oFile into Pictures/mydlink/<fileName>.mp4 on external storage through
     * FileChannel.transferFrom, deletes the source, then scans and toasts the copy. lastRecordPath
     * is set first so the following showNotification opens the copy. A missing oFile does nothing,
     * and an exception clears temp files and posts a failure toast.
     */
    void moveToGallery(String oFile, String fileName){
        try {
            String pathOut= Environment.getExternalStorageDirectory().getPath() + "/Pictures/mydlink/"+fileName+".mp4";
            lastRecordPath=pathOut;
            File file = new File(oFile);
            File newFile = new File(pathOut);
            if (file.exists()) {
                FileChannel src = new FileInputStream(file).getChannel();
                FileChannel dst = new FileOutputStream(newFile).getChannel();
                // Copies from position 0 for src.size() bytes, that is, the whole file.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                file.delete();
                notifyMediaAndToast(getString(ResStrings.savedTitle)+" : "+pathOut, pathOut);
            }
        }
        catch (Exception e){
            clearTempFiles();
            final String msg = getString(ResStrings.recordFailed) + " : " + e.getMessage();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * outputPath is not in the list, so the finished MP4 survives cleanup.
     */
    void clearTempFiles(){
        deleteTempFile(rawAudioPath);
        deleteTempFile(h264Path);

        deleteTempFile(wavPath);
        deleteTempFile(aacPath);
        deleteTempFile(videoMp4Path);
    }

    /**
     * Missing files are skipped and errors only printed, so cleanup continues through the other
     * paths.
     */
    void deleteTempFile(String fileName){
        try {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates every missing level, then returns the path with exactly one trailing slash, since
     * File drops a trailing separator: "/sd/rec/" and "/sd/rec" both give "/sd/rec/".
     */
    String ensureDirPath(String path){
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }

        return f.getPath()+"/";
    }

    /**
     * Deletes the per-file directory only for MJPEG clients; H264 output and unknown ids are left
     * alone.
     */
    void removeClientDirectory(int clientId){
        RecordService.ClientState cs= (RecordService.ClientState) clientStates.get(clientId);
        if (cs!=null) {
            if (cs.codec == VideoCodec.H264) {
                //do nothing
            }
            else if(cs.codec == VideoCodec.MJPEG) {
                // getOutputDir creates the directory if needed, so the delete works on an existing
                // path.
                String outDir=cs.getOutputDir();
                if (outDir!=null) {
                    deleteRecursive(new File(outDir));
                }
            }
        }
    }

    // write data to existing output stream or create it before
    void writeRecordData(int clientId){
        // A stream write failure is printed and that chunk is dropped; later chunks still go to
        // the same stream.
        RecordService.ClientState cs= (RecordService.ClientState) clientStates.get(clientId);
        if (cs!=null) {
            byte[] d = cs.frameData;
            BufferedOutputStream fo = cs.outputStream;

            if (fo != null) {
                if (d != null) {
                    try {
                        fo.write(d, 0, d.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else{
                try {
                    // e.g. baseDir "/sd/rec" and fileName "clip.h264" give "/sd/rec/clip.h264",
                    // the same path message 3 stores in h264FilePath. FileOutputStream truncates
                    // an existing file, so a new recording starts empty.
                    String path= ensureDirPath(cs.baseDir)+cs.fileName;
                    FileOutputStream stream= new FileOutputStream(path);
                    fo= new BufferedOutputStream(stream);
                    cs.outputStream= fo;
                    cs.filePath=path;

                    if (d != null) {
                        try {
                            fo.write(d, 0, d.length);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks the list backwards so that removing a dead Messenger does not skip the next entry.
     * Type 6 carries log lines and type 7 the done signal, with the text under "msg".
     */
    void sendLog(int type, int clientId, String msg){
        for (int i= clients.size()-1; i>=0; i--) {
            Messenger mMessenger= (Messenger) clients.get(i);
            if (mMessenger.hashCode()==clientId) {
                Message resMsg = new Message();
                resMsg.what = type;
                Bundle resBundle = new Bundle();
                resBundle.putString("msg", msg);
                resMsg.setData(resBundle);
                try {
                    mMessenger.send(resMsg);
                } catch (RemoteException e) {
                    clients.remove(mMessenger);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both steps need the main thread; the broadcast asks the media scanner to index ofile before
     * the toast is shown.
     */
    void notifyMediaAndToast(final String strMessage, final String ofile){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(ofile))));
                Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passes the paths and settings to aacc's dgOn7vEA and returns its int; the stop path uses it
     * only below Nougat, with 1 as the last argument.
     */
    int encodeAac(String wavfilepath, String aacfilepath, int sampleRateVal, int bitRateVal, int channelCountVal, int isVbr) {
        aacc ae = new aacc();

        sendLog(6, currentClientId, "start toAac");

        int out = ae.dgOn7vEA(wavfilepath, aacfilepath, sampleRateVal, bitRateVal, channelCountVal, isVbr);

        sendLog(6, currentClientId, "end toAac result="+out);
        sendLog(6, currentClientId, "wav2aac => wav="+wavfilepath+",aac="+aacfilepath+",sr="+sampleRateVal+",br="+bitRateVal+",ch="+channelCountVal+",adts="+isVbr);

        return out;
    }

    /**
     * The binder handed out by onBind; Messages are handled one at a time in arrival order by
     * ServiceHandler.
     */
    final Messenger messenger = new Messenger(new ServiceHandler());

    public RecordService() {
        super();
        // Keys are Integer hashCodes of client Messengers, values ClientState.
        clientStates= new HashMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // showNotification relies on this field, so it works only after onCreate.
        notificationManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {

    }

    NotificationManager notificationManager;

    /**
     * Dispatches on msg.what: 1 add client, 2 remove, 3 frame chunk, 4 ignored, 5 stop. Messages
     * 1, 2, 3 and 5 read msg.replyTo, so clients must set it.
     */
    class ServiceHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:{
                    // add client
                    clients.add(msg.replyTo);
                    currentClientId= msg.replyTo.hashCode();
                    ClientState cs= new ClientState(currentClientId);
                    // Registering again under the same id replaces the old state with an empty
                    // one.
                    clientStates.put(currentClientId, cs);

                    sendLog(6, msg.replyTo.hashCode(), "MSG_ADD_CLIENT id="+msg.replyTo.hashCode());
                }
                break;
                case 2:{
                    // remove client
                    clients.remove(msg.replyTo);
                    currentClientId= msg.replyTo.hashCode();
                    clientStates.remove(currentClientId);

                    sendLog(6, msg.replyTo.hashCode(), "MSG_REMOVE_CLIENT id="+msg.replyTo.hashCode());
                    removeClientDirectory(currentClientId);
                }
                break;
                case 3:{
                    // write a frame of record data
                    try {
                        Bundle b = msg.getData();
                        if(b != null){
                            // Bundle keys: recordData is the chunk, filename the name without
                            // extension, pathrec the target directory.
                            byte[] recbuff = b.getByteArray("recordData");
                            String fileName = b.getString("filename");
                            String pathrec = b.getString("pathrec");
                            currentClientId= msg.replyTo.hashCode();
                            ClientState cs= (ClientState) clientStates.get(currentClientId);
                            // Every chunk re-sets these, so the last chunk's names win; e.g.
                            // "clip" under "/sd/rec" gives fileName "clip.h264" and h264FilePath
                            // "/sd/rec/clip.h264".
                            cs.codec = VideoCodec.H264;
                            cs.fileName = fileName+".h264";
                            cs.frameData = recbuff;
                            cs.baseDir= pathrec;
                            cs.h264FilePath= ensureDirPath(pathrec)+fileName+".h264";
                            writeRecordData(currentClientId);
                        }
                    }
                    catch (Exception e){
                        // Any exception, including no state for the sender, drops that chunk.
                        e.printStackTrace();
                    }
                }
                break;
                case 4:
                    // accepted without any action
                    break;
                case 5:{
                    // stop record
                    Bundle b = msg.getData();
                    if(b != null){
                        currentClientId= msg.replyTo.hashCode();
                        int type = b.getInt("type");
                        final String fileName = b.getString("filename");
                        String pathrec = b.getString("pathrec");
                        ClientState cs= (ClientState) clientStates.get(currentClientId);

                        // fileName loses the .h264 suffix here and becomes the base of the MP4
                        // name; the already open stream is unaffected.
                        cs.fileName= fileName;
                        cs.baseDir= pathrec;
                        videoWidth=b.getInt("record_fw");
                        videoHeight=b.getInt("record_fh");

                        // Only type 1 with an open stream is processed; any other type or a client
                        // that sent no frames gets no reply.
                        if (type == VideoCodec.H264.ordinal()) {        //h264
                            cs.codec = VideoCodec.H264;
                            BufferedOutputStream out = cs.outputStream;
                            if (out != null) {
                                final String h264FilePathCl = cs.h264FilePath;
                                try {
                                    sendLog(6, currentClientId, "MSG_STOP_RECORD id="+currentClientId);
                                    // Flushing before close pushes buffered tail bytes into the
                                    // file before it is muxed.
                                    out.flush();
                                    out.close();
                                    boolean result = false;

                                    // Temp names are fixed within baseDir, so recordings in the
                                    // same directory share them.
                                    final String rawAudioPathCl= cs.baseDir+"/audio.raw";
                                    final String wavPathCl= cs.baseDir+"/audio.wav";
                                    final String aacPathCl= cs.baseDir+"/audio.aac";
                                    final String videoMp4PathCl= cs.baseDir+"/video.mp4";
                                    final String outPathCl= cs.baseDir+cs.fileName+".mp4";

                                    // Copied into the service-wide fields that clearTempFiles and
                                    // the delayed step below read.
                                    rawAudioPath= new String(rawAudioPathCl);
                                    wavPath= new String(wavPathCl);
                                    aacPath= new String(aacPathCl);
                                    h264Path= new String(h264FilePathCl);
                                    videoMp4Path= new String(videoMp4PathCl);
                                    outputPath= new String(outPathCl);

                                    LocalStorage l = new LocalStorage(getApplicationContext());

                                    // Settings come from LocalStorage section "REC" under TIME,
                                    // SR, BR and CH, parsed as integers.
                                    recordTime = Integer.valueOf(l.get("REC", "TIME"));
                                    sampleRate = Integer.valueOf(l.get("REC", "SR"));
                                    bitRate = Integer.valueOf(l.get("REC", "BR"));
                                    channelCount = Integer.valueOf(l.get("REC", "CH"));

                                    sendLog(6, currentClientId, "mTime="+recordTime+" mSR="+sampleRate+" mBR="+bitRate+" mCH="+channelCount);
                                    File checkAudio = new File(wavPath);
                                    long dataSize = checkAudio.length();
                                    String s = "audio len=" + dataSize;
                                    sendLog(6, currentClientId, s);
                                    int vres = -1;
                                    // A wav under 50 bytes or a recording time of 0 selects mode
                                    // -1, video without audio; e.g. 30 bytes leads to mode -1.
                                    if (dataSize < 50 || recordTime == 0) {
                                        vres = -1;
                                    } else {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                            // below Nougat the raw audio is encoded by the native AAC encoder
                                            vres = encodeAac(rawAudioPath, aacPath, (int) sampleRate, (int) bitRate, channelCount, 1);
                                        } else {
                                            // from Nougat on: encode the raw audio to AAC and build the video MP4 without audio
                                            AudioConverter ad = new AudioConverter((int) sampleRate, (int) bitRate, channelCount);
                                            // Mode 1 needs all three: the AAC file exists, the
                                            // video-only MP4 exists and combineToMp4 returned 0;
                                            // otherwise mode -1.
                                            ad.encodeToAac(new File(rawAudioPath), aacPath);
                                            File cutAudio = new File(aacPath);
                                            boolean rtc = cutAudio.exists();
                                            result = rtc;
                                            int vres2 = combineToMp4(h264Path, "", videoMp4Path, videoWidth, videoHeight, recordTime);
                                            boolean vtc = new File(videoMp4Path).exists();
                                            if (result && vtc && vres2 == 0) {
                                                vres = 1;
                                            } else {
                                                vres = -1;
                                            }
                                        }
                                    }
                                    // Any other value, possible only from encodeAac below Nougat,
                                    // fails at once.
                                    if (vres == 0 || vres == -1 || vres == 1) {
                                        final int mode = vres;
                                        // The final step runs on the main looper 100 ms later.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Stays -1 when recordTime is 0, so that case
                                                // reports failure.
                                                int vres = -1;
                                                if (recordTime != 0) {
                                                    if (mode == 0) {
                                                        // combine the video with the AAC audio
                                                        vres = combineToMp4(h264Path, aacPath, outputPath, videoWidth, videoHeight, recordTime);
                                                    } else if (mode == -1) {
                                                        // combine the video without audio
                                                        vres = combineToMp4(h264Path, "", outputPath, videoWidth, videoHeight, recordTime);
                                                    } else if (mode == 1) {
                                                        // mux the video MP4 with the AAC audio
                                                        AudioConverter ad = new AudioConverter((int) sampleRate, (int) bitRate, channelCount);
                                                        // mergeTracks must return 0 for success, the same
                                                        // test as combineToMp4.
                                                        vres = ad.mergeTracks(videoMp4Path, aacPath, outputPath);
                                                    }
                                                }
                                                if (vres == 0) {
                                                    sendLog(7, currentClientId, "MSG_DONE");
                                                    lastRecordPath = outputPath;
                                                    clearTempFiles();

                                                    // From API 29 the MP4 is copied into the gallery and
                                                    // the notification points at the copy; earlier it is
                                                    // scanned in place.
                                                    if (Build.VERSION.SDK_INT >= 29) {
                                                        moveToGallery(outputPath, fileName);
                                                    } else {
                                                        String strMessage = getString(ResStrings.savedTitle)+" : "+outputPath;
                                                        notifyMediaAndToast(strMessage, outputPath);
                                                    }
                                                    showNotification();
                                                } else {
                                                    onRecordError();
                                                }
                                            }
                                        }, 100);
                                    } else {
                                        onRecordError();
                                    }

                                } catch (IOException e) {
                                    // Any IOException from closing the stream or the synchronous
                                    // steps ends as a failure reply and toast.
                                    onRecordError();
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;

                default:
                    // Other what values go to Handler's default handling.
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
