/*
 * The start command's host part: runs the app as a phone would, inside Robolectric, with the
 * account and desktop stand-ins on this machine. It launches MainActivity (the launcher), starts
 * CameraService as the system would when the app asks for it, keeps the main looper running for a
 * few seconds and prints what the main screen shows. Run it with
 * `mvn -q test -Dtest=StartApp`; the default test run leaves it out.
 */
package app.normevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.normevik.AccountManager;

import com.normevik.mobile.CameraService;
import com.normevik.mobile.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        AccountServer account = new AccountServer().start();
        DesktopServer desktop = new DesktopServer("127.0.0.1", "back", 1280, 720, 0);
        desktop.start();
        ServiceController<CameraService> service = null;
        try {
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
            AccountManager.initialize(application);
            AccountManager.signIn("demo" + System.currentTimeMillis() + "@normevik.test", "senha-de-teste-123", true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int step = 0; step < 100; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                Intent started = shadowOf(application).getNextStartedService();
                if (started != null && service == null) {
                    service = Robolectric.buildService(CameraService.class, started).create().startCommand(0, 1);
                }
            }
            System.out.println("Status: " + activity.statusText.getText());
            System.out.println("Mensagem: " + activity.messageText.getText());
            System.out.println("Botão: " + activity.accountButton.getText());
        } finally {
            if (service != null) {
                service.destroy();
            }
            desktop.stop();
            account.stop();
        }
    }
}
