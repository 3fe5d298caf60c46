package cn.ixvito.android.yyk.ui.login;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;

import static org.junit.Assert.assertTrue;

/** The user agreement can't be passed by Back; declining it closes the login screen, and it is asked again next time. */
@RunWith(RobolectricTestRunner.class)
public class AgreementDeclinedTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void declinedAgreementClosesAndIsAskedAgain() throws Exception {
        Activity login = AppDriver.launch();
        android.app.Dialog declined = AppDriver.latestDialog();
        // Back does not get past it
        declined.onBackPressed();
        assertTrue(declined.isShowing());
        AppDriver.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());

        Robolectric.buildActivity(MobileLoginActivity.class).setup();
        AppDriver.idle(500);
        assertTrue(AppDriver.latestDialog() != declined && AppDriver.latestDialog().isShowing());
    }
}
