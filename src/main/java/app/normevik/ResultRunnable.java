/*
 * Carries one result to an activity, chosen by kind, with payload as its data. Kind 0 runs an
 * AccountWork and reports any exception. Kinds 1 and 3 show an exception's message on the account
 * or login screen, and kind 2 opens an authorization address. Any other kind applies the outcome
 * of an access check on the main screen. Kind 0 posts its follow-ups with runOnUiThread, while the
 * other kinds touch views directly.
 */
package app.normevik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.normevik.mobile.AccountActivity;
import com.normevik.mobile.CameraService;
import com.normevik.mobile.LoginActivity;
import com.normevik.mobile.MainActivity;

public final class ResultRunnable implements Runnable {
    public final int kind;

    public final Activity activity;

    public final Object payload;

    public ResultRunnable(Activity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Runs the account work and reports its error, then ends the loading state
                AccountWork task = (AccountWork) payload;
                AccountActivity activity = (AccountActivity) this.activity;
                try {
                    task.run();
                } catch (Exception exception) {
                    activity.runOnUiThread(new ResultRunnable(activity, exception, 1));
                } finally {
                    // The finally posts StatusRunnable kind 0 on success or failure, queued after
                    // any error message, so loading ends and the screen re-renders.
                    activity.runOnUiThread(new StatusRunnable(activity, 0));
                }
                break;
            case 1:
                AccountActivity activity2 = (AccountActivity) this.activity;
                // A destroyed activity gets no message.
                if (!activity2.isDestroyed()) {
                    TextView status = activity2.statusText;
                    status.setText(
                            ((Exception) payload).getMessage());
                }
                break;
            case 2:
                AccountActivity activity3 = (AccountActivity) this.activity;
                // payload must be a Uri. AccountTask kind 1 passes one whose scheme and host it
                // has already checked.
                activity3.startActivity(new Intent(Intent.ACTION_VIEW, (Uri) payload));
                activity3.statusText.setText("Conclua no Mercado Pago e volte ao NormeVik. Sua conta será atualizada após a confirmação.");
                break;
            case 3:
                LoginActivity activity4 = (LoginActivity) this.activity;
                // No message is shown on a login screen that is finishing or destroyed.
                if (!activity4.isFinishing() && !activity4.isDestroyed()) {
                    activity4.statusView.setText(((Exception) payload).getMessage());
                }
                break;
            default:
                MainActivity activity5 = (MainActivity) this.activity;
                String message = (String) payload;
                // checkingAccess is cleared before the resumed test, so it resets even while the
                // screen is paused.
                activity5.checkingAccess = false;
                if (activity5.resumed && !activity5.isDestroyed()) {
                    if (AccountManager.isPremium()) {
                        activity5.startCameraIfReady();
                    } else {
                        CameraService.state = "Assinatura necessária";
                        // A null message selects the trial-ended text, and a non-null one is
                        // appended to the could-not-confirm text.
                        CameraService.information = message == null ? "Seu teste terminou. Abra Minha conta para assinar e continuar." : "Não foi possível confirmar seu acesso: " + message;
                    }
                }
                break;
        }
    }
}
