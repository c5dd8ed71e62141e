/*
 * Runs a deferred camera failure: kind 0 recovers the camera through a camera state callback, and
 * any other kind stops streaming through a session callback.
 */
package app.normevik;

import com.normevik.mobile.CameraService;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int token;
    public CallbackRunnable(Object target, int token, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override
    public final void run() {
        // A token that no longer matches the camera generation belongs to a replaced camera, so
        // the action is skipped.
        switch (kind) {case 0: final CameraStateCallback callback = (CameraStateCallback)target; if (token == callback.service.cameraGeneration) CameraService.recoverCamera(callback.service, "A câmera foi desconectada."); break;default: final SessionCallback sessionCallback = (SessionCallback)target; if (token == sessionCallback.service.cameraGeneration) sessionCallback.service.stopStreaming("Este aparelho não aceitou o formato. Selecione HD no desktop."); break;};
    }
}
