/*
 * Robolectric runs compressToJpeg here in place of YuvImage's own once a test installs this
 * shadow. The method reads the real image's bytes and size through the @RealObject field, converts
 * each pixel of rect from NV21 to an opaque ARGB colour, and returns whatever Bitmap.compress
 * reports for those colours.
 */
package cn.ixvito.android.facedetector;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Robolectric's YuvImage has no JPEG encoder (compressToJpeg answers false): this one converts the
 * NV21 pixels of rect to colours and lets Bitmap encode them, as a device's encoder would.
 */
@Implements(YuvImage.class)
public class YuvJpegShadow {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] nv21 = image.getYuvData();
        int width = image.getWidth(), height = image.getHeight();
        int[] colours = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // NV21 stores the full Y plane first, then one interleaved V,U pair per 2x2 block;
                // for a 640x480 frame at x=7, y=5 this gives 307200 + 2*640 + 6 = 308486.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int l = nv21[y * width + x] & 255, v = (nv21[chroma] & 255) - 128, u = (nv21[chroma + 1] & 255) - 128;
                // JPEG's YCbCr-to-RGB coefficients: a grey 128 pixel with neutral chroma (u = v =
                // 0) stays 128, 128, 128.
                int r = clamp(l + 1.402 * v), g = clamp(l - 0.344 * u - 0.714 * v), b = clamp(l + 1.772 * u);
                colours[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(colours, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * The cast truncates, so 254.9 becomes 254.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
