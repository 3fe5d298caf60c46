package cn.ixvito.android.yyk.ui.examination;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.ixvito.android.yyk.AppDriver;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.remote.entity.DualRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Dual recording: a school that needs a second camera (S2002): the exam start shows a QR code for the
 * second phone; once the second phone has scanned it, 验证 opens the recording.
 */
@RunWith(RobolectricTestRunner.class)
public class DualScanTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server(); // before the app's Application builds its API client
    }

    @Test
    public void secondPhoneScannedThenVerifyOpensRecording() throws Exception {
        DualScanActivity dual = DualScanScreens.startDualScan();
        Bitmap qr = DualScanScreens.waitForQr(dual);
        DualRecord state = DualScanScreens.serverState(qr);
        assertEquals("start_record", state.command);
        assertEquals(Long.valueOf(601), state.record.ly_group_id);
        AppDriver.waitUntil(() -> AppDriver.visibleText(dual.findViewById(R.id.time_out)).contains("1:5"), "the countdown");

        Activity second = AppDriver.waitForNext(DualScanScreens.scanOnSecondPhone(qr));
        assertEquals(RelateRecordActivity.class, second.getClass());
        assertEquals("related", DualScanScreens.serverState(qr).relateRecord.record_type);

        DualScanScreens.click(dual, R.id.verify);
        Activity record = AppDriver.waitForNext(dual);
        assertEquals(ExamRecordActivity.class, record.getClass());
        assertTrue(dual.isFinishing());
        assertNotNull(record.getIntent().getSerializableExtra("EntityExamFormal"));
        assertEquals(1, record.getIntent().getIntExtra("needRelateRecord", 0));
    }
}
