/*
 * Applies simple status changes to the account screen on the UI thread. Kind 0 ends the loading
 * state and re-renders, kind 1 resets the screen after logout, and any other kind reports that a
 * device was removed.
 */
package app.normevik;

import com.normevik.mobile.AccountActivity;

public final class StatusRunnable implements Runnable {
    public final int kind;

    public final AccountActivity activity;

    public StatusRunnable(AccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AccountActivity account = this.activity;
                // loading is cleared even when the activity is destroyed, so the flag does not
                // stay set.
                account.loading = false;
                if (!account.isDestroyed()) {
                    account.refreshUi();
                }
                break;
            case 1:
                AccountActivity accountLogout = this.activity;
                // Because the terms box is cleared, subscribing again requires checking it anew.
                accountLogout.subscriptionStatus = "none";
                accountLogout.termsCheckBox.setChecked(false);
                accountLogout.statusText.setText("Você saiu da conta.");
                break;
            default:
                this.activity.statusText
                        .setText("Dispositivo removido da conta.");
                break;
        }
    }
}
