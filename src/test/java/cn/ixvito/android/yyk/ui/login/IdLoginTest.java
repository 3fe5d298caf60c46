package cn.ixvito.android.yyk.ui.login;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** From the SMS screen's "证件信息登录" to the ID login; ID number, name and mobile log in. */
@RunWith(RobolectricTestRunner.class)
public class IdLoginTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void idNumberNameAndMobileLogIn() throws Exception {
        MobileLoginActivity sms = Screens.smsLogin();
        Activity login = Screens.idLogin(sms);

        Screens.type(login, Screens.CERT, Screens.NAME, Screens.MOBILE);
        Screens.click(login, R.id.login);
        assertEquals(MainActivity.class, AppDriver.waitForNext(login).getClass());
    }
}
