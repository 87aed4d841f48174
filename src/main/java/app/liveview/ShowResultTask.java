/*
 * Runs on the main thread after EncodeAudioTask and builds the final MP4 according to the mode.
 * Mode 0 muxes the video with the encoded audio, -1 muxes the video alone, and 1 merges the
 * temporary video-only MP4 with the AAC track. A zero result deletes the intermediate recordings,
 * records the saved path, exports or announces the file and shows a notification; any other result
 * shows an error.
 */
package app.liveview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import app.res.StringIds;
import app.audio2.AudioConverter;

class ShowResultTask implements Runnable {
    final EncodeAudioTask encodeTask;
    final int mode;

    ShowResultTask(EncodeAudioTask task, int mode){
        encodeTask = task;
        this.mode = mode;
    }
    @Override
    public void run() {
        // Stays -1 for any other mode, which leads to the error path.
        int result = -1;
        LiveviewFragment fragment = encodeTask.breakTask.fragment;

        if (mode == 0) {
            result = fragment.combineToMp4(encodeTask.videoPath, encodeTask.audioPath, encodeTask.outPath, encodeTask.width, encodeTask.height, (int) fragment.recordedSeconds);
        } else if (mode == -1) {
            result = fragment.combineToMp4(encodeTask.videoPath, "", encodeTask.outPath, encodeTask.width, encodeTask.height, (int) fragment.recordedSeconds);
        } else if (mode == 1) {
            AudioConverter converter = new AudioConverter((int) encodeTask.sampleRate, (int) encodeTask.bitRate, encodeTask.channels);
            result = converter.mergeTracks(fragment.tempMp4Path, encodeTask.audioPath, encodeTask.outPath);
        }
        if (result == 0) {
            fragment.deleteRecordings();

            // Skipped when the fragment is detached, even though the intermediate files were
            // already deleted.
            if(fragment.getActivity() != null) {
                fragment.lastSavedPath = fragment.outputPath;

                // On API 29 and later the output is copied to the BreakRecordTask path; older
                // versions show a toast and send a media scan broadcast instead.
                if (Build.VERSION.SDK_INT >= 29) {
                    fragment.copyRecording(fragment.outputPath, encodeTask.breakTask.path);
                } else {
                    String result_msg = fragment.getString(StringIds.saved_to) + " : " + fragment.outputPath;
                    fragment.showToast(result_msg);
                    //Refresh system album
                    fragment.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(fragment.outputPath))));
                }

                fragment.showRecordNotification();
            }
        } else {
            fragment.showErrorMessage();
        }
    }
}
