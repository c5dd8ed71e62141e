package app.normevik;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;
import android.view.Surface;

import com.normevik.mobile.CameraService;

/** Hands capture session results to the camera thread, which starts the repeating request. */
public final class SessionCallback extends CameraCaptureSession.StateCallback {
    public final CameraService service;
    public final int token;
    public final Surface surface;
    public final CameraCharacteristics characteristics;
    public final Size size;

    public SessionCallback(CameraService service, int token, Surface surface, CameraCharacteristics characteristics, Size size) {
        this.service = service;
        this.token = token;
        this.surface = surface;
        this.characteristics = characteristics;
        this.size = size;
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        // token is passed on as the generation that CaptureRequestTask compares before using
        // the session.
        service.runOnCamera(new CaptureRequestTask(this, token, session, surface, characteristics, size));
    }

    @Override public final void onConfigureFailed(CameraCaptureSession session) {
        // Kind 1 marks a failed configuration; CameraStateCallback uses kind 0 for a disconnect.
        service.runOnCamera(new CallbackRunnable(this, token, 1));
    }
}
