package cn.ixvito.android.yyk.ui;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.ui.login.Screens;

import static org.junit.Assert.assertEquals;

/** After one login through the app, the next start logs the stored account in and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StoredAccountStartTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void storedAccountStartsOnMain() throws Exception {
        Activity login = Screens.idLogin(Screens.smsLogin());
        Screens.type(login, Screens.CERT, Screens.NAME, Screens.MOBILE);
        Screens.click(login, R.id.login);
        assertEquals(MainActivity.class, AppDriver.waitForNext(login).getClass());

        // a new process: the screens and the session in memory are gone, what the login stored stays
        Screens.destroyFinished();
        ReflectionHelpers.setField(ApiClient.getInstance(), "session", null);
        Activity screen = AppDriver.launch();
        assertEquals(MainActivity.class, screen.getClass());
        assertEquals(Long.valueOf(1001), ApiClient.getInstance().getSession().stdId);
    }
}
