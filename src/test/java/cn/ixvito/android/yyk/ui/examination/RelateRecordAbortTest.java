package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;

import static org.junit.Assert.assertEquals;

/** The second phone's stop flags: the main phone leaves its scan screen (-1, aborted) while the second phone records: the second phone stops. */
@RunWith(RobolectricTestRunner.class)
public class RelateRecordAbortTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server(); // before the app's Application builds its API client
    }

    @Test
    public void mainPhoneBacksOutAndTheSecondPhoneStops() throws Exception {
        DualScanActivity dual = DualScanScreens.startDualScan();
        Bitmap qr = DualScanScreens.waitForQr(dual);
        Activity relate = AppDriver.waitForNext(DualScanScreens.scanOnSecondPhone(qr));
        relate.onConfigurationChanged(relate.getResources().getConfiguration());
        DualScanScreens.cameraOpened(relate.findViewById(R.id.camera));
        assertEquals(View.VISIBLE, relate.findViewById(R.id.mastView).getVisibility());

        dual.onBackPressed();
        AppDriver.waitUntil(() -> Long.valueOf(-1).equals(DualScanScreens.serverState(qr).stopFlag), "stop flag -1");
        AppDriver.waitUntil(relate::isFinishing, "the second phone stopped");
    }
}
