/*
 * Puts CameraService in the foreground with notification id 1 and the camera service type.
 */
package app.normevik;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.normevik.mobile.CameraService;

public abstract class ServiceHelper {
   public static void startForeground(CameraService service, Notification notification) {
      service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
   }
}
