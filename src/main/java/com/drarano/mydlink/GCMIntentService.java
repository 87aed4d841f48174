/*
 * Receives push messages through the GCM library and tells the app's server when the registration
 * id is added or removed. For each message, it saves the text and the device number in static
 * fields. If the "openState" preference in "mydlink_gcm" is on, it then posts a status bar
 * notification. The notification id is taken from the device number, so each numbered device keeps
 * one notification, and a newer message replaces the older one.
 */
package com.drarano.mydlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.drarano.mydlink.gcm.ServerUtilities;
import com.drarano.mydlink.gui.LoginActivity;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.util.Loger;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	private static String msg;
	private static String mydlink_no;

	public GCMIntentService() {
		// Sender id passed to the GCM base class, which uses it when registering.
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Loger.d(TAG, "Device registered: regId = " + registrationId);
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Loger.d(TAG, "Device unregistered");
		// The server is told about removal only when the registration was recorded there earlier.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Loger.d(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Loger.d(TAG, "Received message");
		Bundle b = intent.getExtras();
		// Kept in static fields because generateNotification reads mydlink_no directly, so these
		// must be set before it is called.
		msg = b.getString("msg");
		mydlink_no = b.getString("num");
		Loger.d(TAG, "received message = " + msg
				+ "  mydlink no = " + mydlink_no);
		
		if(TextUtils.isEmpty(mydlink_no)){
			// "noNum" cannot be parsed as an integer, so such messages end up with notification id
			// 0.
			mydlink_no = "noNum";
		}
		
		SharedPreferences sp = context.getSharedPreferences("mydlink_gcm", Context.MODE_PRIVATE);
		// Notifications are off until the user turns on "openState".
		boolean openState = sp.getBoolean("openState", false);
		
		if (openState) {
			generateNotification(context, msg);
		}
	}

	private void playPushSound(Context context) {
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(context, alert);
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                // Plays the default notification sound on the ring stream, only preparing the
                // player when the ring volume is not zero.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
            }
            mMediaPlayer.start();   	// play
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Loger.d(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Loger.d(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Loger.d(TAG, "Received recoverable error: " + errorId);
		// The base class decides whether the error is retried.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message) {
		int icon = R.drawable.ic_stat_gcm;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(R.string.app_name);

		// A custom layout with icon, app name as title, message text and the time the message
		// arrived.
		RemoteViews contentView = new RemoteViews(
				context.getPackageName(), R.layout.status_bar_latest_event_content);
		
		contentView.setImageViewResource(R.id.icon, R.drawable.ic_stat_gcm);
		contentView.setTextViewText(R.id.title, title);
		contentView.setTextViewText(R.id.text, message);
		contentView.setLong(R.id.time, "setTime", when);
		
		notification.contentView = contentView;
		
		Intent notificationIntent;
		if(DeviceInfo.isTablet(context)){
			// Tablets open the login screen and phones open the phone main screen, each carrying
			// the device number and a notification marker.
			notificationIntent = new Intent(context, LoginActivity.class);
		}else{
			notificationIntent = new Intent(context, MainActivityForPhone.class);
		}
		
		// sound preference
		SharedPreferences sp = context.getSharedPreferences("mydlink_gcm", Context.MODE_PRIVATE);
		
		notificationIntent.putExtra("mydlink_no", mydlink_no);
		notificationIntent.putExtra("notification", true);
		
		// messages without a numeric mydlink number share id 0
		int notifyId;
		try {
			// Example: "12345" gives id 12345, while "noNum" or any non-numeric value gives 0.
			notifyId = Integer.parseInt(mydlink_no);
		} catch (NumberFormatException e) {
			notifyId = 0;
		}
		
		// Brings an existing instance of the activity to the top and delivers the intent to it,
		// instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Using notifyId as the request code gives each device its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes its extras on a repeat message.
		PendingIntent intent = PendingIntent.getActivity(context, notifyId,
				notificationIntent,	PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, intent);
		notification.contentIntent = intent;
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// The sound setting defaults to off, and then only the default lights are used.
		if (sp.getBoolean("openSound", false)) {
			notification.defaults = Notification.DEFAULT_SOUND;
		} else {
			notification.defaults = Notification.DEFAULT_LIGHTS;
		}

		notificationManager.notify(notifyId, notification);
	}
	
}
