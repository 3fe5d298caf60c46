package cn.ixvito.android.yyk.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.ixvito.android.yyk.AppDriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The user agreement on the login screen; accepted, it lets the user on and is not asked again. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void acceptedAgreementIsRemembered() throws Exception {
        Activity login = AppDriver.launch();
        Dialog agreement = AppDriver.latestDialog();
        assertTrue(agreement.isShowing());
        assertEquals(1, agreementsShown());
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(agreement.isShowing());
        assertFalse(login.isFinishing());

        // the login screen opened again later asks no more
        Robolectric.buildActivity(MobileLoginActivity.class).setup();
        AppDriver.idle(500);
        assertEquals(1, agreementsShown());
    }

    private static long agreementsShown() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> AppDriver.visibleText(d.getWindow().getDecorView()).contains("不同意")).count();
    }
}
