/*
 * Runs on the camera thread after a capture session is configured and starts the repeating request
 * that feeds the given surface. If the service has stopped streaming or moved to another camera
 * generation, it closes the session and does nothing else. Otherwise it derives the advertised
 * frame rate from the camera's AE FPS ranges and from the minimum frame duration at this size,
 * then caps it with the user's frame limit. It resets the service's pacing counters, picks an AE
 * target range for the paced rate, and publishes a status summary. Any exception stops streaming
 * with the error message.
 */
package app.normevik;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.normevik.mobile.CameraService;

import java.util.Arrays;

public final class CaptureRequestTask implements Runnable {

    public final SessionCallback owner;
    public final int token;
    public final CameraCaptureSession session;
    public final Surface surface;
    public final CameraCharacteristics characteristics;
    public final Size size;

    public CaptureRequestTask(SessionCallback owner, int token, CameraCaptureSession session, Surface surface, CameraCharacteristics characteristics, Size size) {
        this.owner = owner;
        this.token = token;
        this.session = session;
        this.surface = surface;
        this.characteristics = characteristics;
        this.size = size;
    }

    @Override
    public final void run() {
        SessionCallback callbackOwner = owner;
        int generation = token;
        CameraCaptureSession configuredSession = session;
        Surface sourceSurface = surface;
        CameraCharacteristics cameraCharacteristics = characteristics;
        Size captureSize = size;

        // A task left over from an earlier open, a stopped stream or a missing device leaves this
        // session unused, so it is closed here to release it.
        if (!callbackOwner.service.streaming || generation != callbackOwner.service.cameraGeneration || callbackOwner.service.cameraDevice == null) {
            configuredSession.close();
            return;
        }
        // The session is assigned before any call below can throw, so the service already
        // references it if the catch calls stopStreaming.
        callbackOwner.service.captureSession = configuredSession;
        try {
            // TEMPLATE_RECORD supplies defaults aimed at steady video frame rates.
            CaptureRequest.Builder builder = callbackOwner.service.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(sourceSurface);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            int[] autoFocusModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // Continuous video autofocus is set only when the camera lists it; otherwise the
            // template default stays.
            if (autoFocusModes != null) for (int mode : autoFocusModes) if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, mode);
                break;
            }
            Range<Integer>[] fpsRanges = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // A camera that reports no ranges gives zero-length arrays, so the loops below do
            // nothing and chosen stays -1.
            int rangeCount = fpsRanges == null ? 0 : fpsRanges.length;
            int[] lowerBounds = new int[rangeCount];
            int[] upperBounds = new int[rangeCount];
            for (int index = 0; index < rangeCount; index++) {
                lowerBounds[index] = fpsRanges[index].getLower();
                upperBounds[index] = fpsRanges[index].getUpper();
            }
            StreamConfigurationMap streamMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The minimum frame duration is in nanoseconds, for YUV_420_888 output at this size,
            // and is 0 when there is no stream map.
            long minimumFrameDuration = streamMap == null ? 0L : streamMap.getOutputMinFrameDuration(ImageFormat.YUV_420_888, captureSize);
            int advertisedUpper = 0;
            // Only upper bounds from 1 to 120 count. If none qualifies, 30 is used instead.
            for (int index = 0; index < rangeCount; index++) {
                int upperLimit = upperBounds[index];
                if (upperLimit > 0 && upperLimit <= 120) advertisedUpper = Math.max(advertisedUpper, upperLimit);
            }
            if (advertisedUpper == 0) advertisedUpper = 30;
            // The duration is converted to frames per second and clamped to 1..120. For example,
            // 33,333,333 ns gives 30 fps, and 8,000,000 ns gives 125, which is clamped to 120.
            int durationLimit = minimumFrameDuration > 0L
                    ? (int) Math.max(1L, Math.min(120L, Math.round(1_000_000_000.0 / minimumFrameDuration)))
                    : advertisedUpper;
            // The lower of the two limits wins. For example, ranges reaching 60 combined with a
            // 33,333,333 ns minimum duration give 30.
            advertisedUpper = Math.min(advertisedUpper, durationLimit);
            callbackOwner.service.targetFps = advertisedUpper;
            Log.i("NormeVik", "Camera mode " + captureSize + " normalAE=" + Arrays.toString(fpsRanges) + " minFrameNs=" + minimumFrameDuration + " advertisedFPS=" + callbackOwner.service.targetFps);
            // The user's limit only lowers the capture rate; it never goes
            // above the FPS advertised for this mode.
            callbackOwner.service.pacedFps = callbackOwner.service.frameLimit == 0
                    ? callbackOwner.service.targetFps
                    : Math.min(callbackOwner.service.frameLimit, callbackOwner.service.targetFps);
            // Restart frame pacing and statistics for the new session.
            callbackOwner.service.measuredFps = 0.0;
            callbackOwner.service.frameCredit = 0.0;
            callbackOwner.service.lastFrameNanos = 0L;
            callbackOwner.service.statsStartNanos = 0L;
            callbackOwner.service.framesSent = 0;
            callbackOwner.service.framesDropped = 0;
            // Drops any frame still held from the previous session.
            callbackOwner.service.pendingFrame.set(null);
            // Prefer the range with the smallest upper bound that still reaches
            // the target (on a tie, the higher lower bound). If no range reaches
            // it, take the range with the highest upper bound below it.
            int chosen = -1;
            int target = callbackOwner.service.pacedFps;
            // With ranges [15,30], [30,30], [7,60] and a target of 30, [30,30] is chosen because
            // it ties [15,30] on the upper bound and has a higher lower bound, and 60 is larger
            // than both. With a target of 60 and only the first two ranges, [15,30] stays, because
            // a tie below the target keeps the earlier range.
            for (int index = 0; index < rangeCount; index++) {
                int upper = upperBounds[index];
                // Ranges whose upper bound is outside 1..120 are never chosen.
                if (upper < 1 || upper > 120) continue;
                if (chosen < 0) {
                    chosen = index;
                } else if (upper >= target && upperBounds[chosen] < target) {
                    chosen = index;
                } else if (upper >= target) {
                    if (upper < upperBounds[chosen]
                            || (upper == upperBounds[chosen] && lowerBounds[index] > lowerBounds[chosen])) {
                        chosen = index;
                    }
                } else if (upperBounds[chosen] < target && upper > upperBounds[chosen]) {
                    chosen = index;
                }
            }
            // When no range qualifies, the AE target range stays at the template default.
            Range<Integer> selectedRange = chosen < 0 ? null : fpsRanges[chosen];
            if (selectedRange != null) {
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selectedRange);
            }
            // No capture callback is given, so frames arrive only through the target surface.
            configuredSession.setRepeatingRequest(builder.build(), null, callbackOwner.service.cameraHandler);
            String sizeSummary = captureSize.getWidth() + " × " + captureSize.getHeight()
                    + " • Limite informado " + callbackOwner.service.targetFps
                    + " fps nesta resolução • Tela pode ser bloqueada";
            // The summary is a user-facing Portuguese line with the size and the advertised FPS,
            // stored in the static CameraService.information.
            CameraService.information = sizeSummary;
        } catch (Exception error) {
            // Any exception from building or starting the request ends streaming, with its message
            // appended to the Portuguese failure text.
            callbackOwner.service.stopStreaming("Falha na captura: " + error.getMessage());
        }
    }
}
