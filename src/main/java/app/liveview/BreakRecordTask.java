/*
 * Takes a snapshot of the fragment's audio and video parameters when a recording ends, logs them
 * with the size of the WAV file, and then starts EncodeAudioTask on a new thread with the raw
 * video, AAC and output paths.
 */
package app.liveview;

import java.io.File;

import app.log.AppLog;

class BreakRecordTask implements Runnable {
    final LiveviewFragment fragment;
    final String path;
    final File file;
    BreakRecordTask(LiveviewFragment fragment, File file, String path){
        this.fragment = fragment;
        this.file = file;
        this.path = path;
    }
    @Override
    public void run() {
        long sampleRate = fragment.audioSampleRate;
        // Bit rate is sample rate times bit depth times channels, so 16000 × 16 × 1 gives 256000.
        long bitRate = fragment.audioSampleRate*fragment.audioBitDepth*fragment.audioChannels;
        int channel = fragment.audioChannels;
        int width = fragment.videoWidth;
        int height = fragment.videoHeight;
        File file2 = new File(fragment.wavPath);
        long wavLen = file2.length();
        String wavLenStr = "audio len=" + wavLen;
        AppLog.info(LiveviewFragment.LOG_TAG, "breakRecord", "Time="+fragment.recordedSeconds+" SR="+sampleRate+" BR="+bitRate+" CH="+channel+" FW="+width+" FH="+height+" WAV Len="+wavLenStr);

        String rawFile1 = fragment.videoPath;
        String rawFile2 = fragment.wavPath;
        String binFile = fragment.aacPath;
        String mp4File = fragment.tempMp4Path;
        String finalFile = new String(fragment.outputPath);

        // The AAC path becomes EncodeAudioTask's audio path and the WAV File becomes its file; run
        // returns at once without waiting for the encode.
        Thread thread = new Thread(new EncodeAudioTask(this, file2, sampleRate, bitRate, channel, width, height, rawFile1, binFile, finalFile));
        thread.start();
    }
}
