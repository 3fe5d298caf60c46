package cn.ixvito.android.yyk.ui;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;

import static org.junit.Assert.assertTrue;

/** The upgrade is required: cancelling it closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDeclinedTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void cancelledUpgradeCloses() throws Exception {
        Activity login = UpgradeTest.upgradeOffered();
        AppDriver.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
    }
}
