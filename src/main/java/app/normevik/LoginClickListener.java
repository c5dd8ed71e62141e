/*
 * Handles the login screen's three buttons, chosen by mode. Mode 0 validates the form and starts a
 * LoginTask on a new thread, mode 1 switches between signing in and creating an account, and any
 * other value closes the screen. The activity's busy flag blocks both submitting and closing while
 * a request runs.
 */
package app.normevik;

import android.util.Patterns;
import android.view.View;

import com.normevik.mobile.LoginActivity;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                // Taps are ignored while a request is in flight, so a double tap starts only one
                // thread.
                if (activity.busy) return;
        String email = activity.emailField.getText().toString().trim();
        String password = activity.passwordField.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            activity.statusView.setText("Informe um e-mail válido.");
        } else if (password.length() < 12 || password.length() > 128) {
            activity.statusView.setText("Use uma senha de 12 a 128 caracteres.");
        } else if (activity.createMode && !password.equals(activity.confirmField.getText().toString())) {
            activity.statusView.setText("As senhas precisam ser iguais.");
        } else {
            // The mode is captured before the thread starts, so toggling it afterwards does not
            // change this request.
            final boolean create = activity.createMode;
            activity.busy = true; activity.updateUi();
            activity.statusView.setText(activity.createMode ? "Criando sua conta…" : "Entrando…");
            new Thread(new LoginTask(activity, email, password, create), "NormeVik login").start();
        } break;
            case 1:
                activity.createMode = !activity.createMode;
        // Switching modes clears both password fields and the status line.
        activity.passwordField.setText(""); activity.confirmField.setText("");
        activity.statusView.setText(""); activity.updateUi(); break;
            default:
                // Closing is refused while busy, so an active login cannot be abandoned from this
                // button.
                if (!activity.busy) activity.finish();
                break;
        }
    }
}
