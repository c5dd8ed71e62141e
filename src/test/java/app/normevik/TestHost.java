package app.normevik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.normevik.stubs.AccountServer;
import app.normevik.stubs.AndroidKeyStoreStandIn;

import com.normevik.mobile.CameraService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the account stand-in, a fresh account state and waiting on threads. */
final class TestHost {
    static AccountServer server;

    /** The account stand-in as it answers, unpaid. */
    static class Unpaid extends AccountServer {
    }

    /** The stand-in switched to paid, by test code alone. */
    static class Paid extends AccountServer {
        @Override
        protected long paidUntil(String email) {
            return System.currentTimeMillis() + 20L * 86_400_000L;
        }
    }

    /** Starts the given stand-in in place of the last one and resets the app's process state. */
    static void reset(AccountServer account) throws Exception {
        AndroidKeyStoreStandIn.install();
        if (server != null) {
            server.stop();
        }
        server = account.start();
        AccountManager.initialized = false;
        AccountManager.premium = false;
        AccountManager.entitlementExpiry = 0;
        AccountManager.entitlementDeadline = 0;
        AccountManager.initialize(RuntimeEnvironment.getApplication());
        CameraService.running = false;
        CameraService.state = "";
        CameraService.information = "";
        CameraService.previewJpeg = null;
    }

    /** Signs a new account in, as the login screen does. */
    static void signIn() throws Exception {
        AccountManager.signIn("ana" + System.nanoTime() + "@example.com", "senha-segura-123", true);
    }

    /** Runs the main looper until the condition holds, for up to 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("condition not reached");
    }
}
