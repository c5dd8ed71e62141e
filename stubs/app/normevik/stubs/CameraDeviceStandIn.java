/*
 * Stand-in for the camera hardware's stream configuration: a shadow of Robolectric's camera device
 * that fails session configuration for an output larger than the camera's largest size, as a real
 * camera refuses a size it cannot produce. Registered in robolectric.properties.
 */
package app.normevik.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDeviceStandIn extends ShadowCameraDeviceImpl {
    /** The largest output the cameras produce. */
    public static volatile Size largest = new Size(1920, 1080);

    @Override
    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        for (Surface surface : outputs) {
            ImageReader reader;
            synchronized (CameraFrameSource.READERS) {
                reader = CameraFrameSource.READERS.get(surface);
            }
            if (reader != null && (reader.getWidth() > largest.getWidth() || reader.getHeight() > largest.getHeight())) {
                handler.post(() -> callback.onConfigureFailed(null));
                return;
            }
        }
        super.createCaptureSession(outputs, callback, handler);
    }
}
