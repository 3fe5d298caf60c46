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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS login's rules: empty fields send nothing, a wrong code is refused and keeps the user there, the countdown ends. */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginRulesTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void emptyFieldsAndWrongCodeStayOnTheScreen() throws Exception {
        MobileLoginActivity login = Screens.smsLogin();
        StubServer server = AppDriver.server();
        EditText code = login.findViewById(R.id.verify_code);
        Button getCode = login.findViewById(R.id.get_verify_code);

        Screens.type(login, Screens.CERT, Screens.NAME, "");
        Screens.click(login, R.id.get_verify_code);
        assertEquals("请输入手机号码", Screens.toast());
        assertTrue(getCode.isEnabled());
        Screens.type(login, "", Screens.NAME, Screens.MOBILE);
        Screens.click(login, R.id.login);
        assertEquals("请输入证件号码", Screens.toast());
        Screens.type(login, Screens.CERT, Screens.NAME, Screens.MOBILE);
        Screens.click(login, R.id.login);
        assertEquals("请输入验证码", Screens.toast());
        assertNull(server.smsCode(Screens.MOBILE));

        // a number the server does not know: refused, the button asks again
        Screens.type(login, Screens.CERT, Screens.NAME, "13900000009");
        Screens.click(login, R.id.get_verify_code);
        AppDriver.waitUntil(() -> Screens.toast().contains("not registered") && getCode.isEnabled(), "the refused request");
        assertEquals("获取验证码", getCode.getText().toString());

        Screens.type(login, Screens.CERT, Screens.NAME, Screens.MOBILE);
        Screens.click(login, R.id.get_verify_code);
        AppDriver.waitUntil(() -> getCode.getText().toString().equals("60秒后重新获取"), "the code sent");
        String right = server.smsCode(Screens.MOBILE);
        code.setText(right.equals("000000") ? "111111" : "000000");
        Screens.click(login, R.id.login);
        AppDriver.waitUntil(() -> "wrong or expired SMS code".equals(Screens.toast()), "the refusal");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // the countdown ends (each tick is posted when the one before has run, so a little over 60 s)
        // and the button asks again; the refused login does not block the next one
        AppDriver.idle(61000);
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        code.setText(right);
        Screens.click(login, R.id.login);
        assertEquals(MainActivity.class, AppDriver.waitForNext(login).getClass());
    }
}
