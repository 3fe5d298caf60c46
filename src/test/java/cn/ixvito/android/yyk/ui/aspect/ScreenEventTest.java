/*
 * Logs in through the ID-number form with details the server refuses, then reads the collector
 * provider's VIEW_LOGIN logs. The click must be logged, and the failure event's info JSON must
 * carry the server's error message.
 */
package cn.ixvito.android.yyk.ui.aspect;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.collector.TestLogs;
import app.collector.data.LogItem;
import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.login.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The login screen's hand-written aspect calls land in the collector provider as logs. */
@RunWith(RobolectricTestRunner.class)
public class ScreenEventTest {

    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    /**
     * Returns the first event with the given name, or null when none matches; the null is what the
     * wait below polls on.
     */
    private static LogItem name(List<LogItem> events, String name) {
        for (LogItem e : events) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void refusedIdLoginIsLoggedWithTheServersReason() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity sms = AppDriver.launch();
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE); // 同意
        sms.findViewById(R.id.normalLogin).performClick(); // 证件信息登录
        // Tapping normalLogin opens LoginActivity, the ID-number form.
        Activity login = AppDriver.next(sms);
        assertEquals(LoginActivity.class, login.getClass());

        ((EditText) login.findViewById(R.id.credit_no)).setText("110101200501011234");
        ((EditText) login.findViewById(R.id.name)).setText("Li Xiaohong");
        ((EditText) login.findViewById(R.id.mobile_phone)).setText("13800000001");
        login.findViewById(R.id.login).performClick();
        // The failure is logged only after the server answers, so the provider is polled until
        // that event exists.
        AppDriver.waitUntil(() -> name(TestLogs.of(app, "VIEW_LOGIN"), "LOGIN_FAILED") != null, "the refusal's event");

        // Read once more so both assertions work on the same list.
        List<LogItem> events = TestLogs.of(app, "VIEW_LOGIN");
        assertNotNull(name(events, "BUTTON_LOGIN_CLICK"));
        assertEquals("no student with this ID number, name and mobile", new JSONObject(name(events, "LOGIN_FAILED").info).getString("errorMessage"));
    }
}
