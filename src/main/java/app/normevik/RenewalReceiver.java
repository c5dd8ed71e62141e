/*
 * Builds the alarm PendingIntent for renewal reminders. When that broadcast arrives, it posts a
 * notification saying the paid period ends on the date stored in the renewal preferences. The
 * reminder is skipped for other actions, when no end time is stored, or when access is marked
 * lifetime. After notifying, it records the end time under notified.
 */
package app.normevik;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.normevik.mobile.AccountActivity;
import com.normevik.mobile.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives the renewal alarm that AccountManager.applyEntitlement schedules and reminds the user,
 * once per paid period, that it is about to end.
 */
public class RenewalReceiver extends BroadcastReceiver {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Request code 204 and the fixed action make every call return the same PendingIntent, so an
     * alarm set with it replaces an earlier one.
     */
    public static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(
                context,
                204,
                new Intent(context, RenewalReceiver.class).setAction("com.normevik.RENEWAL"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences renewal = context.getSharedPreferences("renewal", Context.MODE_PRIVATE);
        long until = renewal.getLong("until", 0L);
        // until is an epoch-millisecond time, as its use with Date below shows, and zero or less
        // means no paid period is stored.
        if (!"com.normevik.RENEWAL".equals(intent.getAction()) || until <= 0L || renewal.getBoolean("lifetime", false)) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created before notifying, because notifications on Android 8 and later
        // need an existing channel.
        manager.createNotificationChannel(NotificationHelper.createChannel());
        // The date is always formatted long-style in Brazilian Portuguese, whatever the device
        // locale.
        String date = DateFormat.getDateInstance(DateFormat.LONG, new Locale("pt", "BR")).format(new Date(until));
        PendingIntent open = PendingIntent.getActivity(context, 204, new Intent(context, AccountActivity.class), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(204, NotificationHelper.createBuilder(context)
                .setSmallIcon(R.drawable.ic_normevik)
                .setContentTitle("Seu acesso ao NormeVik está terminando")
                .setContentText("O período pago termina em " + date + ". Renove em Minha conta com Mercado Pago ou Pix.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
        // Stores the end time just announced. apply writes it in the background.
        renewal.edit().putLong("notified", until).apply();
    }
}
