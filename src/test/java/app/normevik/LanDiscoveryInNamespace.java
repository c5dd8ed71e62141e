/*
 * Runs the camera service against two desktops on separate namespace addresses to test broadcast
 * discovery in three rounds. First, the one desktop present is found and its id stored. Second, a
 * stored id is preferred over another desktop that answers. Third, with nothing stored and two
 * desktops answering, the service reports the conflict and says hello to neither.
 */
package app.normevik;

import static app.normevik.TestHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import app.normevik.stubs.DesktopServer;

import com.normevik.mobile.CameraService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The LAN discovery branch. It broadcasts, so .ci/run runs it only inside a network namespace of
 * its own, with nothing on loopback port 4175 and a veth pair holding 10.77.0.2 and 10.77.0.3.
 */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryInNamespace {
    private static ServiceController<CameraService> start() {
        return Robolectric.buildService(CameraService.class).create().startCommand(0, 1);
    }

    @Test
    public void findsTheDesktopByBroadcastPrefersThePairedOneAndRefusesToChoose() throws Exception {
        DesktopServer first = new DesktopServer("10.77.0.2", "back", 64, 48, 0);
        DesktopServer second = new DesktopServer("10.77.0.3", "back", 64, 48, 0);
        first.start();
        try {
            ServiceController<CameraService> service = start();
            // prefs is the service's connection preferences, and the wait ends once the found
            // desktop's id is stored there.
            SharedPreferences connection = service.get().prefs;
            waitFor(() -> first.id.equals(connection.getString("desktop", "")));
            service.destroy();

            second.start();
            // commit writes synchronously, so the next service reads second's id when it starts.
            connection.edit().putString("desktop", second.id).commit();
            service = start();
            waitFor(() -> second.helloCount.get() == 1);
            service.destroy();
            // first still counts only the hello from the first round, so the stored desktop was
            // chosen without contacting first.
            assertEquals(1, first.helloCount.get());

            connection.edit().clear().commit();
            service = start();
            waitFor(() -> CameraService.information.startsWith("Mais de um NormeVik encontrado."));
            service.destroy();
            // Both counts staying at 1 show that the conflict sent no hello to either desktop.
            assertEquals(1, first.helloCount.get());
            assertEquals(1, second.helloCount.get());
        } finally {
            first.stop();
            second.stop();
        }
    }
}
