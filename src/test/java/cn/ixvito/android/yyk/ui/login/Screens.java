package cn.ixvito.android.yyk.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the login tests do as a user: reach the SMS login screen past the agreement, type into its fields. */
public class Screens {
    public static final String CERT = "110101200501011234", NAME = "Zhang Xiaoming", MOBILE = "13800000001";

    /** Starts the app and accepts the agreement: the SMS login screen. */
    public static MobileLoginActivity smsLogin() throws Exception {
        Activity screen = AppDriver.launch();
        assertEquals(MobileLoginActivity.class, screen.getClass());
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        destroyFinished();
        return (MobileLoginActivity) screen;
    }

    /** Clicks the SMS screen's "证件信息登录": the ID login screen (the SMS screen closes). */
    public static LoginActivity idLogin(MobileLoginActivity sms) throws Exception {
        click(sms, R.id.normalLogin);
        assertTrue(sms.isFinishing());
        Activity login = AppDriver.next(sms);
        destroyFinished();
        return (LoginActivity) login;
    }

    /** Destroys the screens that finished, as Android does (Robolectric leaves them alive, still attached to the presenters). */
    public static void destroyFinished() {
        for (Stage stage : Stage.values()) {
            for (Activity a : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))) {
                if (a.isFinishing() && !a.isDestroyed()) {
                    InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
                }
            }
        }
    }

    /** Types into the ID number, name and mobile fields (the screens share their ids). */
    public static void type(Activity screen, String cert, String name, String mobile) {
        ((EditText) screen.findViewById(R.id.credit_no)).setText(cert);
        ((EditText) screen.findViewById(R.id.name)).setText(name);
        ((EditText) screen.findViewById(R.id.mobile_phone)).setText(mobile);
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppDriver.idle(100);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
