package app.normevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RenewalReceiverTest {
    static final long UNTIL = System.currentTimeMillis() + 3 * 3_600_000L;

    @AfterClass
    public static void stop() {
        // The field is nulled so a later TestHost.reset does not stop this stopped server again.
        TestHost.server.stop();
        TestHost.server = null;
    }

    @Test
    public void alarmRemindsOncePerPeriodAndLogOutCancelsIt() throws Exception {
        TestHost.reset(new TestHost.Paid() {
            @Override
            protected long paidUntil(String email) {
                return UNTIL;
            }
        });
        Application application = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        TestHost.signIn();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Allows 3 s of drift around now + 1 s: a trigger 1.2 s after sign-in gives |1200 - 1000|
        // = 200 and passes.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 1000) < 3000);

        alarm.operation.send();
        // The broadcast from the pending intent runs on the main looper, so it must be idled
        // before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(204));
        assertEquals(UNTIL, application.getSharedPreferences("renewal", 0).getLong("notified", 0));

        AccountManager.applyEntitlement(AccountManager.sendRequest("/v1/entitlement", "GET", null, true));
        // After a reminder for this period, the next alarm is expected at the period end and not a
        // second ahead.
        assertEquals(UNTIL, alarms.getNextScheduledAlarm().getTriggerAtMs());

        AccountManager.clearSession();
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(204));
        // Without a stored period the receiver reminds of nothing.
        application.sendBroadcast(new Intent(application, RenewalReceiver.class).setAction("com.normevik.RENEWAL"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(204));
    }
}
