package cn.ixvito.android.yyk.ui.login;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ID login's rules: each empty field is named and sends nothing; a student the server does not know stays on the screen. */
@RunWith(RobolectricTestRunner.class)
public class IdLoginRulesTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void emptyFieldsAndUnknownStudentStay() throws Exception {
        MobileLoginActivity sms = Screens.smsLogin();
        Activity login = Screens.idLogin(sms);

        Screens.type(login, " ", Screens.NAME, Screens.MOBILE);
        Screens.click(login, R.id.login);
        assertEquals("请输入证件号码", Screens.toast());
        Screens.type(login, Screens.CERT, "", Screens.MOBILE);
        Screens.click(login, R.id.login);
        assertEquals("请输入姓名", Screens.toast());
        Screens.type(login, Screens.CERT, Screens.NAME, "");
        Screens.click(login, R.id.login);
        assertEquals("请输入手机号码", Screens.toast());

        Screens.type(login, Screens.CERT, "Li Xiaohong", Screens.MOBILE);
        Screens.click(login, R.id.login);
        AppDriver.waitUntil(() -> "no student with this ID number, name and mobile".equals(Screens.toast()), "the refusal");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertTrue(login.findViewById(R.id.login).isEnabled());
    }
}
