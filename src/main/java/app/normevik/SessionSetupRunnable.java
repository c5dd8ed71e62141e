/*
 * Continues camera setup after a device opens: it installs the device on the service and creates a
 * capture session whose only output is the image reader's surface, passing the token, size and
 * characteristics on to the session callback.
 */
package app.normevik;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.view.Surface;

import com.normevik.mobile.CameraService;

import java.util.Arrays;

final public class SessionSetupRunnable implements Runnable {
    public final CameraStateCallback owner;
    public final int token;
    public final CameraDevice device;
    public final CameraCharacteristics characteristics;
    public final android.util.Size size;
    public SessionSetupRunnable(
            CameraStateCallback owner,
            int token,
            CameraDevice device,
            CameraCharacteristics characteristics,
            android.util.Size size) {
        this.owner = owner;
        this.token = token;
        this.device = device;
        this.characteristics = characteristics;
        this.size = size;
    }

    @Override
    public final void run() {
        // If streaming stopped or a newer camera generation started meanwhile, the just-opened
        // device is closed here, since it was never stored on the service.
        if (!owner.service.streaming || token != owner.service.cameraGeneration) {
            device.close();
            return;
        }
        final CameraService service = owner.service;
        service.opening = false;
        service.cameraDevice = device;
        try {
            Surface surface = service.imageReader.getSurface();
            service.cameraDevice.createCaptureSession(
                    Arrays.asList(surface),
                    new SessionCallback(service, token, surface, characteristics, size),
                    service.cameraHandler);
        } catch (Exception exception) {
            // A failure to create the session ends streaming and reports its message.
            service.stopStreaming("Falha ao configurar câmera: " + exception.getMessage());
        }
    }
}
