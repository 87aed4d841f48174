/*
 * A background step that turns the recorded WAV into AAC and picks how ShowResultTask should build
 * the final MP4. The mode stays -1 (video only) unless the audio is usable. On Android below API
 * 24 the native converter's return value becomes the mode. On API 24 and later, AudioConverter
 * encodes the audio and a video-only MP4 is built first, giving mode 1 only when both output files
 * exist.
 */
package app.liveview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import app.audio2.AudioConverter;

class EncodeAudioTask implements Runnable {
    final BreakRecordTask breakTask;
    final String videoPath;
    final String audioPath;
    final String outPath;
    final long sampleRate;
    final long bitRate;
    final int channels;
    final int width;
    final int height;
    final File file;

    EncodeAudioTask(BreakRecordTask task, File file, long sampleRate, long bitRate, int channels, int width, int height, String videoPath, String audioPath, String outPath){
        breakTask = task;
        this.file = file;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        this.channels = channels;
        this.width = width;
        this.height = height;
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.outPath = outPath;
    }
    @Override
    public void run() {
        int mode = -1;
        // Needs a non-null WAV of at least 50 bytes; a shorter or missing file leaves mode at -1.
        if(file != null && (file == null || file.length() >= 50)){
            if (Build.VERSION.SDK_INT < 24) {
                mode = breakTask.fragment.convertWavToAac(breakTask.fragment.rawAudioPath, breakTask.fragment.aacPath, (int) sampleRate, (int) bitRate, channels, 1);
            } else {
                AudioConverter converter = new AudioConverter((int) sampleRate, (int) bitRate, channels);
                converter.encodeToAac(breakTask.file, breakTask.fragment.aacPath);
                File aacFile = new File(breakTask.fragment.aacPath);
                // An empty audio path builds a video-only MP4 at tempMp4Path, which ShowResultTask
                // merges with the AAC later.
                int result = breakTask.fragment.combineToMp4(breakTask.fragment.videoPath, "", breakTask.fragment.tempMp4Path, width, height, (int)breakTask.fragment.recordedSeconds);
                File mp4File = new File(breakTask.fragment.tempMp4Path);
                if(aacFile.exists() && mp4File.exists() && result == 0)
                    mode = 1;
            }
        }

        // The known modes are posted to the main looper after 100 ms; any other native return
        // reports the error straight from this background thread.
        if(mode == 0 || mode == -1 || mode == 1) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable task = new ShowResultTask(this, mode);
            handler.postDelayed(task, 100);
        }
        else{
            breakTask.fragment.showErrorMessage();
        }
    }
}
