package app.normevik;

import android.graphics.Bitmap;

import com.normevik.mobile.MainActivity;

public final class FrameDisplayTask implements Runnable {
    public final MainActivity activity;
    public final Bitmap bitmap;
    public final int sequence;

    public FrameDisplayTask(MainActivity activity, Bitmap bitmap, int sequence) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        int previewLock = sequence;
        // Cleared before any early return, including a null bitmap.
        activity.pending = false;
        Bitmap decoded = bitmap;
        if (decoded == null) return;
        // A frame decoded before a pause, or for a hidden or destroyed activity, is recycled and
        // never shown.
        if (!activity.resumed || previewLock != activity.pauseCount || activity.isDestroyed()) {
            decoded.recycle();
            return;
        }
        activity.previewView.setImageBitmap(decoded);
    }
}
