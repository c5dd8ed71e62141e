/*
 * Stand-in for the phone's JPEG encoder behind YuvImage, which Robolectric leaves empty
 * (compressToJpeg returns false): a Robolectric shadow that really encodes NV21 to JPEG with
 * javax.imageio. Registered in robolectric.properties.
 */
package app.normevik.stubs;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject private YuvImage image;

    /**
     * This stub encodes only NV21 and returns false for YUY2, which Android's YuvImage also
     * encodes; unlike Android, it throws no IllegalArgumentException for a quality outside 0 to
     * 100 or a rectangle outside the image, and it does not round the rectangle's edges to even
     * values first.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = image.getYuvData();
        int width = image.getWidth();
        int frameSize = width * image.getHeight();
        BufferedImage rgb = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int column = rectangle.left + x;
                int row = rectangle.top + y;
                double luma = yuv[row * width + column] & 0xff;
                int chroma = frameSize + (row / 2) * width + (column & ~1);
                double v = (yuv[chroma] & 0xff) - 128;
                double u = (yuv[chroma + 1] & 0xff) - 128;
                rgb.setRGB(x, y, clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344136 * u - 0.714136 * v) << 8
                        | clamp(luma + 1.772 * u));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(output);
            writer.write(null, new IIOImage(rgb, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
