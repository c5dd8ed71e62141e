/*
 * Posted to the main handler by BitmapDecodeTask, this task shows a decoded preview frame. It
 * clears the activity's pending flag whether or not a frame arrived.
 */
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
        activity.pending = false;
        if (bitmap == null) return;
        // A frame is recycled instead of shown if the activity is paused or destroyed, or if its
        // sequence no longer matches pauseCount.
        if (!activity.resumed || sequence != activity.pauseCount || activity.isDestroyed()) {
            bitmap.recycle();
            return;
        }
        activity.previewView.setImageBitmap(bitmap);
    }
}
