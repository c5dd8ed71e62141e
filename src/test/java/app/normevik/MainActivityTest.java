package app.normevik;

import static app.normevik.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.normevik.mobile.AccountActivity;
import com.normevik.mobile.CameraService;
import com.normevik.mobile.MainActivity;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @AfterClass
    public static void stop() {
        TestHost.server.stop();
        TestHost.server = null;
    }

    @Test
    public void unpaidAccountIsAskedToSubscribeAndTheButtonOpensTheAccount() throws Exception {
        TestHost.reset(new TestHost.Unpaid());
        TestHost.signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !activity.checkingAccess);
        waitFor(() -> activity.statusText.getText().toString().equals("Assinatura necessária"));
        assertEquals("Seu teste terminou. Abra Minha conta para assinar e continuar.", activity.messageText.getText().toString());
        activity.accountButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
    }
}
