/*
 * Relays camera device events onto the service's camera thread through runOnCamera, tagging each
 * one with the token the callback was built with. When the device opens, the callback schedules
 * session setup with the stored characteristics and size. When the device disconnects or reports
 * an error, the callback closes it and then schedules a follow-up runnable.
 */
package app.normevik;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.util.Size;

import com.normevik.mobile.CameraService;

/**
 * Forwards camera device state changes to the camera thread.
 */
public final class CameraStateCallback extends CameraDevice.StateCallback {
    public final CameraService service;
    public final int token;
    public final CameraCharacteristics characteristics;
    public final Size size;

    public CameraStateCallback(CameraService service, int token, CameraCharacteristics characteristics, Size size) {
        this.service = service;
        this.token = token;
        this.characteristics = characteristics;
        this.size = size;
    }

    @Override
    public final void onOpened(CameraDevice camera) {
        service.runOnCamera(new SessionSetupRunnable(this, token, camera, characteristics, size));
    }

    @Override
    public final void onDisconnected(CameraDevice camera) {
        camera.close();
        // Code 0 marks a disconnect for CallbackRunnable, while SessionCallback uses 1 for a
        // failed session configuration.
        service.runOnCamera(new CallbackRunnable(this, token, 0));
    }

    @Override
    public final void onError(CameraDevice camera, int error) {
        camera.close();
        service.runOnCamera(new ErrorRunnable(this, token, error));
    }
}
