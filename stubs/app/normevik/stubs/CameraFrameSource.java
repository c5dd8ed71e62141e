/*
 * Stand-in for the phone camera's frame delivery, which Robolectric lacks: a shadow of ImageReader
 * into which deliver() puts YUV_420_888 images made from given pixels, calling the reader's
 * listener on its handler as the camera would. Registered in robolectric.properties, together with
 * CameraDeviceStandIn; the cameras themselves come from Robolectric's ShadowCameraManager.
 */
package app.normevik.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(ImageReader.class)
public class CameraFrameSource extends ShadowImageReader {
    /** The reader behind each surface, so that the camera can check the size it is given. */
    static final Map<Surface, ImageReader> READERS = new WeakHashMap<>();

    @RealObject private ImageReader reader;
    private final ConcurrentLinkedQueue<Image> frames = new ConcurrentLinkedQueue<>();

    @Override
    @Implementation
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        synchronized (READERS) {
            READERS.put(surface, reader);
        }
        return surface;
    }

    @Implementation
    protected Image acquireLatestImage() {
        Image latest = frames.poll();
        for (Image next; (next = frames.poll()) != null; latest = next) {
            latest.close();
        }
        return latest;
    }

    /** Puts a frame of the reader's size, from ARGB pixels, into the reader and signals it. */
    public static void deliver(ImageReader reader, int[] argb, long timestampNanos) {
        CameraFrameSource source = Shadow.extract(reader);
        source.frames.add(new FrameImage(argb, reader.getWidth(), reader.getHeight(), timestampNanos));
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        Handler handler = ReflectionHelpers.getField(reader, "mListenerHandler");
        if (listener != null && handler != null) {
            handler.post(() -> listener.onImageAvailable(reader));
        }
    }

    /** A YUV_420_888 image laid out as many cameras do: full luma, interleaved half-size chroma. */
    static final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        FrameImage(int[] argb, int width, int height, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            byte[] luma = new byte[width * height];
            // One buffer holds U, V, U, V…; the V plane starts one byte in, as on real devices.
            byte[] chroma = new byte[width * height / 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = argb[y * width + x];
                    int r = pixel >> 16 & 0xff, g = pixel >> 8 & 0xff, b = pixel & 0xff;
                    luma[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                    if ((x & 1) == 0 && (y & 1) == 0) {
                        int index = (y / 2) * width + x;
                        chroma[index] = clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                        chroma[index + 1] = clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                    }
                }
            }
            planes = new Plane[]{
                    new FramePlane(ByteBuffer.wrap(luma), width, 1),
                    new FramePlane(ByteBuffer.wrap(chroma, 0, chroma.length - 1).slice(), width, 2),
                    new FramePlane(ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice(), width, 2)};
            mIsImageValid = true;
        }

        /** Pure blue or red gives 255.5, which must stay 255 rather than wrap to 0. */
        private static byte clamp(double value) {
            return (byte) Math.max(0, Math.min(255, Math.round(value)));
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { mIsImageValid = false; }
    }

    static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        FramePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
