/*
 * Turns each camera frame from an image reader into a JPEG for the service. For each frame it
 * updates a measured frame rate, picks a paced rate, drops frames that come too early, and copies
 * the cropped planes into a reusable NV21 array. It then compresses that array and publishes the
 * result as static preview fields and as a pending frame. Buffers and timing state live on the
 * shared service.
 */
package app.normevik;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;

import com.normevik.mobile.CameraService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
    public final CameraService service;
    public ImageAvailableHandler(CameraService service) {
        this.service = service;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            // Frames are processed only while streaming and only from the service's current
            // reader; images from a replaced reader are just closed.
            if (image != null && service.streaming && reader == service.imageReader) {
                long now = SystemClock.elapsedRealtimeNanos();
                if (service.fpsWindowStart == 0) service.fpsWindowStart = now;
                ++service.frameCount;
                // After a full second the count becomes thousandths of a frame per second: 30
                // frames over 1,000,000,000 ns gives 30,000, then the window restarts.
                if (now - service.fpsWindowStart >= 1_000_000_000L) {
                    service.measuredMilliFps = (int) (service.frameCount * 1_000_000_000_000.0
                            / (now - service.fpsWindowStart));
                    service.frameCount = 0;
                    service.fpsWindowStart = now;
                }
                int desiredFps;
                // A nonzero frame limit caps the target; zero keeps the target and turns on the
                // adaptive cap below.
                if (service.frameLimit != 0) {
                    desiredFps = Math.min(service.frameLimit, service.targetFps);
                } else {
                    desiredFps = service.targetFps;
                }
                if (service.frameLimit == 0) {
                    // The times are in nanoseconds, so 1e9 / renderNanos gives frames per
                    // second. A 40,000,000 ns render time gives 25.
                    double renderNanos = Math.max(
                            service.encodeNanos * 1.12,
                            Math.max(service.latency, service.desktopFrameNanos)
                                    * 1.05);
                    // An estimate of zero or less leaves the rate unchanged. With encodeNanos at
                    // 30,000,000 the estimate is 33,600,000 ns and the rate is 29 fps, if latency
                    // and desktop time stay under 32,000,000 ns.
                    if (!(renderNanos <= 0)) {
                        int adaptiveFps = (int) (1_000_000_000.0 / renderNanos);
                        desiredFps = Math.max(1, Math.min(desiredFps, adaptiveFps));
                    }
                }
                service.pacedFps = desiredFps;
                // At 30 fps the interval is 33,333,333 ns, so a frame more than 8,333,333 ns
                // before the slot is dropped; a zero slot means none is set yet.
                long minFrameInterval = 1_000_000_000L / Math.max(1, service.pacedFps);
                // Drop frames that arrive well ahead of the next scheduled slot.
                if (service.nextFrameSlot != 0
                        && now + minFrameInterval / 4L < service.nextFrameSlot) {
                    return;
                }
                final long interval = 1_000_000_000L / Math.max(1, service.pacedFps);
                // The slot moves one interval on while frames keep up, which keeps the pace
                // steady; a frame more than one interval late restarts the schedule from now.
                service.nextFrameSlot =
                        service.nextFrameSlot != 0 && now - service.nextFrameSlot <= interval
                                ? service.nextFrameSlot + interval
                                : now + interval;
                Rect crop = image.getCropRect();
                // Sizes round down to even so the half-size chroma divides exactly: a 641x481 crop
                // becomes 640x480, with a 307,200-byte Y plane and a 460,800-byte frame.
                final int w = crop.width() & ~1, h = crop.height() & ~1, ySize = w * h,
                        frameSize = ySize * 3 / 2;
                if (service.frameBuffer == null || service.frameBuffer.length != frameSize)
                    service.frameBuffer = new byte[frameSize];
                final byte[] output = service.frameBuffer;
                final Image.Plane[] planes = image.getPlanes();
                // Plane 0 is luma at full size; planes 1 and 2 are chroma at half width and
                // height, so the crop origin is halved too.
                for (int p = 0; p < 3; p++) {
                    final ByteBuffer buffer = planes[p].getBuffer();
                    final int base = buffer.position(), rowStride = planes[p].getRowStride(),
                            pixStride = planes[p].getPixelStride();
                    final int shift = (p == 0) ? 0 : 1, sw = w >> shift, sh = h >> shift;
                    final int outStride = sw, startRow = crop.top >> shift,
                            startCol = crop.left >> shift;
                    // Only the span from the first to the last sample of a row is read, not the
                    // full stride: 320 samples with pixel stride 2 need 639 bytes.
                    final int neededRowSize = (sw - 1) * pixStride + 1;
                    if (service.scratchBuffer == null || service.scratchBuffer.length < neededRowSize)
                        service.scratchBuffer = new byte[neededRowSize];
                    for (int row = 0; row < sh; row++) {
                        int bufferPos = base + (startRow + row) * rowStride + startCol * pixStride;
                        ((Buffer) buffer).position(bufferPos);
                        // Packed luma rows are copied in one bulk get; other rows go through the
                        // scratch buffer and take one sample per pixel stride.
                        if (p == 0 && pixStride == 1) {
                            buffer.get(output, row * w, sw);
                        } else {
                            buffer.get(service.scratchBuffer, 0, neededRowSize);
                            for (int col = 0; col < sw; col++) {
                                byte val = service.scratchBuffer[col * pixStride];
                                if (p == 0)
                                    output[row * outStride + col] = val;
                                else
                                    // Chroma goes interleaved after the Y plane, V before U (NV21).
                                    output[ySize + (row * sw + col) * 2 + (p == 1 ? 1 : 0)] = val;
                            }
                        }
                    }
                }
                service.jpegBuffer.reset();
                final double renderNanos = Math.max(service.latency, service.encodeNanos);
                // Slower rendering lowers JPEG quality: 55 above 120,000,000 ns, 62 above
                // 70,000,000 ns, otherwise 72.
                final int quality =
                        renderNanos > 1.2E08
                                ? 55
                                : renderNanos > 7E07 ? 62 : 72;
                new YuvImage(output, ImageFormat.NV21, w, h, null)
                        .compressToJpeg(new Rect(0, 0, w, h), quality, service.jpegBuffer);
                final byte[] jpeg = service.jpegBuffer.toByteArray();
                service.lastImageTime = SystemClock.elapsedRealtime();
                CameraService.previewJpeg = jpeg;
                CameraService.previewRotation = service.computeDisplayRotation();
                long renderEnd = SystemClock.elapsedRealtimeNanos();
                double rateNanos = renderEnd - now;
                // Encode time runs from frame arrival to here and is smoothed 0.9/0.1: an average
                // of 20,000,000 ns and then a 30,000,000 ns frame give 21,000,000.
                service.encodeNanos = service.encodeNanos == 0 ? rateNanos : service.encodeNanos * 0.9 + rateNanos * 0.1;
                // Hand the latest frame over and wake any waiting thread.
                service.pendingFrame.set(
                        new JpegFrame(
                                jpeg,
                                CameraService.previewRotation,
                                service.targetFps,
                                Math.min(service.pacedFps, service.targetFps),
                                service.measuredMilliFps,
                                SystemClock.elapsedRealtimeNanos()));
                synchronized (service.frameLock) {
                    service.frameLock.notifyAll();
                }
            }
        } catch (Exception e) {
            // Failures are reported only while streaming, so errors during shutdown leave the
            // message untouched.
            if (service.streaming) CameraService.information = "Falha ao processar câmera: " + e.getMessage();
        } finally {
            if (image != null) image.close();
        }
    }
}
