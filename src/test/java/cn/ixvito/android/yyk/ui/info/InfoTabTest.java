/*
 * Runs the info tab. Its text holds the student's name, mobile, ID number and version. The
 * clear-cache button deletes a saved media file, and a tap on the version title leaves the screen
 * up. Logout, once confirmed, finishes the main screen, opens the SMS login and clears the session
 * and the saved account.
 */
package cn.ixvito.android.yyk.ui.info;

import android.content.DialogInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.store.ConfigStore;
import cn.ixvito.android.yyk.ui.MainActivity;
import cn.ixvito.android.yyk.ui.home.UserLogin;
import cn.ixvito.android.yyk.ui.login.MobileLoginActivity;
import xin.lance.android.utils.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The info tab shows the student, clears the cache, survives the version tap and logs out. */
@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {

    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    @Test
    public void userDataCacheVersionAndLogout() throws Exception {
        MainActivity main = UserLogin.asStudent1001();
        main.findViewById(R.id.navigation_info).performClick();
        AppDriver.idle(500);
        // Text is read from the nav host only, so only the shown tab's views count.
        String text = AppDriver.visibleText(main.findViewById(R.id.nav_host_fragment));
        // Each value is matched together with its newline, so it must end a line of visible text.
        assertTrue(text, text.contains("Zhang Xiaoming\n") && text.contains("13800000001\n")
                && text.contains("110101200501011234\n") && text.contains("1.0\n"));

        // a downloaded exam medium sits in the cache
        FileManager.getInstance().saveIfAbsent("media", "tmp", new byte[]{1, 2, 3});
        // getFile takes the same two arguments as saveIfAbsent, so this is the file just written,
        // and it exists before the clearing.
        File cached = FileManager.getInstance().getFile("media", "tmp");
        assertTrue(cached.exists());
        main.findViewById(R.id.cleanCache).performClick();
        // Checked right after the click with no idle, so the deletion has already happened when
        // the click returns.
        assertFalse(cached.exists());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.versionNameTitle).performClick(); // Bugly is not initialised: nothing happens
        AppDriver.idle(500);
        // The screen staying up is all the version tap is checked for.
        assertFalse(main.isFinishing());

        main.findViewById(R.id.buttonLogout).performClick();
        // Logout asks first, and only the dialog's positive button logs out.
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals(MobileLoginActivity.class, AppDriver.next(main).getClass());
        assertNull(ApiClient.getInstance().getSession());
        // The same two checks as in the forced logout: the session and the stored account info are
        // gone.
        assertNull(ConfigStore.getString(RuntimeEnvironment.getApplication().getContentResolver(), "account_info"));
    }
}
