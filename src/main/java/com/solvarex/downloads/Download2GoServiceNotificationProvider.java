/*
 * Gives the download service its foreground notifications. initialize() must run before
 * setDefaultNotification(), which reads the stored context to look up the channel of the
 * notification it is given and records that notification and channel id.
 * getForegroundNotification() returns the stored default when there is no intent and otherwise
 * builds a new ongoing notification, first creating a low-importance channel if none is recorded.
 * shouldUpdateNotification() tells the caller whether an update is wanted at all.
 */
package com.solvarex.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;

import nz.co.skygo.R;

public class Download2GoServiceNotificationProvider implements IForegroundNotificationProvider {

  private NotificationChannel notificationChannel = null;
  private String channelId = "";
  private Notification notification = null;
  private Context context;

  @Override
  public boolean shouldUpdateNotification(Context context, Intent intent) {
    String action = intent != null ? intent.getAction() : null;
    Log.d("Download2GoServiceNotificationProvider", "got action: " + action);

    // An update is requested only when context, intent and its action are all non-null.
    return (context == null || intent == null || action == null) ? false : true;
  }

  @Override
  public void initialize(Context c) {
    Log.d("Download2GoServiceNotificationProvider", "Preparing Notification Provider");
    context = c;
  }

  @Override
  public void setDefaultNotification(Notification notification) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      String appNotificationChannel = notification.getChannelId();

      // Skips the lookup when a notification and channel are already held and the new notification
      // uses the same channel id.
      if (this.notification != null && notificationChannel != null && this.notification.getChannelId().equals(appNotificationChannel)) {
        return;
      }

      // Uses the context stored by initialize(), so initialize() must run first. The lookup returns null if no
      // channel with that id exists.
      NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationChannel = manager.getNotificationChannel(appNotificationChannel);

      // The id is recorded even if the lookup found no channel; getForegroundNotification() then
      // creates a channel under it.
      channelId = appNotificationChannel;
      this.notification = notification;
    } else {
      // Before Android O there are no channels, so only the notification is kept.
      this.notification = notification;
    }
  }

  @Override
  public Notification getForegroundNotification(Context context, IAsset asset, Intent intent) {

    // A null intent returns the notification stored by setDefaultNotification(), which is null if it never ran.
    if (intent == null) return notification;

    NotificationManager manager = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (notificationChannel == null) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel takes the recorded id, or DOWNLOAD_2GO_NOTIFICATION_CHANNEL, the id
        // Download2GoService uses, when none was recorded.
        notificationChannel = new NotificationChannel(TextUtils.isEmpty(channelId) ? "DOWNLOAD_2GO_NOTIFICATION_CHANNEL" : channelId, "Download 2Go Background Activity", NotificationManager.IMPORTANCE_LOW);
        // Configure the notification channel.
        notificationChannel.setDescription("Indicates activity this application will perform when the application is not open");
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        manager.createNotificationChannel(notificationChannel);
        channelId = notificationChannel.getId();
      }
    }

    // Builds a new notification on every call, on the channel recorded by setDefaultNotification() or created above.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(context, channelId)
      : new Notification.Builder(context);
    return builder
      .setContentTitle("Sky Go is downloading content")
      .setContentText("We are currently downloading content")
      .setSmallIcon(R.mipmap.ic_launcher_round)
      .setOngoing(true)
      .build();
  }
}
