package cn.ixvito.android.yyk.ui.login;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.ixvito.android.yyk.AppDriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QR login's rules: a picture without a code keeps the scan screen; a code that is no admission code is refused and keeps the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrLoginRulesTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void noCodeAndForeignCodeStay() throws Exception {
        MobileLoginActivity login = Screens.smsLogin();
        QrCodeScanActivity scan = QrPictures.openScan(login);

        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        QrPictures.pick(scan, QrPictures.picture(blank, "blank"));
        AppDriver.waitUntil(() -> "未识别到二维码".equals(Screens.toast()), "the no-code toast");
        AppDriver.idle(1000);
        assertFalse(scan.isFinishing());

        QrPictures.pick(scan, QrPictures.qrPicture("https://example.org/not-an-admission-code"));
        AppDriver.waitUntil(scan::isFinishing, "the scan result");
        QrPictures.returnResult(login, scan);
        AppDriver.waitUntil(() -> "not an admission QR code".equals(Screens.toast()), "the refusal");
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertTrue(login.findViewById(cn.ixvito.android.yyk.R.id.login).isEnabled());
    }
}
