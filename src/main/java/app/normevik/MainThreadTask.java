/*
 * Runs UI-thread callbacks chosen by kind, casting the stored context to the type each one needs.
 * Kind 0 clears a LoginActivity's password fields and closes it after a successful login, and kind
 * 1 reports that the login attempt ended. Any other value stops a CameraService's streaming with a
 * message that the requested camera is unavailable. A context of the wrong type makes the cast
 * throw ClassCastException.
 */
package app.normevik;

import android.content.ContextWrapper;

import com.normevik.mobile.CameraService;
import com.normevik.mobile.LoginActivity;

public final class MainThreadTask implements Runnable {
    public final int kind;
    public final ContextWrapper context;

    public MainThreadTask(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LoginActivity activity = (LoginActivity) context;
                // Skipped once the activity is finishing or destroyed, so a late result never
                // touches a closed screen.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.passwordField.setText(""); activity.confirmField.setText(""); activity.finish();
                }
                break;
            case 1:
                LoginActivity.onLoginFinished((LoginActivity) context);
                break;
            default:

            CameraService service = (CameraService) context;
            service.stopStreaming("A câmera solicitada pelo desktop não está disponível neste aparelho.");

                break;
        }
    }
}
