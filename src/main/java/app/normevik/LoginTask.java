/*
 * Signs in or registers on a background thread and reports back on the UI thread. On success it
 * posts a task that clears the password fields and closes the activity, and on failure it posts
 * the exception in a ResultRunnable. In every case a final task then calls
 * LoginActivity.onLoginFinished.
 */
package app.normevik;

import com.normevik.mobile.LoginActivity;

public final class LoginTask implements Runnable {
    public final LoginActivity activity;
    public final String email;
    public final String password;
    public final boolean register;

    public LoginTask(LoginActivity activity, String email, String password, boolean register) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.register = register;
    }

    @Override
    public final void run() {
        try {
            AccountManager.signIn(email, password, register);
            activity.runOnUiThread(new MainThreadTask(activity, 0));
        } catch (Exception error) {
            activity.runOnUiThread(new ResultRunnable(activity, error, 3));
        } finally {
            // Runs on both success and failure, after the outcome task has been queued, so the
            // activity can always leave its busy state.
            activity.runOnUiThread(new MainThreadTask(activity, 1));
        }
    }
}
