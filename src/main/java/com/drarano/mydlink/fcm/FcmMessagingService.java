/*
 * Turns FCM data messages into either an in-app broadcast or a system notification, and
 * re-registers server-side push settings when the token changes. onMessageReceived stores msg and
 * num in static fields. The static showNotification takes the message and reads num for the
 * notification id and the launch intent, so a notification follows the latest push. onNewToken
 * keeps the previously saved token and asks PushTokenManager for the current one; TokenCallback
 * then signs in through a new OpenApiHelper with saved credentials. ResponseHandler steps through
 * the replies by response type: it collects device ids registered under the old token, passes them
 * to closePushNotify, and on a later reply sends them with the new token to enablePushNotify.
 */
package com.drarano.mydlink.fcm;

import app.model.DeviceInfo;
import app.model.ItemBatch;
import app.model.ItemQueue;
import app.model.Telemetry;

import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.liveview.DeviceUtils;
import com.drarano.mydlink.lite20.LaunchActivity;
import com.drarano.mydlink.lite20.LiteUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.push.PushTokenListener;
import app.push.PushTokenManager;

import app.session.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Receives FCM pushes, shows them as notifications (or forwards them as a broadcast
// while the app is running) and moves the push registrations to a new token.
public class FcmMessagingService extends FirebaseMessagingService
{
  /**
   * Device ids whose server-side session push token equals storedToken. Rebuilt on each response
   * of type 1204 and read again on type 1016 to build the enable list.
   */
  List deviceIds;

  OpenApiHelper apiClient;

  ResponseHandler responseHandler;

  private static String lastMessage = "";

  /**
   * Static so the static showNotification can read it. It becomes both the notification id and the
   * PendingIntent request code, so it must hold a decimal integer.
   */
  private static String mydlinkNo = "";

  String token = "";

  /**
   * Token saved under fcm_token before the refresh. Server sessions matching it are the ones
   * closed; it stays empty if nothing was saved.
   */
  String storedToken = "";

  /**
   * Posts under id parseInt(mydlinkNo): a second push for num "12" replaces the first one's
   * notification, while "13" adds another. A non-numeric num makes parseInt throw before notify is
   * reached, so nothing is posted and the exception lands in onMessageReceived's catch.
   */
  private static void showNotification(Context context, String message) {
    SharedPreferences preferences = context.getSharedPreferences("mydlink_fcm", 0);
    int sdkInt = Build.VERSION.SDK_INT;
    long currentTimeMillis = System.currentTimeMillis();
    NotificationManager notificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);

    String appTitle = context.getString(2131755319);
    int smallIcon = 2131231318;
    int largeIconRes = 2131231314;
    String packageName = context.getPackageName();

    // compareToIgnoreCase(...) == 0 is a case-insensitive equality test on the package name.
    // Packages other than the three checked keep the defaults set just above.
    if (packageName.compareToIgnoreCase("com.drarano.mydlinkplus") == 0) {
      appTitle = "mydlink+";
      smallIcon = 2131231318;
      largeIconRes = 2131231314;
    } else if (packageName.compareToIgnoreCase("com.mobilcom.mydlink") == 0) {
      appTitle = "md Kamera";
      smallIcon = 2131231318;
      largeIconRes = 2131231318;
    } else if (packageName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
      appTitle = context.getString(2131755340);
      smallIcon = 2131231323;
      largeIconRes = 2131231315;
    }

    // This legacy Notification with the custom RemoteViews layout ends up only as the builder's
    // public version. The notification actually posted is the one built from builder.
    Notification notification = new Notification(largeIconRes, message, currentTimeMillis);
    RemoteViews contentView = new RemoteViews(context.getPackageName(), 2131493181);
    contentView.setImageViewResource(2131296756, smallIcon);
    contentView.setTextViewText(2131297419, appTitle);
    contentView.setTextViewText(2131297375, message);
    contentView.setLong(2131297410, "setTime", currentTimeMillis);

    notification.contentView = contentView;
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
      .setSmallIcon(largeIconRes)
      .setContent(contentView);

    Intent intent = new Intent(context, LaunchActivity.class);
    intent.putExtra("mydlink_no", mydlinkNo);
    intent.putExtra("notification", true);
    intent.setFlags(268468224);

    Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), smallIcon);
    PendingIntent pendingIntent;
    // From API 31 a reused request code updates the existing PendingIntent's extras; older
    // versions get a one-shot intent. Both set FLAG_IMMUTABLE, since Android 12 and later require
    // mutability to be declared.
    if (sdkInt >= 31) {
      pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(mydlinkNo), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(mydlinkNo), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    notification.contentIntent = pendingIntent;
    notification.flags |= 16; // FLAG_AUTO_CANCEL

    if (!preferences.getBoolean("openSound", false)) {
      notification.defaults = Notification.DEFAULT_LIGHTS;
    }

    builder.setContentTitle(appTitle);
    builder.setContentText(message);
    builder.setSmallIcon(largeIconRes);
    builder.setLargeIcon(iconBitmap);
    builder.setAutoCancel(true);
    builder.setPublicVersion(notification);
    builder.setContentIntent(pendingIntent);

    if (sdkInt >= 26) {
      builder.setChannelId(context.getString(2131755812));
    } else {
      builder.setPriority(0);
    }

    Notification builtNotification = builder.build();

    int notifyId = Integer.parseInt(mydlinkNo);
    notificationManager.notify(notifyId, builtNotification);
    acquireWakeLock(context);

    if (!preferences.getBoolean("openSound", false)) {
      return;
    }

    // Runs after the notification is already posted: a one-second vibration where the hardware
    // exists, then the default notification ringtone. Any failure here is only logged.
    try {
      Vibrator vibrator = (Vibrator) context.getSystemService("vibrator");
      if (vibrator != null && vibrator.hasVibrator()) {
        vibrator.vibrate(1000L);
      }

      Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      RingtoneManager.getRingtone(context, sound).play();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The 3000 ms timeout makes the lock release itself, and no reference to it is kept. Any failure
   * to create or acquire it is logged and ignored.
   */
  public static void acquireWakeLock(Context context)
  {
    try
    {
      PowerManager powerManager = (PowerManager)context.getSystemService("power");
      PowerManager.WakeLock wakeLock = null;

      if (powerManager != null) {
        wakeLock = powerManager.newWakeLock(268435482, "GCM_PUSH");
      }

      if (wakeLock != null)
        wakeLock.acquire(3000L);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Drops messages with an empty data map, a missing or empty msg, or a missing or empty num. With
   * openState off (the default) nothing is shown. Example: {msg:"Motion", num:"12"} with openState
   * on and the main flag off posts notification 12; with the flag on it is broadcast instead.
   */
  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);

    if (message != null)
    {
      try {
        Map data = message.getData();

        if (data.size() <= 0) {
          return;
        }

        lastMessage = (String)data.get("msg");
        String num = mydlinkNo = (String)data.get("num");

        if (lastMessage != null) {
          // num and mydlinkNo hold the same reference. Testing num for null first lets the
          // short-circuit skip mydlinkNo.equals when it is null.
          if ((num == null) || (lastMessage.equals("")) || (mydlinkNo.equals(""))) {
            return;
          }

          SharedPreferences sharedPreferences = getSharedPreferences("mydlink_fcm", 0);
          boolean openState = sharedPreferences.getBoolean("openState", false);

          if (openState) {
            if (LiteUtils.getMainFlag()) {
              Intent intent = new Intent();
              intent.setAction(SessionManager.ACTION_PUSH_MESSAGE);
              intent.putExtra("msg", lastMessage);

              if (!mydlinkNo.isEmpty()) {
                intent.putExtra("num", mydlinkNo);
              }

              sendBroadcast(intent);
            } else {
              showNotification(this, lastMessage);
            }
          }
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Reads the old fcm_token before asking PushTokenManager for the current token, so storedToken
   * keeps the value that registrations are matched against. Nothing here writes fcm_token.
   */
  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    SharedPreferences sharedPreferences = getSharedPreferences("mydlink_fcm", 0);
    storedToken = sharedPreferences.getString("fcm_token", "");

    PushTokenManager.getInstance().requestToken(this, new TokenCallback());
  }

  class TokenCallback implements PushTokenListener
  {
    @Override
    public void onResult(boolean success)
    {
    }

    /**
     * Null or empty tokens are ignored. Two package names select PLUS_RETAIL and BABYCAM_RETAIL;
     * any other package gets LITE_RETAIL.
     */
    @Override
    public void onToken(String pushToken)
    {
      if ((pushToken != null) && (!pushToken.isEmpty())) {
        token = pushToken;
        String packageName = getPackageName();
        OpenApiHelper.AppEdition defaultEdition = OpenApiHelper.AppEdition.LITE_RETAIL;
        OpenApiHelper.AppEdition appEdition = packageName.compareToIgnoreCase("com.drarano.mydlinkplus") == 0 ?
                OpenApiHelper.AppEdition.PLUS_RETAIL : defaultEdition;

        if (packageName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0)
          appEdition = OpenApiHelper.AppEdition.BABYCAM_RETAIL;
        OpenApiHelper openApiHelper = new OpenApiHelper(FcmMessagingService.this, appEdition);
        apiClient = openApiHelper;
        openApiHelper.setEnabled(true);
        responseHandler = new ResponseHandler();
        apiClient.addCallback(responseHandler);
        SessionManager sessionManager = new SessionManager();
        UserAccount userData = DeviceUtils.getUserData(FcmMessagingService.this, sessionManager);

        // Signs in only when a saved user name and password are both non-empty. Otherwise no
        // request is made and the chain below never starts.
        if ((userData != null) && (userData.getUserName() != null) && (userData.getPassword() != null) && (!userData.getUserName().isEmpty()) && (!userData.getPassword().isEmpty())) {
          apiClient.loginWithPassword("api.cloud.example", userData.getUserName(), userData.getPassword(), 0);
        }
      }
    }
  }

  class ResponseHandler implements ApiCallback
  {
    /**
     * Advances one reply at a time: a 200 on type 1019 requests the user service, 1204 leads to
     * closePushNotify, 1016 to enablePushNotify, and 1015 unregisters the handler. A non-200 on
     * 1019 or 1204 also unregisters it, while 1016 does not check the status.
     */
    @Override
    public void onApiResult(int responseType, Object responseData)
    {
      OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse)responseData;

      if (responseType == 1019) {
        if (response.getStatusCode().intValue() == 200) {
          apiClient.getUserService(1);
        } else {
          apiClient.removeCallback(responseHandler);
        }
      } else if (responseType == 1204) {
        if (response.getStatusCode().intValue() == 200) {
          ItemQueue itemQueue = (ItemQueue)response.getData();

          if (itemQueue != null) {
            // Replaces any earlier list, then scans every item of every pending batch. Example:
            // sessions with tokens old, new and old again yield the first and third device ids
            // when storedToken is old.
            deviceIds = new ArrayList();
            Iterator iterator = itemQueue.getPending().iterator();

            while (iterator.hasNext()) {
              ItemBatch itemBatch = (ItemBatch)iterator.next();

              for (Telemetry telemetry : (List<Telemetry>) itemBatch.getItems()) {
                if (telemetry.session.getPushToken().equals(storedToken)) {
                  deviceIds.add(telemetry.session.getDeviceId());
                }
              }
            }

            // With no match nothing is sent and the handler stays registered.
            if (deviceIds.size() != 0) {
              List deviceList = new ArrayList();

              for (String deviceId : (List<String>) deviceIds) {
                DeviceInfo deviceInfo = new DeviceInfo();
                // Close entries carry the device id in the model field, storedToken in the
                // OS-version field and 0 as screen density.
                deviceInfo.setScreenDensity(0);
                deviceInfo.setModel(deviceId);
                deviceInfo.setOsVersion(storedToken);
                deviceInfo.setPlatform("android");
                deviceList.add(deviceInfo);
              }

              apiClient.closePushNotify(deviceList, 2);
            }
          }

        }
        else
        {
          apiClient.removeCallback(responseHandler);
        }

      }
      else if (responseType == 1016) {
        // Reuses deviceIds from the 1204 step. Enable entries mirror the close entries but carry 1
        // and the new token.
        if (deviceIds.size() != 0) {
          List deviceList = new ArrayList();

          for (String deviceId : (List<String>) deviceIds) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setScreenDensity(1);
            deviceInfo.setModel(deviceId);
            deviceInfo.setOsVersion(token);
            deviceInfo.setPlatform("android");

            deviceList.add(deviceInfo);
          }

          apiClient.enablePushNotify(deviceList, 3);
        } else {
          apiClient.removeCallback(responseHandler);
        }

      }
      else if (responseType == 1015) {
        apiClient.removeCallback(responseHandler);
      }
    }
  }
}
