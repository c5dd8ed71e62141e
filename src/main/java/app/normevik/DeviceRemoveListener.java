/*
 * Starts deleting the confirmed device through refreshAccount. The which received here identifies
 * the pressed button, so the stored index selects the id.
 */
package app.normevik;

import android.content.DialogInterface;

import com.normevik.mobile.AccountActivity;

public final class DeviceRemoveListener implements DialogInterface.OnClickListener {
    public final AccountActivity activity;

    public final String[] ids;

    public final int index;

    public DeviceRemoveListener(AccountActivity activity, String[] ids, int index) {
        this.activity = activity;
        this.ids = ids;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.refreshAccount(new DeviceDeleteTask(activity, ids, index));
    }
}
