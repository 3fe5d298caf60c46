package cn.ixvito.android.yyk.ui.login;

import android.widget.Button;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** SMS login: ask for a code (the button counts down), type it, log in to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void smsCodeLogsIn() throws Exception {
        MobileLoginActivity login = Screens.smsLogin();
        StubServer server = AppDriver.server();
        Screens.type(login, Screens.CERT, Screens.NAME, Screens.MOBILE);
        Button getCode = login.findViewById(R.id.get_verify_code);
        Screens.click(login, R.id.get_verify_code);
        AppDriver.waitUntil(() -> server.smsCode(Screens.MOBILE) != null && !getCode.getText().toString().equals("获取验证码"), "the code sent");
        assertEquals("验证码已发送", Screens.toast());
        assertEquals("60秒后重新获取", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        AppDriver.idle(1000);
        assertEquals("59秒后重新获取", getCode.getText().toString());

        ((EditText) login.findViewById(R.id.verify_code)).setText(server.smsCode(Screens.MOBILE));
        Screens.click(login, R.id.login);
        assertEquals(MainActivity.class, AppDriver.waitForNext(login).getClass());
    }
}
