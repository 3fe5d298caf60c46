/*
 * Encodes text as a square QR code bitmap in two chosen colors and can draw a logo over its
 * center. createQrCode is the black-on-white case without a logo; createQrCodeWithLogo fills a
 * pixel array from the encoded bit matrix and hands the result to overlayLogo. Any exception along
 * the way yields a null bitmap.
 */
package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeUtil {
    /**
     * Shared encode hints: UTF-8 text, the highest error correction level, and no quiet-zone
     * margin, so the modules fill the whole size.
     */
    public static final Map<EncodeHintType, Object> HINTS = new EnumMap<>(EncodeHintType.class);
    static {
        HINTS.put(EncodeHintType.CHARACTER_SET, "utf-8");
        HINTS.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        HINTS.put(EncodeHintType.MARGIN, 0);
    }


    private static Bitmap overlayLogo(Bitmap qrCodeBitmap, Bitmap logoBitmap) {
        // With no logo the QR bitmap itself is returned, not a copy.
        if (qrCodeBitmap == null || logoBitmap == null) {
            return qrCodeBitmap;
        }

        int qrWidth = qrCodeBitmap.getWidth();
        int qrHeight = qrCodeBitmap.getHeight();
        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();
        // the logo is scaled to a fifth of the QR code width
        float logoSize = 1f * qrWidth / 5f;

        // Worked example: a 500-pixel code and a 200-pixel square logo give logoSize 100 and scale
        // 0.5; scaling about the center (250, 250) maps the drawing origin (150, 150) to (200,
        // 200), so the logo lands centered at 100 by 100 pixels.
        float scaleFactor = logoSize / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(qrCodeBitmap, 0, 0, null);
            canvas.scale(scaleFactor, scaleFactor, qrWidth / 2, qrHeight / 2);
            canvas.drawBitmap(logoBitmap, (qrWidth - logoWidth) / 2, (qrHeight - logoHeight) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * 生成二维码
     */
    public static Bitmap createQrCode(String qrCodeText, int size) {
        return createQrCodeWithLogo(qrCodeText, size, Color.BLACK, Color.WHITE, null);
    }


    /**
     * 创建二维码
     */
    public static Bitmap createQrCodeWithLogo(String qrCodeText, int size, int onPixelColor, int offPixelColor, Bitmap logoBitmap) {
        Bitmap bitmap = null;
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix = writer.encode(qrCodeText, BarcodeFormat.QR_CODE, size, size, HINTS);
            // Row-major ARGB pixels: pixel (x, y) sits at y * size + x, matching setPixels with
            // stride size.
            int[] data = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (bitMatrix.get(x, y)) {
                        data[y * size + x] = onPixelColor;
                    } else {
                        data[y * size + x] = offPixelColor;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(data, 0, size, 0, 0, size, size);

            bitmap = overlayLogo(bitmap, logoBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }
}
