/*
 * Checks how the main screen reacts to account state and camera permission. An unpaid account is
 * sent to subscribe, and a paid one starts CameraService. A refused permission is explained and
 * asked again only from the button. The connection options forget pairings and restart the
 * service, and the preview shows the newest frame rotated. Access checks are asynchronous, so
 * tests wait for checkingAccess to clear, and started or stopped services are read one at a time
 * from Robolectric's application queues. CameraService.running, previewJpeg and previewRotation
 * are static fields set directly to drive the screen.
 */
package app.normevik;

import static app.normevik.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.normevik.mobile.AccountActivity;
import com.normevik.mobile.CameraService;
import com.normevik.mobile.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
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
        // The access check must end first, then the status is polled until it shows the unpaid
        // state.
        waitFor(() -> !activity.checkingAccess);
        waitFor(() -> activity.statusText.getText().toString().equals("Assinatura necessária"));
        assertEquals("Seu teste terminou. Abra Minha conta para assinar e continuar.", activity.messageText.getText().toString());
        // For an unpaid account, the main button opens the account screen.
        activity.accountButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        // Forgetting the pairings must not start the service, which would stream to the desktop.
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Permissions are granted so that only the unpaid account stands between the forget action
        // and a service start.
        application.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        button(activity, "Opções de conexão").performClick();
        button(activity, "Esquecer computadores").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper for a second so that any delayed restart would already have been
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Forgetting stops the service, and without premium access no start follows it.
        assertEquals(CameraService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertNull(application.getNextStartedService());
    }

    private static View button(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // get(0) throws when no view shows the text, which fails the test.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static ActivityController<MainActivity> openPaid(boolean granted) throws Exception {
        TestHost.reset(new TestHost.Paid());
        TestHost.signIn();
        // granted decides whether camera and notification permissions exist before the screen
        // opens.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !controller.get().checkingAccess);
        return controller;
    }

    @Test
    public void paidAccountStartsTheCameraServiceAndTheButtonStopsIt() throws Exception {
        MainActivity activity = openPaid(true).get();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The access check itself starts the service once premium is confirmed.
        assertEquals(CameraService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        // Before the service reports running, the button starts it again.
        activity.accountButton.performClick();
        assertEquals(CameraService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        // Setting running by hand makes the screen turn the button into a stop button, and the
        // wait gives it time to notice.
        CameraService.running = true;
        waitFor(() -> activity.accountButton.getText().toString().equals("Encerrar transmissão"));
        // With running true, the button stops the service and closes the screen.
        activity.accountButton.performClick();
        assertEquals(CameraService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCameraPermissionShowsWhy() throws Exception {
        ActivityController<MainActivity> controller = openPaid(false);
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Request code 1 with result -1, PERMISSION_DENIED, stands for the user refusing.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        waitFor(() -> activity.messageText.getText().toString().equals("Permita o acesso à câmera para transmitir para o computador."));
        assertEquals("Câmera não permitida", activity.statusText.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Closing the permission dialog resumes the screen; that must not ask again, only the button does.
        controller.pause().resume();
        waitFor(() -> !activity.checkingAccess);
        // assertSame shows that the resume made no new request.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        activity.accountButton.performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(asked, again);
        // Refused again and back after access lapsed in memory: the button opens the account, and the return checks access and asks.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        // Zeroing entitlementDeadline makes access look lapsed, so the button opens the account
        // screen instead of asking for the camera.
        AccountManager.entitlementDeadline = 0;
        activity.accountButton.performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        // Back on the screen, the access check runs again and asks for the camera once more.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != again);
        // Granted: the service starts once, though the screen resumes and checks access before it runs.
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // grantPermissions makes later checks pass, and result 0, PERMISSION_GRANTED, reports the
        // grant.
        application.grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        controller.pause().resume();
        CameraService.running = true;
        waitFor(() -> !activity.checkingAccess);
        // Exactly one start is queued even though the screen resumed and checked access again.
        assertEquals(CameraService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        assertNull(application.getNextStartedService());
    }

    @Test
    public void optionsForgetEveryPairingAndRestartTheService() throws Exception {
        MainActivity activity = openPaid(true).get();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Clears the start made by the access check, so later assertions see only what forgetting
        // triggers.
        application.clearStartedServices();
        SharedPreferences connection = activity.getSharedPreferences("connection", 0);
        // Four pairing entries and device_name are written. After forgetting, device_name must be
        // the only key left.
        connection.edit().putString("pin_a", "p").putString("token_a", "t").putString("secure_token_b", "s")
                .putString("desktop", "a").putString("device_name", "kept").apply();
        View options = button(activity, "Opções de conexão");
        options.performClick();
        View forget = button(activity, "Esquecer computadores");
        forget.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, connection.getAll().size());
        assertEquals("kept", connection.getString("device_name", ""));
        assertEquals(CameraService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        // Right after confirming, nothing has started yet. The restart comes later, so the test
        // waits for it.
        assertNull(application.getNextStartedService());
        waitFor(() -> application.getNextStartedService() != null);
        // Clicking options again hides the row that holds the forget button.
        options.performClick();
        assertEquals(View.GONE, ((View) forget.getParent()).getVisibility());
    }

    @Test
    public void previewShowsTheNewestFrameRotated() throws Exception {
        MainActivity activity = openPaid(true).get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 20 JPEG with rotation 90 must appear as 20 wide and 40 tall.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        CameraService.previewRotation = 90;
        CameraService.previewJpeg = jpeg.toByteArray();
        waitFor(() -> activity.previewView.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) activity.previewView.getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }
}
