/*
 * Routes each tap on an account-screen button to one action, chosen by the integer given at
 * construction. The actions open the login screen, plainly or with a create flag, start account
 * requests through the activity's refreshAccount, ask the user to confirm a renewal cancellation,
 * or open the account portal in a browser. The listener keeps nothing but the activity and the
 * action number, so each button needs its own instance with its own number.
 */
package app.normevik;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.normevik.mobile.AccountActivity;
import com.normevik.mobile.LoginActivity;

/** Handles the buttons of the account screen; {@code action} selects which one. */
public final class AccountClickListener implements View.OnClickListener {
    public final int action;

    public final AccountActivity activity;

    public AccountClickListener(AccountActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.startActivity(new Intent(activity, LoginActivity.class));
                break;
            case 1:
                Intent extra = new Intent(activity, LoginActivity.class);
                activity.startActivity(
                        extra.putExtra("create", true));
                break;
            case 2:
                // Without the terms box checked, the tap does nothing and no message is shown.
                if (activity.termsCheckBox.isChecked()) {
                    activity.refreshAccount(new AccountTask(activity, 1));
                    break;
                }
                break;
            case 3:
                activity.refreshAccount(new AccountTask(activity, 0));
                break;
            case 4:
                // Cancelling takes two steps. The positive button runs DialogClickListener kind 0,
                // which starts AccountTask kind 4, and "Voltar" only closes the dialog.
                new AlertDialog.Builder(
                        activity)
                        .setTitle("Cancelar renovação?")
                        .setMessage("O período já pago será preservado.")
                        .setNegativeButton("Voltar", null)
                        .setPositiveButton("Cancelar renovação",
                                new DialogClickListener(activity, 0))
                        .show();

                break;
            case 5:
                activity.refreshAccount(new AccountTask(activity, 3));
                break;
            case 6:
                // When AccountManager is not configured, the tap is ignored.
                if (AccountManager.isConfigured()) {
                    // Fall back to the account page of the API host when no portal is set
                    String portal = AccountManager.portalUrl.isEmpty() ? (AccountManager.apiUrl + "/conta") : AccountManager.portalUrl;
                    // The suffix is appended to apiUrl as it stands, so an apiUrl ending in a
                    // slash gives a doubled slash before "conta".
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(portal)));
                }
                break;
            case 7:
                activity.refreshAccount(new AccountTask(activity, 2));
                break;
            // Any action number not listed above, such as 8, closes the account screen.
            default:
                activity.finish();
                break;
        }
    }
}
