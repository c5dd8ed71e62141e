/*
 * Puts CameraService in the foreground with notification id 1 and the camera service type.
 */
package app.normevik;

import android.app.Notification;

import com.normevik.mobile.CameraService;

public abstract class ServiceHelper {
   public static void startForeground(CameraService service, Notification notification) {
      // 64 is the camera foreground service type.
      service.startForeground(1, notification, 64);
   }
}
