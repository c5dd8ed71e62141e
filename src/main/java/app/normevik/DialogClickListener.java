/*
 * Handles the positive button of two confirmation dialogs, chosen by kind. Kind 0 starts the
 * subscription cancellation on the account screen. Any other value works on the main screen: it
 * drops the stored connection keys, stops the camera service and schedules EntitlementTask kind 0.
 * The which argument is never read.
 */
package app.normevik;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.normevik.mobile.AccountActivity;
import com.normevik.mobile.CameraService;
import com.normevik.mobile.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final Activity activity;

    public DialogClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                AccountActivity account = (AccountActivity) activity;
                account.refreshAccount(new AccountTask(account, 4));
                break;
            default:
                MainActivity main = (MainActivity) activity;
                SharedPreferences preferences = main.getSharedPreferences("connection", Context.MODE_PRIVATE);
                // All removals go into one editor and are written together by the single apply()
                // below, so the loop only reads from the preference map.
                SharedPreferences.Editor editor = preferences.edit();
                // Forget all stored pairing data
                for (String key : preferences.getAll().keySet()) {
                    if (key.startsWith("pin_") || key.startsWith("token_") || key.startsWith("secure_token_")) {
                        editor.remove(key);
                    }
                }
                editor.remove("desktop").apply();
                main.stopService(new Intent(main, CameraService.class));
                // EntitlementTask kind 0 runs about 600 ms later on the main handler, after the
                // service stop has been requested.
                main.mainHandler.postDelayed(new EntitlementTask(main, 0), 600);
                break;
        }
    }
}
