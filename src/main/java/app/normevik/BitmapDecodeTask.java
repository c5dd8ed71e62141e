/*
 * Decodes a JPEG frame into a Bitmap on a worker thread, shrinks it so its longer side is at most
 * 960 pixels, and rotates it by the given degrees. It then posts a FrameDisplayTask with the same
 * sequence number to the activity's main handler. If decoding returns null or throws, the task
 * still posts, with a null bitmap.
 */
package app.normevik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.normevik.mobile.MainActivity;

public final class BitmapDecodeTask implements Runnable {
    public final MainActivity activity;
    public final byte[] jpegData;
    public final int rotation;
    public final int sequence;

    public BitmapDecodeTask(MainActivity activity, byte[] jpegData, int rotation, int sequence) {
        this.activity = activity;
        this.jpegData = jpegData;
        this.rotation = rotation;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        Bitmap decoded = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the image width and height into bounds and allocates no
            // pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bounds);
            int largestDimension = Math.max(bounds.outWidth, bounds.outHeight);
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = 1;
            while (largestDimension / decodeOptions.inSampleSize > 960) decodeOptions.inSampleSize *= 2;
            decoded = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, decodeOptions);
            if (decoded != null && rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                // createBitmap can return its source unchanged, so the decoded bitmap is recycled
                // only when a separate rotated copy was made.
                if (rotated != decoded) decoded.recycle();
                decoded = rotated;
            }
        } catch (RuntimeException ignored) { }
        // This posts even after a failure, so FrameDisplayTask still runs and clears the
        // activity's pending flag.
        activity.mainHandler.post(new FrameDisplayTask(activity, decoded, sequence));
    }
}
