/*
 * Checks the bottom navigation. After login the examination tab shows, and each tab click swaps
 * the primary fragment of the NavHostFragment. shown() reads that fragment and is used by the home
 * tab tests as well.
 */
package cn.ixvito.android.yyk.ui.home;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.MainActivity;
import cn.ixvito.android.yyk.ui.examination.ExaminationFragment;
import cn.ixvito.android.yyk.ui.info.InfoFragment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @BeforeClass
    public static void pointAtServer() throws Exception {
        AppDriver.server();
    }

    /** The tab's fragment that shows. */
    static Fragment shown(MainActivity main) {
        // The tab fragments live in the NavHostFragment's child manager, not the activity's, and
        // the primary navigation fragment is the destination on screen.
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment f = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return f;
    }

    @Test
    public void bottomTabsSwitchBetweenExaminationHomeAndInfo() throws Exception {
        MainActivity main = UserLogin.asStudent1001();
        assertEquals(ExaminationFragment.class, shown(main).getClass());

        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        nav.findViewById(R.id.navigation_home).performClick();
        // Fragment transactions are not run at once, so a half-second idle lets the switch finish
        // before shown() is read.
        AppDriver.idle(500);
        assertEquals(HomeFragment.class, shown(main).getClass());

        nav.findViewById(R.id.navigation_info).performClick();
        AppDriver.idle(500);
        assertEquals(InfoFragment.class, shown(main).getClass());

        // Returning to the first tab checks that a tab already visited can be shown again.
        nav.findViewById(R.id.navigation_examination).performClick();
        AppDriver.idle(500);
        assertEquals(ExaminationFragment.class, shown(main).getClass());
    }
}
