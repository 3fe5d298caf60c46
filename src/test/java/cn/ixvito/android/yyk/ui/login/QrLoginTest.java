package cn.ixvito.android.yyk.ui.login;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.ui.MainActivity;

import static org.junit.Assert.assertEquals;

/** QR login: the scan screen (no camera here: its error shows), a picture of the admission code, the server decrypts, login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrLoginTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void admissionCodePictureLogsIn() throws Exception {
        MobileLoginActivity login = Screens.smsLogin();
        QrCodeScanActivity scan = QrPictures.openScan(login);
        assertEquals("开启摄像机失败", Screens.toast());

        QrPictures.pick(scan, QrPictures.qrPicture(QrPictures.admission("{\"std_id\":1002,\"cert_id\":\"11010120060202567X\","
                + "\"std_name\":\"Li Xiaohong\",\"school_code\":\"S2002\",\"std_mobile\":\"13800000002\"}")));
        AppDriver.waitUntil(scan::isFinishing, "the scan result");
        assertEquals(200, org.robolectric.Shadows.shadowOf(scan).getResultCode());
        QrPictures.returnResult(login, scan);

        assertEquals(MainActivity.class, AppDriver.waitForNext(login).getClass());
        assertEquals("S2002", ApiClient.getInstance().getSession().schoolCode);
    }
}
