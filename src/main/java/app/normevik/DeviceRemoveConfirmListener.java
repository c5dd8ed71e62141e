/*
 * Asks the user to confirm removing the device at the tapped position and, on "Remover", hands
 * that position to DeviceRemoveListener. In a list dialog, which is the item position, so
 * names[which] and ids[which] refer to the same device.
 */
package app.normevik;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.normevik.mobile.AccountActivity;

public final class DeviceRemoveConfirmListener implements DialogInterface.OnClickListener {
    public final AccountActivity activity;

    public final String[] names, ids;

    public DeviceRemoveConfirmListener(AccountActivity activity, String[] names, String[] ids) {
        this.activity = activity;
        this.names = names;
        this.ids = ids;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new AlertDialog.Builder(activity).setTitle("Remover dispositivo?")
                .setMessage(
                        "Remover " + names[which] + " e encerrar sua sessão?")
                .setNegativeButton("Voltar", null)
                .setPositiveButton("Remover",
                        new DeviceRemoveListener(
                                activity, ids,
                                which))
                .show();
    }
}
