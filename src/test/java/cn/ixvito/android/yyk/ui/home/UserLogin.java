package cn.ixvito.android.yyk.ui.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.MainActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/** Reaches the main screen as a student does: start the app, accept the agreement, log in by SMS code. */
public class UserLogin {

    /** Logs student 1001 (Zhang Xiaoming) in and returns the main screen. */
    public static MainActivity asStudent1001() throws Exception {
        return as("110101200501011234", "Zhang Xiaoming", "13800000001");
    }

    public static MainActivity as(String certId, String name, String mobile) throws Exception {
        Activity login = AppDriver.launch();
        StubServer server = AppDriver.server();
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE); // 同意
        ((EditText) login.findViewById(R.id.credit_no)).setText(certId);
        ((EditText) login.findViewById(R.id.name)).setText(name);
        ((EditText) login.findViewById(R.id.mobile_phone)).setText(mobile);
        login.findViewById(R.id.get_verify_code).performClick();
        AppDriver.waitUntil(() -> server.smsCode(mobile) != null, "the SMS code");
        ((EditText) login.findViewById(R.id.verify_code)).setText(server.smsCode(mobile));
        login.findViewById(R.id.login).performClick();
        Activity main = AppDriver.waitForNext(login);
        assertEquals(MainActivity.class, main.getClass());
        AppDriver.idle(500);
        return (MainActivity) main;
    }
}
