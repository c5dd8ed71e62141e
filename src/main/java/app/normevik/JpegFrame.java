package app.normevik;

/**
 * One encoded camera frame waiting to be sent, with the header fields that travel with it.
 */
public final class JpegFrame {
    public final byte[] data;
    public final int rotation;
    public final int targetFps;
    public final int fps;
    /** Measured frames per second times 1000. */
    public final int measuredFps;
    public final long timestampNanos;

    public JpegFrame(byte[] data, int rotation, int targetFps, int fps, int measuredFps, long timestampNanos) {
        this.data = data;
        this.rotation = rotation;
        this.targetFps = targetFps;
        this.fps = fps;
        this.measuredFps = measuredFps;
        this.timestampNanos = timestampNanos;
    }
}
