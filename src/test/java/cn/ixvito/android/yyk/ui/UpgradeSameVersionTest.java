package cn.ixvito.android.yyk.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.presenter.PresenterRegistry;
import cn.ixvito.android.yyk.presenter.UpgradePresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The upgrade check: the server offering the version the app already is (version code 1) shows no upgrade. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSameVersionTest {

    /** Before the Application starts: App.onCreate builds the api services with the base URL of that moment. */
    @BeforeClass
    public static void pointAtServer() throws Exception {
        JsonObject data = ReflectionHelpers.getField(AppDriver.server(), "data");
        data.getAsJsonObject("upgrade").addProperty("version_code", 1);
    }

    @Test
    public void sameVersionShowsNoUpgrade() throws Exception {
        Activity login = AppDriver.launch();
        AppDriver.clickDialog(DialogInterface.BUTTON_POSITIVE);
        UpgradePresenter upgrade = PresenterRegistry.get(UpgradePresenter.class);
        AppDriver.waitUntil(() -> !(Boolean) ReflectionHelpers.getField(upgrade, "checking"), "the upgrade check answered");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(login.isFinishing());
    }
}
