package cn.ixvito.android.yyk.ui;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.ui.login.MobileLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A first start (no stored account) goes from the launcher to the SMS login screen. */
@RunWith(RobolectricTestRunner.class)
public class FreshStartTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void freshStartOpensSmsLogin() throws Exception {
        Activity screen = AppDriver.launch();
        assertEquals(MobileLoginActivity.class, screen.getClass());
        assertTrue(AppDriver.visibleText(screen.getWindow().getDecorView()).contains("获取验证码"));
    }
}
