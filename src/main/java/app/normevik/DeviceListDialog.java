/*
 * Shows the registered devices as a tappable list on the UI thread. Tapping an entry opens a
 * removal confirmation for that position through DeviceRemoveConfirmListener. The destroyed check
 * skips the dialog when the activity has already gone.
 */
package app.normevik;

import android.app.AlertDialog;

import com.normevik.mobile.AccountActivity;

public final class DeviceListDialog implements Runnable {
    public final AccountActivity activity;

    public final String[] names, ids;

    public DeviceListDialog(AccountActivity activity, String[] names, String[] ids) {
        this.activity = activity;
        this.names = names;
        this.ids = ids;
    }

    @Override
    public final void run() {
        if (activity.isDestroyed()) return;
        new AlertDialog.Builder(activity).setTitle("Dispositivos cadastrados")
                .setItems(names,
                        new DeviceRemoveConfirmListener(
                                activity, names, ids))
                .setNegativeButton("Fechar", null)
                .show();
    }
}
