/*
 * Applies a camera device error when the posted task runs: a disabled camera stops streaming with
 * a blocking message, and any other code asks the service to recover the camera, quoting the code.
 */
package app.normevik;

import android.hardware.camera2.CameraDevice;

import com.normevik.mobile.CameraService;

public final class ErrorRunnable implements Runnable {
    public final CameraStateCallback owner;
    public final int token;
    public final int errorCode;
    public ErrorRunnable(CameraStateCallback owner, int token, int errorCode) {
        this.owner = owner;
        this.token = token;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        // Errors from an older camera generation are ignored.
        if (token != owner.service.cameraGeneration) return;
        final CameraService service = owner.service;
        if (errorCode == CameraDevice.StateCallback.ERROR_CAMERA_DISABLED) {
            service.stopStreaming("O Android bloqueou a câmera.");
        } else {
            CameraService.recoverCamera(service, "Erro temporário de câmera ("
                            + errorCode
                            + ").");
        }
    }
}
