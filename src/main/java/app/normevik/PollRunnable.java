/*
 * Runs one repeating check per owner, chosen by kind, and each check reschedules itself on a
 * handler. Kind 0 refreshes the account screen every 30 s, kind 1 watches a streaming
 * CameraService every 1.5 s, and any other kind updates the main screen about 15 times a second.
 * Each loop ends by not reposting itself, so restarting one needs a new post. owner must be the
 * matching AccountActivity, CameraService or MainActivity, or the cast fails.
 */
package app.normevik;

import android.content.ContextWrapper;
import android.os.SystemClock;

import com.normevik.mobile.AccountActivity;
import com.normevik.mobile.CameraService;
import com.normevik.mobile.MainActivity;

import java.io.IOException;
import java.net.Socket;

/** Repeating checks: account refresh, streaming watchdog and main screen updates. */
public final class PollRunnable implements Runnable {
    public final int kind;

    public final ContextWrapper owner;

    public PollRunnable(ContextWrapper owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AccountActivity acc = (AccountActivity) owner;
                // Once resumed is false, the runnable is not reposted, and the loop stays stopped
                // until something posts it again.
                if (acc.resumed) {
                    // The loading check stops a poll from stacking a refresh on top of one still
                    // running. StatusRunnable kind 0 clears loading when a run ends.
                    if (!acc.loading && AccountManager.hasSession()) {
                        // AccountTask kind 5 takes this runnable as its target and reads the
                        // activity from owner.
                        acc.refreshAccount(new AccountTask(this, 5));
                    }
                    acc.handler.postDelayed(this, 30000);
                }
                return;
            case 1:
                CameraService service = (CameraService) owner;
                if (!service.streaming) {
                    return;
                }
                // Without premium access, streaming is stopped with a message and the watchdog
                // exits without reposting.
                if (!AccountManager.isPremium()) {
                    service.stopStreaming(
                            "Teste encerrado ou acesso não confirmado. Abra Minha conta para continuar.");
                    return;
                }
                // A send that has been pending for over 5 seconds drops the connection
                long realtime = SystemClock.elapsedRealtime();
                // Example: a send started at 10 000 ms of elapsed time and seen at 15 500 ms has
                // waited 5 500 ms, so the socket is closed. sendStartTime is reset to 0 first, so
                // the same send triggers this only once.
                if (service.sendStartTime > 0 && realtime -
                        service.sendStartTime > 5000) {
                    Socket s = service.socket;
                    service.sendStartTime = 0;
                    // A failure to close is ignored, because the connection is being dropped
                    // either way.
                    if (s != null) try {
                        s.close();
                    } catch (IOException e) {
                    }
                    CameraService.information = "A conexão parou de responder. Reconectando…";
                }
                long frameRealtime = SystemClock.elapsedRealtime();
                // Frames use the same 5 s limit. A lastImageTime of 0 turns this check off.
                if (service.lastImageTime > 0 && (frameRealtime -
                        service.lastImageTime > 5000)) CameraService.recoverCamera(
                        service,
                        "A câmera parou de entregar imagens.");
                // streaming is read again here, so the watchdog stops if it turned false during
                // this pass.
                if (service.streaming) service.mainHandler.postDelayed(this, 1500);
                return;
            default:
                MainActivity main = (MainActivity) owner;
                // A paused main screen stops this loop, because it is not reposted.
                if (!main.resumed) return;
                main.accountButton.setText(CameraService.running ? "Encerrar transmissão" : "Minha conta e assinatura");
                // Text is set only when it differs, so the 66 ms loop does not rewrite unchanged
                // views.
                if (!main.statusText.getText().toString().equals(CameraService.state))
                    main.statusText.setText(CameraService.state);
                // A non-null errorMessage on the screen takes precedence over the service's
                // information text.
                String message = main.errorMessage != null ? main.errorMessage : CameraService.information;
                if (!main.messageText.getText().toString().equals(message))
                    main.messageText.setText(message);
                // Decode a new preview frame off the main thread, one at a time
                byte[] jpeg = CameraService.previewJpeg;
                // The comparison is by reference, so the same array object is never decoded twice,
                // and pending allows only one decode in flight.
                if (!main.pending && jpeg != null && jpeg != main.frameBuffer) {
                    int rotation = CameraService.previewRotation;
                    main.frameBuffer = jpeg;
                    main.pending = true;
                    // The current pauseCount travels with the frame and its rotation to
                    // BitmapDecodeTask.
                    int version = main.pauseCount;
                    main.executor.execute(new BitmapDecodeTask(main, jpeg, rotation, version));
                }
                // A 66 ms delay gives about 15 passes per second.
                main.mainHandler.postDelayed(this, 66);
                return;
        }
    }
}
