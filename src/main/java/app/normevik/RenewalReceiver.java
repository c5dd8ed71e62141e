package app.normevik;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class RenewalReceiver extends BroadcastReceiver {
    public static final int DEFAULT_FLAG = 0;

    public static PendingIntent pendingRenewal(Context context) {
        return PendingIntent.getBroadcast(
                context,
                204,
                new Intent(context, RenewalReceiver.class).setAction("com.normevik.RENEWAL"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
