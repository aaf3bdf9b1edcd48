/*
 * Supplies the foreground notification for the download service and names the provider class the
 * service uses for later notifications. On Android O and newer, buildNotification creates a
 * low-importance channel with lights and vibration off the first time it runs and keeps it in a
 * static field, so the channel is registered once per process. The notification opens MainActivity
 * in a new, cleared task with a fixed action, and it is ongoing so it cannot be swiped away.
 */
package com.solvarex.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.solvarex.MainActivity;

import nz.co.skygo.R;

public class Download2GoService extends VirtuosoServiceStarter {

  public static String notificationAction = "foregroundservice.action.ForegroundServiceNotificationAction";
  /**
   * Static so the channel persists across calls; null means it has not been created in this
   * process yet.
   */
  private static NotificationChannel notificationChannel;

  /**
   * Notification provider class the service binds to.
   */
  @Override
  public Class getNotificationProviderClass(){
    return Download2GoServiceNotificationProvider.class;
  }

  /**
   * Basic notification for this service, created on a dedicated channel.
   */
  @Override
  public Notification buildNotification(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (notificationChannel == null) {
        notificationChannel = new NotificationChannel("DOWNLOAD_2GO_NOTIFICATION_CHANNEL", "Download 2Go Background Activity", NotificationManager.IMPORTANCE_LOW);
        // Configure the notification channel.
        notificationChannel.setDescription("Indicates activity this application will perform when the application is not open");
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
      }
    }

    Intent notificationIntent = new Intent(context, MainActivity.class);
    notificationIntent.setAction(notificationAction);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // Uses the same channel id created above, which Download2GoServiceNotificationProvider also
    // falls back to.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DOWNLOAD_2GO_NOTIFICATION_CHANNEL");
    builder.setContentTitle("Sky Go is downloading content");
    builder.setContentText("We are currently downloading content");
    builder.setSmallIcon(R.mipmap.ic_launcher_round);
    builder.setOngoing(true);
    // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent, and FLAG_IMMUTABLE stops
    // other apps from changing it.
    builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    return builder.build();
  }
}
