/*
 * Handles incoming push messages that carry a text ("msg") and a device number ("num"). Messages
 * are processed only when the openState preference is set. If the app is running, the message goes
 * out as a broadcast; otherwise a system notification is posted under the device number, with
 * vibration and sound when openSound is set.
 */
package com.drarano.mydlink.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.drarano.mydlink.R;
import com.drarano.mydlink.lite20.AppState;
import com.drarano.mydlink.lite20.LaunchActivity;
import com.drarano.mydlink.lite20.LiteData;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmListener extends GcmListenerService {
    private static String TAG = "GcmListener";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        // Both values are kept in static fields; showNotification reads deviceNo from there, so
        // the notification always uses the number of the most recent message.
        message = data.getString("msg");
        deviceNo = data.getString("num");
        Log.d(TAG, "received message = " + message + "  mydlink no = " + deviceNo);

        // A message missing either field is dropped silently.
        if (message != null && deviceNo != null) {
            SharedPreferences prefs = getSharedPreferences("mydlink_gcm", 0);
            // openState defaults to false, so nothing is delivered until that preference has been
            // set to true.
            boolean openState = prefs.getBoolean("openState", false);
            if (openState) {

                boolean isAppRunning = AppState.isRunning();
                // If the app is running, hand the message to it by broadcast
                if (isAppRunning) {
                    Intent intent = new Intent();
                    intent.setAction(LiteData.ACTION_NOTIFICATION);
                    intent.putExtra("msg", message);
                    // An empty device number is left out of the broadcast extras.
                    if (!deviceNo.isEmpty())
                        intent.putExtra("num", deviceNo);

                    sendBroadcast(intent);
                }
                // Else, show the notification
                else {
                    showNotification(this, message);
                }
            }
        }
    }

    private static String message;
    private static String deviceNo;

    @SuppressWarnings("deprecation")
    private static void showNotification(Context context, String msg) {

        SharedPreferences prefs = context.getSharedPreferences("mydlink_gcm", 0);
        int icon = R.drawable.ic_stat_gcm2;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence contentTitle = context.getString(R.string.app_name);
        String pkg = context.getPackageName();
        // Two package names get their own title, and the second also its own icon; every other
        // package keeps the app name and the default icon.
        if (pkg.compareToIgnoreCase("com.drarano.mydlinkplus") == 0) {
            contentTitle = "mydlink+";
        } else if (pkg.compareToIgnoreCase("com.mobilcom.mydlink") == 0) {
            icon = R.drawable.icon;
            contentTitle = "md Kamera";
        }
        CharSequence contentText = msg;
        Notification notification = new Notification(icon, contentText, when);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.status_bar_latest_event_content);
        contentView.setImageViewResource(R.id.icon, icon);
        contentView.setTextViewText(R.id.title, contentTitle);
        contentView.setTextViewText(R.id.text, contentText);
        contentView.setLong(R.id.time, "setTime", when);

        notification.contentView = contentView;

        android.support.v4.a.c.d mBuilder = new android.support.v4.a.c.d(context).a(icon).a(contentView);
        Intent notificationIntent = new Intent(context, LaunchActivity.class);
        notificationIntent.putExtra("mydlink_no", deviceNo);
        notificationIntent.putExtra("notification", true);
        // NEW_TASK is needed when starting an activity from a service context; CLEAR_TASK makes
        // the launch replace any existing task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The device number is parsed as an int and used as both request code and notification id.
        // For example, "12345" gives id 12345, so a newer message for the same device replaces its
        // notification and updates the intent extras. A number that does not parse throws here,
        // and nothing is posted.
        PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(deviceNo), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notification.contentIntent = contentIntent;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Check notification sound open or not
        boolean openSound = prefs.getBoolean("openSound", false);
        // With sound turned off, only the default lights are requested.
        if (!openSound) {
            notification.defaults = Notification.DEFAULT_LIGHTS;
        }

        mBuilder.a(notification);
        mBuilder.a(contentIntent);
        Notification result = mBuilder.a();
        // notify receives the value returned by mBuilder.a(), under the same device-number id as
        // the pending intent.
        notificationManager.notify(Integer.parseInt(deviceNo), result);

        // Vibrate and play the default notification sound
        if (openSound) {
            try {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()) {
                    v.vibrate(1000);
                }
                Uri notification_wav = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification_wav);
                r.play();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
