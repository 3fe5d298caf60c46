/*
 * Round-trips a string: QrCodeUtil encodes it into a 300 px square bitmap, and ZXing's reader must
 * decode the same text from its pixels.
 */
package app.qrcode;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QrCodeUtilTest {

    @Test
    public void encodedTextReadsBack() throws Exception {
        Bitmap bitmap = QrCodeUtil.createQrCode("relate:abc123", 300);
        int[] pixels = new int[300 * 300];
        // Reads every pixel as an ARGB int, row by row with a stride of 300, which is the form
        // RGBLuminanceSource takes. HybridBinarizer then turns them into black and white for the
        // reader.
        bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals("relate:abc123", new QRCodeReader().decode(binary).getText());
    }
}
