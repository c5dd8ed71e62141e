/*
 * Runs CameraService under Robolectric against a desktop server on loopback and a shadowed back
 * camera. It checks pairing and certificate pinning, reconnects, JPEG streaming with the chosen
 * frame-rate range, each stop reason, and thread shutdown. setUp signs into a paid account,
 * registers camera "0" with sensor orientation 90 and four frame-rate ranges, and starts a 64 by
 * 48 desktop asking for the back camera. Robolectric's camera delivers no images, so await feeds a
 * red and blue frame into the service's ImageReader on each poll while a capture session exists.
 * tearDown destroys the service and waits for every NormeVik-named thread to end before stopping
 * the desktop.
 */
package app.normevik;

import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION;
import static app.normevik.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Range;

import app.normevik.stubs.CameraFrameSource;
import app.normevik.stubs.DesktopServer;

import com.normevik.mobile.CameraService;
import com.normevik.mobile.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraServiceTest.RecordingSession.class)
public class CameraServiceTest {
    /** Keeps the repeating request, which Robolectric's session drops. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        /**
         * The field is volatile because the service's camera path writes it while the test thread
         * reads it.
         */
        static volatile CaptureRequest request;

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest next, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            // The request is kept first, and then Robolectric's session handles the call as
            // before.
            request = next;
            return super.setRepeatingRequest(next, callback, handler);
        }
    }

    DesktopServer desktop;
    ServiceController<CameraService> controller;
    CameraService service;

    @Before
    public void setUp() throws Exception {
        TestHost.reset(new TestHost.Paid());
        TestHost.signIn();
        // Cleared so a request left from an earlier test cannot satisfy this test's frame-rate
        // check.
        RecordingSession.request = null;
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(back);
        shadow.set(LENS_FACING, LENS_FACING_BACK);
        shadow.set(SENSOR_ORIENTATION, 90);
        // There are three fixed ranges (15, 30 and 60) and one variable range (7 to 30). The
        // streaming test expects the fixed 30 to 30 range to be chosen.
        shadow.set(CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{
                new Range<>(15, 15), new Range<>(30, 30), new Range<>(7, 30), new Range<>(60, 60)});
        // The camera is registered on the application's CameraManager, which is the same one the
        // service reads in the tests.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        desktop = new DesktopServer("127.0.0.1", "back", 64, 48, 30);
        desktop.start();
    }

    @After
    public void tearDown() throws Exception {
        // The finally block stops the desktop even when destroy or the thread wait fails, so the
        // next test can start its own desktop.
        try {
            if (controller != null) {
                controller.destroy();
                // Waiting for the service's threads keeps a camera or network thread from running
                // into the next test.
                waitFor(CameraServiceTest::threadsEnded);
            }
        } finally {
            desktop.stop();
        }
    }

    @AfterClass
    public static void stopAccount() {
        TestHost.server.stop();
        TestHost.server = null;
    }

    void restart() throws InterruptedException {
        // Destroy and the thread wait come before start, so the old service cannot touch the
        // desktop or static state while the new one starts.
        controller.destroy();
        waitFor(CameraServiceTest::threadsEnded);
        start();
    }

    void start() {
        // startCommand passes flags 0 and start id 1.
        controller = Robolectric.buildService(CameraService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    /** Waits as TestHost.waitFor does, while the camera delivers a frame (left red, right blue) each round. */
    void await(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            ImageReader reader = service.imageReader;
            if (reader != null && service.captureSession != null) {
                // Builds an opaque frame of the reader's size, with columns left of half the width
                // red and the rest blue. For a width of 64, columns 0 to 31 are red and 32 to 63
                // are blue.
                int width = reader.getWidth();
                int[] pixels = new int[width * reader.getHeight()];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = i % width < width / 2 ? 0xffff0000 : 0xff0000ff;
                }
                // Frames are stamped with System.nanoTime, so each one is newer than the last.
                CameraFrameSource.deliver(reader, pixels, System.nanoTime());
            }
            // The condition is tested after the frame is delivered, so every poll offers the
            // service one more frame.
            return condition.getAsBoolean();
        });
    }

    static boolean threadsEnded() {
        // Only threads whose names start with NormeVik count, so threads of the test framework are
        // ignored.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("NormeVik") && thread.isAlive()) {
                return false;
            }
        }
        return true;
    }

    SharedPreferences connection() {
        // Mode 0 is MODE_PRIVATE. The tests read the desktop id, token_ entries and pin_ entries
        // from this file.
        return service.getSharedPreferences("connection", 0);
    }

    void assertStopped(String message) throws InterruptedException {
        // Capture ends too: the reader is closed once the session is over.
        await(() -> message.equals(CameraService.information) && shadowOf(service).isStoppedBySelf() && service.imageReader == null);
        assertFalse(service.streaming);
        assertFalse(service.active);
    }

    @Test
    public void pairsOnceOverLoopbackAndReconnectsWithTheStoredToken() throws Exception {
        // With premium false, the service must refresh the entitlement itself, and waitFor sees it
        // turn true before frames are checked.
        AccountManager.premium = false;
        start();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(CameraService.running);
        waitFor(() -> AccountManager.premium);
        await(() -> desktop.frames.get() > 0);
        assertTrue(desktop.infoCount.get() > 0);
        // discoverCount stays 0, so the loopback desktop was reached without going through
        // discovery.
        assertEquals(0, desktop.discoverCount.get());
        // With no token stored yet, the first hello sends "-".
        assertEquals("-", desktop.lastHelloToken);
        SharedPreferences prefs = connection();
        // The token is stored under "token_" plus the desktop id and must be one the desktop
        // issued.
        String token = prefs.getString("token_" + desktop.id, null);
        assertTrue(desktop.pairedTokens.contains(token));
        assertEquals(desktop.id, prefs.getString("desktop", null));
        // The pin is the lowercase hex SHA-256 of the desktop certificate's encoded bytes, read
        // from the PKCS12 file named by the normevik.keystore property. Each byte becomes two
        // digits, so 32 bytes give 64 characters.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("normevik.keystore"))) {
            keys.load(in, "normevik".toCharArray());
        }
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("desktop").getEncoded())) {
            fingerprint.append(String.format("%02x", b));
        }
        assertEquals(fingerprint.toString(), prefs.getString("pin_" + desktop.id, null));

        int frames = desktop.frames.get();
        // After the disconnect, the second hello must reuse the stored token, and no second
        // pairing may be added.
        desktop.disconnect();
        await(() -> desktop.helloCount.get() == 2 && desktop.frames.get() > frames + 1);
        assertEquals(token, desktop.lastHelloToken);
        assertEquals(1, desktop.pairedTokens.size());

        // The desktop ends the session to change the camera while a frame waits for its ack:
        // the new session's first frame comes from the new camera.
        desktop.holdAcks = true;
        // Waits until a send has been waiting over 200 ms with another frame queued behind it.
        await(() -> service.sendStartTime > 0 && SystemClock.elapsedRealtime() - service.sendStartTime > 200
                && service.pendingFrame.get() != null);
        desktop.width = 32;
        desktop.height = 24;
        int before = desktop.frames.get();
        desktop.disconnect();
        await(() -> desktop.frames.get() > before);
        // lastJpeg is the newest frame the desktop received, decoded here only to read its width.
        assertEquals(32, ImageIO.read(new ByteArrayInputStream(desktop.lastJpeg)).getWidth());
    }

    @Test
    public void refusesADesktopWhoseCertificateChanged() throws Exception {
        start();
        await(() -> desktop.frames.get() > 0);
        String pin = connection().getString("pin_" + desktop.id, null);
        // The desktop comes back under the same id but presents a certificate that no longer
        // matches the stored pin.
        desktop.stop();
        desktop.start("desktop2");
        await(() -> CameraService.information.startsWith("A identidade do computador mudou"));
        assertEquals(1, desktop.helloCount.get());
        // The refusal must leave the pin read before the restart untouched, rather than replacing
        // it with the new certificate's.
        assertEquals(pin, connection().getString("pin_" + desktop.id, null));
    }

    @Test
    public void showsADeniedPairingAndRetriesUntilApproved() throws Exception {
        desktop.approve = false;
        start();
        // While approve is false, the service keeps retrying, so at least two hellos arrive.
        waitFor(() -> desktop.helloCount.get() >= 2);
        assertEquals("O computador recusou este celular. Autorize o pareamento no NormeVik do computador.", CameraService.information);
        // A refused pairing stores no token for that desktop.
        assertNull(connection().getString("token_" + desktop.id, null));
        desktop.approve = true;
        // Approving lets a later retry pair and start streaming.
        await(() -> desktop.frames.get() > 0);
        assertTrue(CameraService.running);
    }

    @Test
    public void streamsTheCameraAsJpegWithTheChosenFpsRange() throws Exception {
        start();
        await(() -> desktop.frames.get() >= 3);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(desktop.lastJpeg));
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
        // The samples at x=12 and x=52 on row 24 sit well inside the red and blue halves, away
        // from the boundary at x=32 where JPEG blends the colours.
        assertColour(0xff0000, image.getRGB(12, 24));
        assertColour(0x0000ff, image.getRGB(52, 24));
        // The frame header is split on spaces. Fields 2, 3 and 4 must read 90 (the sensor
        // orientation set in setUp), 60 and 30.
        String[] header = desktop.lastHeader.split(" ");
        assertEquals("90", header[2]);
        assertEquals("60", header[3]);
        assertEquals("30", header[4]);
        // Of the four offered ranges, the repeating request must carry the fixed 30 to 30 one.
        assertEquals(new Range<>(30, 30), RecordingSession.request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // The main screen previews the newest frame, upright.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.previewView.getDrawable() != null);
        // The 64 by 48 frame rotated by 90 for the preview is 48 wide.
        assertEquals(48, ((BitmapDrawable) main.previewView.getDrawable()).getBitmap().getWidth());
    }

    static void assertColour(int expected, int actual) {
        // Compares blue, green and red separately at shifts 0, 8 and 16, allowing each a
        // difference under 48 because JPEG does not keep exact colours. For example, 0xff0000
        // against 0xf01008 differs by 15, 16 and 8 and passes. The message is the actual colour in
        // hex.
        for (int shift = 0; shift <= 16; shift += 8) {
            int difference = Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff));
            assertTrue(Integer.toHexString(actual), difference < 48);
        }
    }

    @Test
    public void stopsWhenTheCameraIsMissingRefusesTheSizeIsDisabledOrPremiumLapses() throws Exception {
        // Only a back camera is registered, so a request for the front camera must stop the
        // service.
        desktop.facing = "front";
        start();
        assertStopped("A câmera solicitada pelo desktop não está disponível neste aparelho.");
        desktop.facing = "back";
        // A 4000 by 3000 size is one the service cannot configure on this camera.
        desktop.width = 4000;
        desktop.height = 3000;
        restart();
        assertStopped("Este aparelho não aceitou o formato. Selecione HD no desktop.");
        desktop.width = 64;
        desktop.height = 48;
        restart();
        await(() -> desktop.frames.get() > 0);
        // The shadow keeps the last open callback and device in static fields. runOnCamera
        // delivers the error on the service's camera thread.
        CameraDevice.StateCallback callback = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        service.runOnCamera(() -> callback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DISABLED));
        assertStopped("O Android bloqueou a câmera.");
        // Once the new start's entitlement refresh has landed, the deadline passes while streaming.
        long refreshed = AccountManager.entitlementDeadline;
        int frames = desktop.frames.get();
        restart();
        await(() -> AccountManager.entitlementDeadline != refreshed && desktop.frames.get() > frames);
        // Zeroing the deadline makes the entitlement look expired while frames are flowing.
        AccountManager.entitlementDeadline = 0;
        assertStopped("Teste encerrado ou acesso não confirmado. Abra Minha conta para continuar.");
    }

    @Test
    public void restartsADisconnectedCameraOnceIgnoringStaleCallbacks() throws Exception {
        start();
        await(() -> desktop.frames.get() > 0);
        // The first reader, callback and device are kept to prove that the restart makes new ones
        // and that the old callback is ignored.
        ImageReader first = service.imageReader;
        CameraDevice.StateCallback stale = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        CameraDevice staleDevice = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        ShadowCameraManager cameras = shadowOf(service.getSystemService(CameraManager.class));
        cameras.triggerDisconnect();
        // The restart is complete only when a new reader exists and a capture session is open.
        await(() -> service.imageReader != null && service.imageReader != first && service.captureSession != null);
        int frames = desktop.frames.get();
        await(() -> desktop.frames.get() > frames);
        // The first camera's callback is stale now: a disconnect from it changes nothing.
        service.runOnCamera(() -> stale.onDisconnected(staleDevice));
        int later = desktop.frames.get();
        await(() -> desktop.frames.get() > later + 2);
        assertTrue(service.streaming);
        // A second disconnect moments after the restart means the camera is lost.
        cameras.triggerDisconnect();
        assertStopped("A câmera foi desconectada.");
    }

    @Test
    public void reconnectsAfterASendStuckForFiveSeconds() throws Exception {
        start();
        await(() -> desktop.frames.get() > 0);
        // holdAcks keeps the desktop from acknowledging, so the send stays open. After it has been
        // stuck for over 2.5 s, the test waits for the second hello and then releases acks so
        // frames flow on the new session.
        desktop.holdAcks = true;
        await(() -> service.sendStartTime > 0 && SystemClock.elapsedRealtime() - service.sendStartTime > 2500);
        await(() -> desktop.helloCount.get() == 2);
        desktop.holdAcks = false;
        int frames = desktop.frames.get();
        await(() -> desktop.frames.get() > frames + 1);
        assertTrue(CameraService.running);
    }

    @Test
    public void destroyEndsTheThreadsAndTheSession() throws Exception {
        start();
        await(() -> desktop.frames.get() > 0);
        // The desktop's session set is read by reflection, and exactly one session is live before
        // destroy.
        Set<?> sessions = ReflectionHelpers.getField(desktop, "sessions");
        assertEquals(1, sessions.size());
        controller.destroy();
        // Nulled so that tearDown does not destroy the service a second time.
        controller = null;
        // running drops as soon as destroy returns, but the threads and the desktop's session end
        // asynchronously, so they are awaited.
        assertFalse(CameraService.running);
        waitFor(() -> threadsEnded() && sessions.isEmpty());
    }
}
