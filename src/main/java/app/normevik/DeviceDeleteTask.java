/*
 * Deletes one registered device by id, then posts the "device removed" status. Uri.encode escapes
 * the id so that characters such as a slash stay inside one path segment. If the request throws,
 * no status is posted and the error reaches the caller.
 */
package app.normevik;

import android.net.Uri;

import com.normevik.mobile.AccountActivity;

import java.io.IOException;

import org.json.JSONException;

public final class DeviceDeleteTask implements AccountWork {
    public final AccountActivity activity;

    public final String[] ids;

    public final int index;

    public DeviceDeleteTask(AccountActivity activity, String[] ids, int index) {
        this.activity = activity;
        this.ids = ids;
        this.index = index;
    }

    @Override
    public final void run() throws IOException, JSONException {
        AccountManager.sendRequest("/v1/devices/" +
                Uri.encode(ids[index]), "DELETE", null,
                true);
        activity.runOnUiThread(new StatusRunnable(activity, 2));
    }
}
