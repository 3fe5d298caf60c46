/*
 * Logs in, then makes the server forget every token, so the request sent when the home tab opens
 * is refused. The test waits for the expiry dialog and checks that the session and the stored
 * account info are cleared while it still shows. The dialog's positive button then finishes the
 * main screen and opens the SMS login screen.
 */
package cn.ixvito.android.yyk.ui.info;

import android.content.DialogInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.MainActivity;
import cn.ixvito.android.yyk.ui.home.UserLogin;
import cn.ixvito.android.yyk.ui.login.MobileLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A token the server no longer knows logs the student out and leads to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void revokedTokenLeadsToTheLoginScreen() throws Exception {
        MainActivity main = UserLogin.asStudent1001();
        // Revoked after login, so login itself succeeds and only the requests that follow are
        // refused.
        AppDriver.server().revokeTokens();

        main.findViewById(R.id.navigation_home).performClick(); // the home tab asks the server
        // The dialog may come late, so the wait polls all three conditions: it exists, it is
        // showing, and it has the expiry text.
        AppDriver.waitUntil(() -> AppDriver.latestDialog() != null && AppDriver.latestDialog().isShowing()
                && AppDriver.visibleText(AppDriver.latestDialog().getWindow().getDecorView()).contains("登录已过期"), "the expiry notice");
        // Both are already null while the dialog shows, so the clearing happens on the refusal,
        // not on the button.
        assertNull(ApiClient.getInstance().getSession());
        assertNull(ConfigStore.getString(RuntimeEnvironment.getApplication().getContentResolver(), "account_info"));

        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE); // 重新登录
        assertTrue(main.isFinishing());
        // next(main) yields the screen that main started as it finished.
        assertEquals(MobileLoginActivity.class, AppDriver.next(main).getClass());
    }
}
