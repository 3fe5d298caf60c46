package cn.ixvito.android.yyk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.qrcode.QrCodeUtil;
import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import xin.lance.android.utils.AesUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The QR scan screen reached from the login screen, and pictures for its picture button. */
class QrPictures {
    /** The admission code's text: the student's JSON, AES-encrypted as the server decrypts it. */
    static String admission(String json) {
        return AesUtil.encrypt(json, "AES_KEY_PLACEHOLDER");
    }

    /** A PNG file holding bitmap, as a picture in the gallery. */
    static Uri picture(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Uri qrPicture(String text) throws Exception {
        return picture(QrCodeUtil.createQrCode(text, 400), "qr");
    }

    /** Clicks the login screen's scan button: the scan screen it opens for a result. */
    static QrCodeScanActivity openScan(Activity login) throws Exception {
        Screens.click(login, R.id.loginScan);
        return (QrCodeScanActivity) AppDriver.next(login);
    }

    /** Clicks the scan screen's picture button and picks picture in the gallery the app opens. */
    static void pick(QrCodeScanActivity scan, Uri picture) {
        Screens.click(scan, R.id.text_goto_manual_bind);
        Intent gallery = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(gallery, shadowOf(scan).getNextStartedActivity());
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        shadowOf(scan).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Hands the result the scan screen finished with back to the screen that opened it. */
    static void returnResult(Activity login, QrCodeScanActivity scan) {
        shadowOf(login).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }
}
