/*
 * Runs one of two actions chosen by kind. Kind 0 asks the activity to start the camera. Any other
 * value refreshes the account entitlement from the server and posts the outcome back through the
 * activity's main handler.
 */
package app.normevik;

import com.normevik.mobile.MainActivity;

public final class EntitlementTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public EntitlementTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.startCameraIfReady(); break;
            default:

            String failure = null;
            try {
                if (AccountManager.isConfigured() && AccountManager.hasSession()) {
                    AccountManager.applyEntitlement(AccountManager.sendRequest("/v1/entitlement", "GET", null, true));
                }
            } catch (Exception error) { failure = error.getMessage(); }
            // failure is null when the refresh succeeds or is skipped because there is no
            // configured session. Otherwise it holds the exception message.
            activity.mainHandler.post(new ResultRunnable(activity, failure, 4));

                break;
        }
    }
}
