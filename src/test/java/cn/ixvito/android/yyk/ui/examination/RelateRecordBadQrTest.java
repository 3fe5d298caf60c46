/*
 * Scans two codes that the second phone must reject, from the login screen reached after the
 * agreement dialog. A code that is not a dual code must raise a toast and start no screen. A code
 * made with AesUtil.encrypt, scanned while the server fails on the cache path, must show the
 * unknown-error string as its toast.
 */
package cn.ixvito.android.yyk.ui.examination;

import android.content.DialogInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.qrcode.QrCodeUtil;
import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.login.MobileLoginActivity;
import xin.lance.android.utils.AesUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The second phone's scan: a QR code that is not a main phone's dual QR shows an error and opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class RelateRecordBadQrTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server(); // before the app's Application builds its API client
    }

    @Test
    public void aQrThatIsNotADualQrOpensNothing() throws Exception {
        assertEquals(MobileLoginActivity.class, AppDriver.launch().getClass());
        // Accepts the agreement dialog the launcher shows before the login screen can be used.
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        MobileLoginActivity login = DualScanScreens.scanOnSecondPhone(QrCodeUtil.createQrCode("https://example.org/not-a-dual-qr", 400));
        ShadowToast.reset(); // the scanner's "no camera" notice
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, "an error shown");
        // Gives a late screen start two seconds to appear before checking that none was started.
        AppDriver.idle(2000);
        assertNull(AppDriver.next(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aDualQrWhileTheServerFailsShowsTheServersError() throws Exception {
        assertEquals(MobileLoginActivity.class, AppDriver.launch().getClass());
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Makes the server fail on this path while the scan runs, so the error comes from the
        // server's answer.
        AppDriver.server().down("app/cache/get.htm");
        MobileLoginActivity login = DualScanScreens.scanOnSecondPhone(QrCodeUtil.createQrCode(AesUtil.encrypt("a-key", "AES_KEY_PLACEHOLDER"), 400));
        ShadowToast.reset(); // the scanner's "no camera" notice
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, "an error shown");
        // Restored as soon as the error shows, because the server is set up once and shared by
        // both tests of the class.
        AppDriver.server().up("app/cache/get.htm");
        assertEquals(login.getString(R.string.error_code_unkonw), ShadowToast.getTextOfLatestToast());
    }
}
