/*
 * Creates the low-importance "camera" notification channel and builders bound to that same channel
 * id, and starts the camera service as a foreground service from MainActivity. The channel must
 * exist before notifications built here can show.
 */
package app.normevik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.normevik.mobile.MainActivity;

public abstract class NotificationHelper {
   public static NotificationChannel createChannel() {
      return new NotificationChannel("camera", "Transmissão da câmera", NotificationManager.IMPORTANCE_LOW);
   }

   public static Notification.Builder createBuilder(Context context) {
      return new Notification.Builder(context, "camera");
   }

   public static void startService(MainActivity activity, Intent serviceIntent) {
      activity.startForegroundService(serviceIntent);
   }
}
