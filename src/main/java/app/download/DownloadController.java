/*
 * Starts system downloads and listens for their completion broadcasts. The constructor gets the
 * DownloadManager, records an optional destination directory and registers the completion receiver
 * at once. enqueueDownload builds a request from a URL, title, description and file name, enqueues
 * it and keeps the returned id. unregister and register let the owner detach and reattach the same
 * receiver and filter.
 */
package app.download;

import app.log.AppLog;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadController {
    Context context;
    CompletionReceiver receiver;
    DownloadManager downloadManager;
    /**
     * An empty value makes enqueueDownload write to a file built from the file name alone instead
     * of a public external directory.
     */
    String destinationDir = "";
    IntentFilter filter;
    List completedIds;

    public DownloadController(Context context, String string) {
        this.context = context;
        completedIds = new ArrayList();
        // getSystemService can return null, which is why enqueueDownload checks this field first.
        downloadManager = (DownloadManager) context.getSystemService("download");
        receiver = new CompletionReceiver();
        // A null or empty argument leaves destinationDir empty.
        if (string != null && !string.isEmpty()) {
            destinationDir = string;
        }
        filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        // 2 = Context.RECEIVER_EXPORTED
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, 2);
            // Returning here keeps the receiver from being registered a second time by the call
            // below.
            return;
        }
        this.context.registerReceiver(receiver, filter);
    }

    /**
     * Arguments are the URL, title, description and file name; an empty file name is taken from
     * the URL.
     */
    public void enqueueDownload(String string, String string2, String string3, String string4) {
        if (downloadManager == null) return;
        Object object = Uri.parse(string);
        object = new DownloadManager.Request((Uri) object);
        ((DownloadManager.Request) object).setTitle(string2);
        ((DownloadManager.Request) object).setDescription(string3);
        try {
            if (string4.isEmpty()) {
                // Use the last path segment of the URL as the file name
                String[] parts = string.split("/");
                // For "x/y/clip.bin" the name becomes "clip.bin"; "x/y/" gives "y", because split
                // drops trailing empty strings.
                string4 = parts.length > 0 ? parts[parts.length - 1] : "";
            }
            if (destinationDir.isEmpty()) {
                ((DownloadManager.Request) object).setDestinationUri(Uri.fromFile(new File(string4)));
            } else {
                ((DownloadManager.Request) object).setDestinationInExternalPublicDir(destinationDir, string4);
            }
        } catch (Exception exception) {
            // A failure while choosing the destination, including a null file name, is only
            // logged, and the request is still enqueued.
            AppLog.logWarning("DownloadMgr", "== Download ==", exception.getMessage());
        }
        long l = downloadManager.enqueue((DownloadManager.Request) object);
        // The enqueue id is boxed into the list.
        completedIds.add(l);
    }

    public void unregister() {
        if (context == null || receiver == null) return;
        context.unregisterReceiver(receiver);
    }

    public void register() {
        if (receiver == null || filter == null || context == null) return;
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, 2);
            return;
        }
        context.registerReceiver(receiver, filter);
    }

    /**
     * Registered for DOWNLOAD_COMPLETE broadcasts by the constructor and by register.
     */
    private class CompletionReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
